/*
 * Presents a paged subscription wizard and then hands the user off to payment. onCreate wires the
 * buttons and a ViewPager, then cargarDossier either applies WizardStepsPlans cached in
 * Preferencias or fetches them with CargarDossierTask, showing a loading layout meanwhile.
 * setWizardStepsPlans fills the adapter, stores the default plan in tipoSuscripcion for the pay
 * button and redraws the dot navigator. Paying launches TarjetaActivity for a result, and this
 * activity passes that result code back to its own caller before closing.
 */
package com.norreto.sswing.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.SubscriptionPaginator;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sos.core.model.WizardStepsPlans;
import com.norreto.sswing.Preferencias;
import com.norreto.sswing.Procesos;
import com.norreto.sswing.fragment.DossierListadoFragment;
import com.norreto.sswing.fragment.DossierTituloDescripcionFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sos.escolar.R;

import java.util.Collections;
import java.util.List;

public class DossierSuscripcionActivity extends SOSActivity implements View.OnClickListener {
    private static final String TAG = "DossierSuscripcionActivity";

    /**
     * Ties the TarjetaActivity launch in onClick to the matching branch in onActivityResult.
     */
    private static final int REQUEST_CODE_PAGO = 1;

	private int currentItem;

    private View lyCargando;
    private View lyDossier;
    private ViewPager pager;
    private Button btPagar;
    private Button btPrecio;
    private ImageButton btCerrar;
    private TextView previousButton;
    private TextView nextButton;
    private TextView navigator;

