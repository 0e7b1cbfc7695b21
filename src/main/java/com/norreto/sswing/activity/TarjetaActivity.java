/*
 * One card form serves three modes passed in the intent: paying a subscription plan, paying a
 * product, or replacing the default payment method. Paying first turns the typed card into a
 * Stripe source off the main thread, then branches on the mode. Subscriptions go through TaskPago,
 * switching to a 3-D Secure source when the card's data marks it required. The other modes call
 * Procesos directly in another AsyncTask. Each completed payment path ends in terminar, which
 * re-enables the pay button and either sets RESULT_OK or shows an error. A coupon checked
 * beforehand replaces the plan and fills codeA and codeB.
 */
package com.norreto.sswing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.Product;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.Preferencias;
import com.norreto.sswing.Procesos;
import com.norreto.sswing.task.TaskComprobarCodigo;
import com.norreto.sswing.task.TaskPago;
import com.norreto.sswing.task.TaskPagoInitThreeDSecure;
import com.sos.escolar.R;
import com.stripe.android.Stripe;
import com.stripe.android.exception.StripeException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;

/**
 * The card form: it makes a Stripe source of the card, then pays the plan (through a 3-D Secure
 * source when the card requires one) or the product with it, or makes it the payment method.
 * RESULT_OK when it is done.
 */
public class TarjetaActivity extends SOSActivity implements View.OnClickListener {
    private static final String TAG = "TarjetaActivity";
    private static final String EXTRA_MODO = "modo";
    private static final String EXTRA_TIPO_SUSCRIPCION = "tipo_suscripcion";
    private static final String EXTRA_PRIMERA_SUSCRIPCION = "primera_suscripcion";
    private static final String EXTRA_PRODUCT = "product";

    public enum Modo {
        MODO_PAGO_SUSCRIPCION,
        MODO_PAGO_PRODUCTO,
        MODO_CAMBIO_TARJETA
    }

    /**
     * Read from the intent in onCreate. tipoSuscripcion may later be replaced by a validated
     * coupon's plan.
     */
    private Modo modo;
    private TipoSuscripcion tipoSuscripcion;
    private Product product;
    private EditText txNumero, txMes, txAno, txCvc, txCupon;
    private Button btPagar;
    /**
     * Both stay null until a coupon validates. codeA keeps the code as typed and codeB the Stripe
     * coupon from the server's reply. Both are passed to TaskPago as they are.
     */
    private String codeA;
    private String codeB;

    public static void startForResult(Activity activity, TipoSuscripcion tipoSuscripcion, boolean primeraSuscripcion, int requestCode) {
        activity.startActivityForResult(new Intent(activity, TarjetaActivity.class)
                .putExtra(EXTRA_MODO, Modo.MODO_PAGO_SUSCRIPCION)
                .putExtra(EXTRA_TIPO_SUSCRIPCION, tipoSuscripcion)
                .putExtra(EXTRA_PRIMERA_SUSCRIPCION, primeraSuscripcion), requestCode);
    }

    public static void startForResult(Activity activity, Modo modo, int requestCode) {
        activity.startActivityForResult(new Intent(activity, TarjetaActivity.class).putExtra(EXTRA_MODO, modo), requestCode);
    }

