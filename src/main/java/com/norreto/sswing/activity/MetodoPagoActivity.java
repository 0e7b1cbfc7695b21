/*
 * Shows the user's saved payment card and either a subscription checkout or the payment history.
 * The choice comes from the mode extra. startForResult opens the checkout: pressing pay runs
 * TaskPago with the stored card id behind a blocking progress dialog. Any other mode hides the
 * checkout and fills a RecyclerView, first from payments cached in preferences and then from
 * GetWizardStepsPlansTask. Changing the card goes through TarjetaActivity, and a successful change
 * reloads the auth cookie before the card row is redrawn.
 */
package com.norreto.sswing.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.norreto.sos.core.model.Payment;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sos.core.model.UserPayment;
import com.norreto.sos.core.model.WizardStepsPlans;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.Preferencias;
import com.norreto.sswing.Procesos;
import com.norreto.sswing.task.GetWizardStepsPlansTask;
import com.norreto.sswing.task.TaskPago;
import com.norreto.sswing.utils.Utils;
import com.norreto.sswing.view.PagarView;
import com.sos.escolar.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MetodoPagoActivity extends SOSActivity implements View.OnClickListener
{
    private static final String TAG = "MetodoPagoActivity";
    /**
     * Request code for TarjetaActivity. onActivityResult reacts only to this code.
     */
    private static final int REQUEST_CODE_CAMBIAR_TARJETA = 1;


    /**
     * Intent extra keys. onCreate reads back whatever startForResult writes under them.
     */
    private static final String EXTRA_MODO = "modo";
    private static final String EXTRA_TIPO_SUSCRIPCION = "tipo_suscripcion";
    private static final String EXTRA_PRODUCT = "product";


    /**
     * Created only in subscription mode and stays null in history mode.
     */
    private PagarView pagarView;

    private ImageView imgTipoTarjeta;
    private TextView txNumTarjeta;
    private TextView txMonth;
    private TextView txYear;
    private Button btCambiarPago;
    private Modo modo;
    private TipoSuscripcion tipoSuscripcion;
    private Dialog dialogProgreso;

    /**
     * Kept so its listener can be detached before a new fetch starts and in onDestroy.
     */
    private GetWizardStepsPlansTask getWizardStepsPlansTask;
    private View paymentsContainerLY;
    private RecyclerView paymentsRV;


    /**
     * Built on the first list of payments and reused, so the later network result replaces the
     * cached rows in the same adapter.
     */
    private PaymentsAdapter paymentsAdapter;


    /**
     * Always opens in subscription mode. The caller gets RESULT_OK in its onActivityResult only if
     * the card was changed here.
     */
    public static void startForResult(Activity context, TipoSuscripcion tipoSuscripcion, int requestCode)
    {
        Intent intent = new Intent(context, MetodoPagoActivity.class);
        intent.putExtra(EXTRA_MODO, Modo.MODO_TIPO_SUSCRIPCION);
        intent.putExtra(EXTRA_TIPO_SUSCRIPCION, tipoSuscripcion);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read before the layout is set because it decides which parts are shown. A missing extra
        // gives null, which takes the history branch below.
        modo = (Modo) getIntent().getSerializableExtra(EXTRA_MODO);

        setContentView(R.layout.activity_metodo_pago);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        imgTipoTarjeta = (ImageView) findViewById(R.id.act_conf_imgTarjeta);
        txNumTarjeta = ((TextView) findViewById(R.id.act_conf_txNumeroTarjeta));
        txMonth = ((TextView) findViewById(R.id.act_conf_txMonth));
        txYear = ((TextView) findViewById(R.id.act_conf_txYear));

        paymentsContainerLY = findViewById(R.id.paymentsContainerLY);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, linearLayoutManager.getOrientation());

        paymentsRV = (RecyclerView) findViewById(R.id.paymentsRV);
        // Lets the enclosing layout do the scrolling instead of the list scrolling on its own.
        paymentsRV.setNestedScrollingEnabled(false);
        paymentsRV.setLayoutManager(linearLayoutManager);
        paymentsRV.addItemDecoration(dividerItemDecoration);


        btCambiarPago = (Button) findViewById(R.id.act_conf_btCambiarPago);
        btCambiarPago.setOnClickListener(this);


        View pagarLY = findViewById(R.id.lyPagoButtons);
        // Subscription mode hides the history and binds the pay button. Every other value hides
        // the pay buttons and loads the history instead.
        if(modo == Modo.MODO_TIPO_SUSCRIPCION)
        {
            paymentsContainerLY.setVisibility(View.GONE);

            tipoSuscripcion = (TipoSuscripcion) getIntent().getSerializableExtra(EXTRA_TIPO_SUSCRIPCION);

            pagarView = new PagarView(pagarLY);
            pagarView.btPagar.setOnClickListener(this);

            pagarView.update(tipoSuscripcion);
        }
        else
        {
            mostrarHistorialPagos();
            pagarLY.setVisibility(View.GONE);
        }



        // Runs in both modes. It returns without changes when no card is stored.
        mostrarDatosTarjeta();
    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.act_conf_btCambiarPago:
                TarjetaActivity.startForResult(this, TarjetaActivity.Modo.MODO_CAMBIO_TARJETA, REQUEST_CODE_CAMBIAR_TARJETA);
                break;

            case R.id.act_tarjeta_btPagar:

                // The pay request is sent with the id of the card stored in the auth cookie, not
                // with new card data.
                String token_card = authCookie.user.stripe_data.pay_card.id;

                SOSTaskListener<Resultado<Procesos.ResultadoSuscripcion>> restSuscripcionListener = new SOSTaskListener<Resultado<Procesos.ResultadoSuscripcion>>()
                {
                    @Override
                    public void onPreExecute()
                    {
                        // Closes any dialog left from an earlier tap so two progress dialogs never
                        // stack.
                        if (dialogProgreso != null)
                            dialogProgreso.dismiss();


                        // Indeterminate and not cancelable, so the user cannot dismiss it while
                        // the payment is being processed.
                        dialogProgreso = ProgressDialog.show(MetodoPagoActivity.this, null, getText(R.string.analisis_procesando_pago), true, false);
                    }

                    @Override
                    public void onPostExecute(Resultado<Procesos.ResultadoSuscripcion> resultado)
                    {
                        // Whatever the outcome, this callback only closes the progress dialog.
                        if (dialogProgreso != null)
                            dialogProgreso.dismiss();
                    }
                };

                TaskPago taskPago = new TaskPago(this, authCookie, token_card, tipoSuscripcion);
                taskPago.setListener(restSuscripcionListener);
                taskPago.execute();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_CODE_CAMBIAR_TARJETA:

                if(resultCode == RESULT_OK)
                {
                    // Tells the caller the card changed even if the user then leaves with the back
                    // button.
                    setResult(RESULT_OK);
                    // La tarjeta se cambió correctamente. Actualizar.
                    super.reloadAuthCookie();
                    mostrarDatosTarjeta();
                }
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Detaching keeps a late fetch result from calling back into this destroyed activity.
        if(getWizardStepsPlansTask != null)
            getWizardStepsPlansTask.removeListener();

        super.onDestroy();
    }

    private void mostrarDatosTarjeta()
    {
        // With no cookie, no user or no card, the card views keep their layout defaults.
        if (authCookie == null || authCookie.user == null || !authCookie.user.existsPayCard())
            return;


        UserPayment.PayCard pay_card = authCookie.user.stripe_data.pay_card;

        int drawableResId = Utils.getImgTarjeta(pay_card.tipo);

        imgTipoTarjeta.setImageResource(drawableResId);
        // Only the last digits are shown. For example, ultimas_cifras "4242" shows as "**** ****
        // **** 4242".
        txNumTarjeta.setText("**** **** **** " + pay_card.ultimas_cifras);
        txMonth.setText(pay_card.mes);
        txYear.setText(pay_card.ano);
    }

    private void mostrarHistorialPagos()
    {
        Preferencias prefs = new Preferencias(this);
        // Shows the cached payments at once, before the network result arrives. If nothing is
        // cached, the list stays empty until then.
        WizardStepsPlans wizardStepsPlans = prefs.getGson("wizard_steps_plans", WizardStepsPlans.class);
        if(wizardStepsPlans != null && wizardStepsPlans.getPayments() != null)
            mostrarHistorialPagos(wizardStepsPlans.getPayments());

        // Drops the listener of a previous fetch so only the newest task can update the list.
        if(getWizardStepsPlansTask != null)
            getWizardStepsPlansTask.removeListener();


        SOSTaskListener<Resultado<WizardStepsPlans>> wizardStepsPlansListener = new SOSTaskListener<Resultado<WizardStepsPlans>>()
        {
            @Override
            public void onPreExecute()
            {

            }

            @Override
            public void onPostExecute(Resultado<WizardStepsPlans> resultado)
            {
                // On failure the cached rows stay as they are. On success with no payments, they
                // are left unchanged as well.
                if(resultado.getExito())
                {
                    WizardStepsPlans wizardStepsPlans = resultado.respuesta;
                    if(wizardStepsPlans.getPayments() != null)
                        mostrarHistorialPagos(wizardStepsPlans.getPayments());
                }
            }
        };

        getWizardStepsPlansTask = new GetWizardStepsPlansTask(this, wizardStepsPlansListener);
        getWizardStepsPlansTask.execute();
    }


    private void mostrarHistorialPagos(List<Payment> payments)
    {
        // The adapter is attached before its first update, so it holds no list until update runs
        // immediately after.
        if(paymentsAdapter == null)
        {
            paymentsAdapter = new PaymentsAdapter();
            paymentsRV.setAdapter(paymentsAdapter);
        }

        paymentsAdapter.update(payments);
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }


    /**
     * One payment row. Tapping the row opens that payment's invoice page.
     */
    public static class PaymentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView precio;
        private TextView moneda;
        private ImageView iconCupon;
        private TextView number;
        private TextView date;

        /**
         * Kept from the last bind so onClick opens the invoice of the row currently shown.
         */
        private Payment payment;

        public static PaymentViewHolder newInstance(ViewGroup parent)
        {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_payment, parent, false);

            return new PaymentViewHolder(v);
        }

        public PaymentViewHolder(View v)
        {
            super(v);

            v.setOnClickListener(this);

            precio = (TextView) v.findViewById(R.id.precio);
            moneda = (TextView) v.findViewById(R.id.moneda);
            iconCupon = (ImageView) v.findViewById(R.id.iconCupon);
            number = (TextView) v.findViewById(R.id.number);
            date = (TextView) v.findViewById(R.id.date);



        }

        public void bind(Payment payment)
        {
            this.payment = payment;

            precio.setText(payment.getPrecioString());
            moneda.setText("?");
            // INVISIBLE keeps the icon's space, so rows with and without a coupon line up.
            iconCupon.setVisibility(CoreUtils.empty(payment.coupon) ? View.INVISIBLE : View.VISIBLE);
            number.setText(payment.number);

            // Date treats payment.date as milliseconds since the epoch. The result is shown as
            // two-digit day, two-digit month and four-digit year.
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            date.setText(dateFormat.format(new Date(payment.date)));
        }

        @Override
        public void onClick(View v)
        {
            // Hands the invoice URL to whichever app handles ACTION_VIEW for it, usually a
            // browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payment.hosted_invoice_url));

            v.getContext().startActivity(intent);
        }
    }

    /**
     * Shows the list given to update. update replaces the reference and redraws every row.
     */
    public static class PaymentsAdapter extends RecyclerView.Adapter<PaymentViewHolder>
    {
        private List<Payment> payments;

        @NonNull
        @Override
        public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return PaymentViewHolder.newInstance(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull PaymentViewHolder holder, int position)
        {
            holder.bind(payments.get(position));
        }

        @Override
        public int getItemCount()
        {
            return payments.size();
        }

        public void update(List<Payment> payments)
        {
            this.payments = payments;

            notifyDataSetChanged();
        }
    }

    /**
     * Sent through the intent as a serializable extra and read back in onCreate.
     */
    private enum Modo implements Serializable
    {
        MODO_TARJETA,
        MODO_TIPO_SUSCRIPCION
    }
}