    private SubscriptionPaginatorAdapter adapter;
    private TipoSuscripcion tipoSuscripcion;
    /**
     * Kept so that a new load or onDestroy can cancel a task still in flight.
     */
    private CargarDossierTask cargarDossierTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dossier_suscripcion);
        lyCargando = findViewById(R.id.act_dossier_lyCargando);
        lyDossier = findViewById(R.id.act_dossier_lyDossier);
        pager = (ViewPager) findViewById(R.id.activity_wizard_universal_pager);
        previousButton = (TextView) findViewById(R.id.activity_wizard_universal_previous);
        previousButton.setOnClickListener(this);
        nextButton = (TextView) findViewById(R.id.activity_wizard_universal_next);
        nextButton.setOnClickListener(this);
        navigator = (TextView) findViewById(R.id.activity_wizard_universal_possition);
        btPrecio = (Button) findViewById(R.id.act_pago_btPrecio);
        btPrecio.setOnClickListener(this);
        btPagar = (Button) findViewById(R.id.act_pago_btPagar);
        btPagar.setOnClickListener(this);
        btCerrar = (ImageButton)findViewById(R.id.act_pago_btCerrar);
        btCerrar.setOnClickListener(this);
        adapter = new SubscriptionPaginatorAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Logs an analytics event for each page the user lands on; page 0 is logged
                // directly from onCreate, because no selection event fires for the first page.
                registerWizardEvent(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Redrawing on scroll state changes keeps the dots and arrows in step with swipes,
                // not only with arrow clicks.
                setNavigator();
            }
        });
        cargarDossier();
        registerWizardEvent(0);
    }

    private void registerWizardEvent(int position) {
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            // Positions are zero-based but event names are one-based: position 0 logs
            // wizard_start_1, and position 2 logs wizard_start_3.
            String event = "wizard_start_" + (position + 1);
            mFirebaseAnalytics.logEvent(event, bundle);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        if(cargarDossierTask != null)
            cargarDossierTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_PAGO) {
            // Forwards the payment screen's result code, so the caller of this activity sees the
            // payment outcome, then closes the wizard.
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_pago_btCerrar:
                finish();
                break;
            case R.id.act_pago_btPagar:
                // Passes the plan chosen in setWizardStepsPlans, and the request code routes the
                // answer back to onActivityResult.
                TarjetaActivity.startForResult(this, tipoSuscripcion, true, REQUEST_CODE_PAGO);
                break;
            case R.id.activity_wizard_universal_next:
                // Stops at the last page: with 4 pages the index never passes 3.
                if(pager.getCurrentItem() != pager.getAdapter().getCount() - 1)
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                setNavigator();
                break;
            case R.id.activity_wizard_universal_previous:
                // Stops at the first page, so the index never goes below 0.
                if (pager.getCurrentItem() > 0)
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;
            default:
                break;
        }
    }

    private void cargarDossier() {
        // Cached plans skip the network; a background load starts only when none are stored.
        WizardStepsPlans wizardStepsPlans = new Preferencias(this).getGson("wizard_steps_plans",
                WizardStepsPlans.class);
        if (wizardStepsPlans == null) {
            // Cancels any earlier task, so two loads never race to fill the adapter.
            if (cargarDossierTask != null)
                cargarDossierTask.cancel(true);
            cargarDossierTask = new CargarDossierTask();
            cargarDossierTask.execute();
        } else {
            setWizardStepsPlans(wizardStepsPlans);
        }
    }

    private void setWizardStepsPlans(WizardStepsPlans wizardStepsPlans) {
        // Reached both for cached data and from onPostExecute, so it clears the loading layout
        // itself.
        setCargando(false);
        List<SubscriptionPaginator> paginators = wizardStepsPlans.subscriptionPaginator;
        // The default plan is what btPagar later passes to TarjetaActivity and what btPrecio shows
        // as formatted HTML.
        tipoSuscripcion = wizardStepsPlans.getDefaultPlan();
        btPrecio.setText(AndroidUtils.fromHtml(tipoSuscripcion.getPrecioDescripcionHtml()));
        adapter.update(paginators);
        setNavigator();
    }

    private void setCargando(boolean cargando) {
        lyCargando.setVisibility(cargando ? View.VISIBLE : View.GONE);
        lyDossier.setVisibility(!cargando ? View.VISIBLE : View.GONE);
    }

    public void setNavigator() {
        String strHoja = "";
        // Adds one glyph per page, filled for the current page and followed by two spaces; with 3
        // pages on index 1 the text reads empty, full, empty.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (i == pager.getCurrentItem())
                strHoja += getString(R.string.material_icon_point_full) + "  ";
            else
                strHoja += getString(R.string.material_icon_point_empty) + "  ";
        }
        navigator.setText(strHoja);
        // INVISIBLE, rather than GONE, keeps each arrow's layout space while it is hidden on the
        // first or last page.
        previousButton.setVisibility(pager.getCurrentItem() > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(pager.getCurrentItem() < pager.getAdapter().getCount() - 1 ? View.VISIBLE
                : View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflar el menú; esto agrega elementos a la barra de acción si está
        // presente.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Loads the wizard steps in the background when nothing is cached. Its pre and post callbacks
     * run on the UI thread and reuse the activity's setCargando and setWizardStepsPlans.
     */
    public class CargarDossierTask extends AsyncTask<Void, Void, Resultado<WizardStepsPlans>> {
        private Context context;
        public CargarDossierTask() {
            this.context = DossierSuscripcionActivity.this;
        }

        @Override
        protected void onPreExecute() {
            setCargando(true);
        }

        @Override
        protected Resultado<WizardStepsPlans> doInBackground(Void... params) {
            // Runs off the UI thread and authenticates with the activity's authCookie.
            return Procesos.getWizardStepsPlans(DossierSuscripcionActivity.this, authCookie, true);
        }

        @Override
        protected void onPostExecute(Resultado<WizardStepsPlans> result) {
            setCargando(false);
            // On failure the error dialog's button closes the whole activity, because the wizard
            // then has no pages to show.
            if (result.getExito()) {
                setWizardStepsPlans(result.respuesta);
            } else {
                AndroidUtils.mostrarMensaje(context, getString(R.string.error), result.msgError, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DossierSuscripcionActivity.this.finish();
                    }
                });
            }
        }
    }

    public class SubscriptionPaginatorAdapter extends FragmentPagerAdapter {
    	/**
    	 * Starts as an empty list, so getCount is 0 and the pager shows nothing until update
    	 * supplies the pages.
    	 */
    	List<SubscriptionPaginator> hojas = Collections.emptyList();    	
        public SubscriptionPaginatorAdapter(FragmentManager fm) {
            super(fm);
        }
        
        public void update(List<SubscriptionPaginator> hojas) {
        	this.hojas = hojas;
        	// Without this notification the ViewPager would keep its old page count of 0.
        	notifyDataSetChanged();
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return hojas.get(position).title;
        }
        
        @Override
        public int getCount() {
            return hojas.size();
        }
        
        @Override
        public Fragment getItem(int position) {
        	SubscriptionPaginator subscription = hojas.get(position);
        	// The first page uses the list fragment, and every later page uses the title and
        	// description fragment.
        	if(position == 0)
        		return DossierListadoFragment.newInstance(subscription);
        	return DossierTituloDescripcionFragment.newInstance(subscription);
        }
    }
}