    /**
     * Returns the intent rather than starting it, so the caller chooses how to launch it.
     */
    public static Intent getIntent(Activity activity, Product product) {
        return new Intent(activity, TarjetaActivity.class)
                .putExtra(EXTRA_MODO, Modo.MODO_PAGO_PRODUCTO)
                .putExtra(EXTRA_PRODUCT, product);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarjeta);
        modo = (Modo) getIntent().getSerializableExtra(EXTRA_MODO);
        tipoSuscripcion = (TipoSuscripcion) getIntent().getSerializableExtra(EXTRA_TIPO_SUSCRIPCION);
        product = (Product) getIntent().getSerializableExtra(EXTRA_PRODUCT);
        txNumero = findViewById(R.id.act_tarjeta_txNumero);
        txMes = findViewById(R.id.act_tarjeta_txMes);
        txAno = findViewById(R.id.act_tarjeta_txAno);
        txCvc = findViewById(R.id.act_tarjeta_txCvc);
        txCupon = findViewById(R.id.act_tarjeta_txCupon);
        btPagar = findViewById(R.id.act_tarjeta_btPagar);
        btPagar.setOnClickListener(this);
        findViewById(R.id.act_tarjeta_btCupon).setOnClickListener(this);
        TextView txPrecio = findViewById(R.id.act_tarjeta_txPrecio);
        // Which extra is present picks the price text: a plan, else a product. With neither, this
        // is a card change, and the button reads as save.
        if (tipoSuscripcion != null) {
            txPrecio.setText(AndroidUtils.fromHtml(tipoSuscripcion.getPrecioDescripcionHtml()));
        } else if (product != null) {
            txPrecio.setText(AndroidUtils.fromHtml(product.getPrecioHtml()));
        } else {
            txPrecio.setVisibility(View.GONE);
            btPagar.setText(R.string.tarjeta_guardar);
        }
        // Coupons apply only to plans, so the coupon row is hidden when there is no plan.
        findViewById(R.id.act_tarjeta_lyCupon).setVisibility(tipoSuscripcion == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.act_tarjeta_btCupon) {
            comprobarCodigo(txCupon.getText().toString().trim());
        } else if (v.getId() == R.id.act_tarjeta_btPagar) {
            pagar();
        }
    }

    private void comprobarCodigo(String codigo) {
        // An empty code is rejected locally with no server call.
        if (CoreUtils.empty(codigo)) {
            txCupon.setError(getString(R.string.error_field_required));
            return;
        }
        new TaskComprobarCodigo(this, new SOSTaskListener<Resultado<TaskComprobarCodigo.ValidacionCodigo>>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Resultado<TaskComprobarCodigo.ValidacionCodigo> resultado) {
                // A null result ends the callback with no change, leaving any earlier coupon in
                // place.
                if (resultado == null) {
                    return;
                }
                if (resultado.getExito()) {
                    // On success the coupon's plan replaces the one passed in, and the price shows
                    // the coupon's description built with that plan's htmlEntity.
                    codeA = codigo;
                    codeB = resultado.respuesta.redeemCode.stripe_cupon;
                    tipoSuscripcion = resultado.respuesta.tipoSuscripcion;
                    txCupon.setError(null);
                    ((TextView) findViewById(R.id.act_tarjeta_txPrecio)).setText(
                            resultado.respuesta.redeemCode.getPrecioDescripcionHtml(tipoSuscripcion.htmlEntity));
                } else {
                    txCupon.setError(resultado.msgError);
                }
            }
        }, codigo).execute();
    }

    private void pagar() {
        String numero = txNumero.getText().toString().trim();
        if (CoreUtils.empty(numero)) {
            txNumero.setError(getString(R.string.error_field_required));
            return;
        }
        // A month or year that doesn't parse as an integer becomes 0. Only the number is required
        // locally, and other card checks are left to Stripe.
        final Card card = new Card(numero, CoreUtils.parseInt(txMes.getText().toString(), 0),
                CoreUtils.parseInt(txAno.getText().toString(), 0), txCvc.getText().toString().trim());
        final Stripe stripe = new Stripe(this, new Preferencias(this).getString("stripe_public_key"));
        // Disabled until a result arrives, so a second tap can't start a parallel payment. The
        // failure paths below turn it back on.
        btPagar.setEnabled(false);
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                // The exception is returned rather than thrown, so onPostExecute on the main
                // thread can show it. Any result that isn't a Source is treated as a
                // StripeException.
                try {
                    return stripe.createSourceSynchronous(SourceParams.createCardParams(card));
                } catch (StripeException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Source) {
                    pagar(stripe, (Source) result);
                } else {
                    btPagar.setEnabled(true);
                    txNumero.setError(((StripeException) result).getMessage());
                }
            }
        }.execute();
    }

    private void pagar(final Stripe stripe, final Source source) {
        if (modo == Modo.MODO_PAGO_SUSCRIPCION) {
            final boolean primeraSuscripcion = getIntent().getBooleanExtra(EXTRA_PRIMERA_SUSCRIPCION, false);
            // Only a three_d_secure value of required forces the 3-D Secure path. Any other value,
            // or none, pays with the card source directly.
            if (!"required".equals(source.getSourceTypeData().get("three_d_secure"))) {
                pagar(new TaskPago(this, authCookie, source, tipoSuscripcion, primeraSuscripcion, codeA, codeB));
                return;
            }
            // Creates a separate 3-D Secure source. On success its id, not the card source, is
            // paid, with the trailing flag set to true.
            TaskPagoInitThreeDSecure init = new TaskPagoInitThreeDSecure(this, authCookie, stripe, tipoSuscripcion, source);
            init.setListener(new SOSTaskListener<Resultado<Source>>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onPostExecute(Resultado<Source> resultado) {
                    if (resultado == null) {
                        return;
                    }
                    if (resultado.getExito()) {
                        pagar(new TaskPago(TarjetaActivity.this, authCookie, resultado.respuesta.getId(), tipoSuscripcion,
                                primeraSuscripcion, codeA, codeB, true));
                    } else {
                        btPagar.setEnabled(true);
                        AndroidUtils.mostrarMensaje(TarjetaActivity.this, getString(R.string.error), resultado.msgError);
                    }
                }
            });
            init.execute();
            return;
        }
        // Product payments and card changes skip TaskPago and run Procesos calls on a background
        // thread. Both end in terminar with no message.
        new AsyncTask<Void, Void, Procesos.ResultadoSuscripcion>() {
            @Override
            protected Procesos.ResultadoSuscripcion doInBackground(Void... voids) {
                if (modo == Modo.MODO_CAMBIO_TARJETA) {
                    return Procesos.makeDefaultSource(TarjetaActivity.this, source);
                }
                Procesos.ResultadoSuscripcion resultado = Procesos.chargeToCustomer(TarjetaActivity.this, source, product);
                // User info is fetched again only after a completed charge, still on the
                // background thread.
                if (resultado == Procesos.ResultadoSuscripcion.PAGO_COMPLETADO) {
                    Procesos.getUserInfo(TarjetaActivity.this);
                }
                return resultado;
            }

            @Override
            protected void onPostExecute(Procesos.ResultadoSuscripcion resultado) {
                terminar(resultado, null);
            }
        }.execute();
    }

    /**
     * Shared ending for both subscription paths. The listener is set before execute so the result
     * is delivered to it.
     */
    private void pagar(final TaskPago taskPago) {
        taskPago.setListener(new SOSTaskListener<Resultado<Procesos.ResultadoSuscripcion>>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Resultado<Procesos.ResultadoSuscripcion> resultado) {
                // Reloads the user from the local database before finishing, so the session's user
                // matches what is stored after the payment.
                authCookie.user = DB.getUser(TarjetaActivity.this);
                terminar(resultado.respuesta, taskPago.getMessage(resultado));
            }
        });
        taskPago.execute();
    }

    private void terminar(Procesos.ResultadoSuscripcion resultado, TaskPago.FinishedMessage message) {
        btPagar.setEnabled(true);
        // On success, a message makes finishing wait for the dialog's button; without one it
        // finishes at once. On failure the form stays open and shows the task's message or a
        // generic error.
        if (resultado == Procesos.ResultadoSuscripcion.PAGO_COMPLETADO) {
            setResult(RESULT_OK);
            if (message == null) {
                finish();
            } else {
                AndroidUtils.mostrarMensaje(this, message.title, message.body, (dialog, which) -> finish());
            }
        } else if (message != null) {
            AndroidUtils.mostrarMensaje(this, message.title, message.body);
        } else {
            AndroidUtils.mostrarError(this, R.string.pago_error_desconocido);
        }
    }
}
