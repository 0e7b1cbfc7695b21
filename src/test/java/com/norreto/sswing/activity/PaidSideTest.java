/*
 * Robolectric tests of the subscription screens: dossier, card form, payment method, plans,
 * profile and settings. Each test logs in a new user. On the usual backend the card charge ends in
 * the declined answer, while tests that need a paid charge call paidBackend, which starts a second
 * backend whose billing accepts every charge and points WebServices at it. The @After finishes
 * pending work, stops that backend and re-initialises WebServices for the usual one. recordedCalls
 * swaps in an interceptor that lists requested URLs. Helpers chain dossier, payForm and
 * subscribed, and each launched activity is built from the intent its launcher's shadow captured.
 */
package com.norreto.sswing.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.Procesos;
import com.norreto.sswing.utils.Utils;
import com.sos.escolar.AppHost;
import com.sos.escolar.R;
import com.stripe.android.model.Source;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendStandIn;
import okhttp3.Interceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaidSideTest {
    /**
     * The same number is declined on the usual backend and accepted on the paid one, so the
     * outcome depends on the backend.
     */
    private static final String VISA = "4242424242424242";
    private static int users;
    private BackendStandIn paid;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        // Makes sure the usual backend runs; the @After reads AppHost.backend() again for its URL.
        AppHost.backend();
    }

    private static String user() {
        return "pago" + (++users) + "@example.com";
    }

    /** Whether the user that the app stores holds the condition; there is none while the app rewrites it. */
    private boolean storedUser(Predicate<User> condition) {
        // Returning false for a missing user lets a waitFor poll again instead of failing.
        User user = DB.getUser(app);
        return user != null && condition.test(user);
    }

    /** The card form that the dossier's pay button opens. */
    private TarjetaActivity payForm() {
        DossierSuscripcionActivity dossier = dossier();
        dossier.findViewById(R.id.act_pago_btPagar).performClick();
        // The pay button starts the card form for a result; the form is built from the captured
        // intent.
        Intent form = shadowOf(dossier).getNextStartedActivityForResult().intent;
        assertEquals(TarjetaActivity.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(TarjetaActivity.class, form).setup().get();
    }

    /**
     * Only the number varies between tests; expiry and CVC are fixed.
     */
    private static void fill(TarjetaActivity form, String number) {
        ((EditText) form.findViewById(R.id.act_tarjeta_txNumero)).setText(number);
        ((EditText) form.findViewById(R.id.act_tarjeta_txMes)).setText("12");
        ((EditText) form.findViewById(R.id.act_tarjeta_txAno)).setText("2035");
        ((EditText) form.findViewById(R.id.act_tarjeta_txCvc)).setText("123");
    }

    private DossierSuscripcionActivity dossier() {
        DossierSuscripcionActivity dossier = Robolectric.buildActivity(DossierSuscripcionActivity.class).setup().get();
        // The dossier's views are read only once its layout is visible.
        AppHost.waitFor("the dossier", () -> dossier.findViewById(R.id.act_dossier_lyDossier).getVisibility() == View.VISIBLE);
        return dossier;
    }

    @Test
    public void theDossierShowsItsPagesAndThePlansPrice() throws Exception {
        AppHost.loggedIn(user());
        DossierSuscripcionActivity dossier = dossier();
        // Three wizard pages, and the price button's text starts with the plan's price.
        assertEquals(3, ((ViewPager) dossier.findViewById(R.id.activity_wizard_universal_pager)).getAdapter().getCount());
        assertTrue(((Button) dossier.findViewById(R.id.act_pago_btPrecio)).getText().toString().startsWith("10.99"));
    }

    @Test
    public void payingWithACardSendsTheChargeAndShowsTheDeclinedAnswer() throws Exception {
        AppHost.loggedIn(user());
        TarjetaActivity form = payForm();
        fill(form, VISA);
        form.findViewById(R.id.act_tarjeta_btPagar).performClick();
        // Declined on the usual backend: the user stays non-premium and the form stays open.
        AppHost.waitFor("the answer", () -> "Tu tarjeta ha sido rechazada.".equals(AppHost.latestDialogMessage()));
        assertFalse(DB.getUser(app).isPremium());
        assertFalse(form.isFinishing());
    }

    /** From now to the test's end, the URLs that the app asks the backend. */
    private static List<String> recordedCalls() {
        // CopyOnWriteArrayList because the interceptor adds URLs from the app's request threads
        // while the test streams the list.
        List<String> calls = new CopyOnWriteArrayList<>();
        // Keeps the base URL from the system property, which paidBackend may have changed, and
        // adds a recording interceptor.
        WebServices.init(chain -> {
            calls.add(chain.request().url().toString());
            return chain.proceed(chain.request());
        }, System.getProperty(WebServices.BASE_URL_PROPERTY), "escolar");
        return calls;
    }

    @After
    public void backToTheUsualBackend() throws Exception {
        // Pending work ends before the backend is stopped and WebServices is swapped, so no
        // request reaches a stopped server.
        AppHost.finishWork();
        if (paid != null) {
            paid.stop();
            paid = null;
        }
        // Re-initialises with a pass-through interceptor, dropping any recorder.
        WebServices.init((Interceptor) chain -> chain.proceed(chain.request()), AppHost.backend().baseUrl(), "escolar");
    }

    @Test
    public void aCardThatRequiresThreeDSecureIsPaidThroughItsThreeDSecureSource() throws Exception {
        List<String> calls = recordedCalls();
        AppHost.loggedIn(user());
        TarjetaActivity form = payForm();
        fill(form, "4000000000003063");
        form.findViewById(R.id.act_tarjeta_btPagar).performClick();
        AppHost.waitFor("the answer", () -> "Tu tarjeta ha sido rechazada.".equals(AppHost.latestDialogMessage()));
        // The card's source must first go to the 3-D Secure init call; then the charge must carry
        // the derived source id with its src3ds_ prefix and three_d_secure=true.
        assertTrue(calls.stream().anyMatch(call -> call.contains("init_3dsecure_plan_payment/?")
                && call.contains("source=src_Visa_3063_12_2035")));
        assertTrue(calls.stream().anyMatch(call -> call.contains("charge_the_customer")
                && call.contains("source=src3ds_src_Visa_3063_12_2035") && call.contains("three_d_secure=true")));
    }

    @Test
    public void aPlanChosenInTheSettingsByAUserWithoutSubscriptionIsPaidWithTheCardOnFile() throws Exception {
        List<String> calls = recordedCalls();
        AppHost.loggedIn(user());
        // Puts a card on file, which the later pay button charges without a card form.
        Procesos.makeDefaultSource(app, new Source("src_Visa_4242_12_2035", Source.CARD));
        PlanesActivity planes = plansFromTheSettings();
        ListView plans = planes.findViewById(R.id.act_planes_lvPlanes);
        // Taps the first plan; the plans screen then starts MetodoPagoActivity for a result.
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);

        MetodoPagoActivity method = Robolectric.buildActivity(MetodoPagoActivity.class,
                shadowOf(planes).getNextStartedActivityForResult().intent).setup().get();
        method.findViewById(R.id.act_tarjeta_btPagar).performClick();
        // The charge must use the source made default above.
        AppHost.waitFor("the charge", () -> calls.stream().anyMatch(call -> call.contains("charge_the_customer")
                && call.contains("source=src_Visa_4242_12_2035")));
    }

    @Test
    public void aCardFormWithAnEmptyOrABadNumberShowsItsError() throws Exception {
        AppHost.loggedIn(user());
        TarjetaActivity form = payForm();
        EditText number = form.findViewById(R.id.act_tarjeta_txNumero);
        form.findViewById(R.id.act_tarjeta_btPagar).performClick();
        // An empty number is caught at once, before any request.
        assertEquals(app.getString(R.string.error_field_required), number.getError().toString());

        // This number differs from VISA only in its last digit; its error arrives asynchronously,
        // hence the wait.
        fill(form, "4242424242424241");
        form.findViewById(R.id.act_tarjeta_btPagar).performClick();
        AppHost.waitFor("the card's error", () -> number.getError() != null
                && "Your card number is incorrect.".equals(number.getError().toString()));
    }

    @Test
    public void aChangedCardBecomesThePaymentMethodWithoutACharge() throws Exception {
        AppHost.loggedIn(user());
        MetodoPagoActivity method = Robolectric.buildActivity(MetodoPagoActivity.class).setup().get();
        method.findViewById(R.id.act_conf_btCambiarPago).performClick();
        // The change button starts the card form for a result; the captured intent is reused
        // below.
        ShadowActivity.IntentForResult change = shadowOf(method).getNextStartedActivityForResult();
        TarjetaActivity form = Robolectric.buildActivity(TarjetaActivity.class, change.intent).setup().get();
        fill(form, "5555555555554444");
        form.findViewById(R.id.act_tarjeta_btPagar).performClick();
        AppHost.waitFor("the saved card", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Robolectric does not deliver results itself, so the form's OK result is fed back to the
        // method screen by hand.
        shadowOf(method).receiveResult(change.intent, Activity.RESULT_OK, null);
        assertEquals("**** **** **** 4444", ((TextView) method.findViewById(R.id.act_conf_txNumeroTarjeta)).getText().toString());
        // Saving a card charges nothing, so the user stays non-premium.
        assertFalse(DB.getUser(app).isPremium());
    }

    @Test
    public void aCouponCodeIsRefused() throws Exception {
        AppHost.loggedIn(user());
        TarjetaActivity form = payForm();
        EditText coupon = form.findViewById(R.id.act_tarjeta_txCupon);
        coupon.setText("REGALO2026");
        form.findViewById(R.id.act_tarjeta_btCupon).performClick();
        AppHost.waitFor("the coupon's error", () -> coupon.getError() != null);
        assertEquals("El código no es válido", coupon.getError().toString());
    }

    @Test
    public void thePlansScreenListsThePlansAndChangesTheCurrency() throws Exception {
        AppHost.loggedIn(user());
        PlanesActivity planes = Robolectric.buildActivity(PlanesActivity.class).setup().get();
        ListView plans = planes.findViewById(R.id.act_planes_lvPlanes);
        // Two plans must be loaded before the currency is changed.
        AppHost.waitFor("the plans", () -> plans.getAdapter().getCount() == 2);

        android.widget.Spinner currencies = planes.findViewById(R.id.act_planes_spMoneda);
        int gbp = -1;
        // Finds GBP's index in the currency spinner; gbp stays -1 if it is absent.
        for (int i = 1; i < currencies.getAdapter().getCount(); i++) {
            if ("GBP".equals(((Utils.Moneda) currencies.getAdapter().getItem(i)).currency.getCurrencyCode())) {
                gbp = i;
            }
        }
        currencies.setSelection(gbp);
        // Selecting the currency reloads the plans, whose currency field is lower-case.
        AppHost.waitFor("the plans in pounds", () -> "gbp".equals(((TipoSuscripcion) plans.getAdapter().getItem(0)).currency));
        assertEquals(Utils.getCurrencyName(java.util.Currency.getInstance("GBP")),
                ((TextView) planes.findViewById(R.id.act_planes_tvMonedaNombre)).getText().toString());
        // The annual plan may be first or second, so its index is taken from the first item's id.
        int annual = "plan_anual".equals(((TipoSuscripcion) plans.getAdapter().getItem(0)).id_suscripcion_stripe) ? 0 : 1;
        assertEquals("Ahorras 16 £", ((TextView) plans.getAdapter().getView(annual, null, plans)
                .findViewById(R.id.list_item_plan_ahorras)).getText().toString());
    }

    @Test
    public void theProfileShowsTheUsersDataAndSavesAChange() throws Exception {
        String email = user();
        AppHost.loggedIn(email);
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        EditText nombre = perfil.findViewById(R.id.act_perfil_nombre);
        // The profile loads the name the backend holds for a new user.
        assertEquals("Ana", nombre.getText().toString());
        nombre.setText("Anabel");
        perfil.findViewById(R.id.act_perfil_btGuardar).performClick();
        // The change must reach both the stored user and the backend.
        AppHost.waitFor("the saved profile", () -> storedUser(user -> "Anabel".equals(user.datos_perfil.get(User.DATO_PERFIL_NOMBRE))));
        assertEquals("Anabel", WebServices.getUserInfo(DB.getAuthCookie(app)).body().datos_perfil.get(User.DATO_PERFIL_NOMBRE));
    }

    @Test
    public void loggingOutClearsTheSessionAndReturnsToTheLogin() throws Exception {
        AppHost.loggedIn(user());
        ConfiguracionActivity settings = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        ViewGroup items = settings.findViewById(R.id.act_conf_lyItems);
        // The last settings item logs out.
        items.getChildAt(items.getChildCount() - 1).performClick();
        // Runs work posted to the main looper, after which the auth cookie is gone and the login
        // screen was started.
        ShadowLooper.idleMainLooper();
        assertNull(DB.getAuthCookie(app));
        assertEquals(NewLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** From now to the test's end, a backend whose billing accepts the charges. */
    private void paidBackend() throws Exception {
        // The billing callback returns true for any email, currency and amount.
        paid = BackendStandIn.start((email, currency, amount) -> true);
        // Setting the property as well lets recordedCalls keep pointing at the paid backend.
        System.setProperty(WebServices.BASE_URL_PROPERTY, paid.baseUrl());
        WebServices.init((Interceptor) chain -> chain.proceed(chain.request()), paid.baseUrl(), "escolar");
    }

    /** The plans screen as the settings' plans item opens it, once it lists the plans. */
    private static PlanesActivity plansFromTheSettings() {
        ConfiguracionActivity settings = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        ((ViewGroup) settings.findViewById(R.id.act_conf_lyItems)).getChildAt(0).performClick();
        PlanesActivity planes = Robolectric.buildActivity(PlanesActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        ListView plans = planes.findViewById(R.id.act_planes_lvPlanes);
        AppHost.waitFor("the plans", () -> plans.getAdapter().getCount() == 2);
        return planes;
    }

    /** The card form, once it has paid the dossier's plan and its answer is read. */
    private TarjetaActivity subscribed() {
        // Pays with VISA, so a charge is accepted only after paidBackend. The method waits until
        // the stored user is premium and the renewal message is shown, confirms the dialog and
        // runs posted work. It returns the form so the caller can read its result.
        TarjetaActivity form = payForm();
        fill(form, VISA);
        form.findViewById(R.id.act_tarjeta_btPagar).performClick();
        AppHost.waitFor("the paid charge", () -> storedUser(User::isPremium));
        AppHost.waitFor("the form's answer", () -> AppHost.latestDialogMessage() != null);
        assertTrue(AppHost.latestDialogMessage().startsWith("Tu suscripción se renovará el "));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return form;
    }

    /** A backend whose billing accepts the charges: the user becomes premium. */
    @Test
    public void aPaidChargeMakesTheUserPremiumWithItsCardInvoiceAndRenewalAndOpensALockedLesson() throws Exception {
        paidBackend();
        AppHost.loggedIn(user());
        assertEquals(Activity.RESULT_OK, shadowOf(subscribed()).getResultCode());

        MetodoPagoActivity method = Robolectric.buildActivity(MetodoPagoActivity.class).setup().get();
        assertEquals("**** **** **** 4242", ((TextView) method.findViewById(R.id.act_conf_txNumeroTarjeta)).getText().toString());
        RecyclerView invoices = method.findViewById(R.id.paymentsRV);
        AppHost.waitFor("the invoices", () -> invoices.getAdapter() != null && invoices.getAdapter().getItemCount() == 1);
        // Measuring and laying out makes the RecyclerView create its child views; without it
        // getChildAt(0) has nothing to return.
        invoices.measure(0, 0);
        invoices.layout(0, 0, 480, 800);
        View invoice = invoices.getChildAt(0);
        // The single invoice is dated today in dd-MM-yyyy.
        assertEquals(new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date()),
                ((TextView) invoice.findViewById(R.id.date)).getText().toString());
        // Clears older launches so the next one read is the invoice viewer.
        shadowOf(app).clearNextStartedActivities();
        invoice.performClick();
        String number = ((TextView) invoice.findViewById(R.id.number)).getText().toString();
        // Reads the whole invoice page ("\\A" delimiter) from the launched URL; it must contain
        // the number shown in the row.
        try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(
                shadowOf(app).getNextStartedActivity().getDataString()).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains(number));
        }

        PlanesActivity planes = Robolectric.buildActivity(PlanesActivity.class).setup().get();
        SwitchCompat renewal = planes.findViewById(R.id.act_planes_btSuscripcion);
        assertTrue(renewal.isChecked());
        // Unchecking asks for confirmation; after OK the backend is polled until renewal is off.
        renewal.setChecked(false);
        AppHost.waitFor("the question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the renewal off", () -> !WebServicesUser.renews(app));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor("the courses", () -> main.findViewById(R.id.recyclerView) != null);
        RecyclerView courses = main.findViewById(R.id.recyclerView);
        // Child 0 is the first course; once expanded, child 2 is a lesson under it, which must
        // open as a lesson now that the user is premium.
        courses.getChildAt(0).performClick();
        AppHost.waitFor("the lessons", () -> courses.getChildCount() > 2);
        courses.getChildAt(2).performClick();
        Intent lesson = shadowOf(app).getNextStartedActivity();
        // Skips other launches until LeccionActivity.
        while (lesson != null && !LeccionActivity.class.getName().equals(lesson.getComponent().getClassName())) {
            lesson = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("Sumar fracciones", ((com.norreto.sos.core.model.Leccion) lesson.getSerializableExtra("leccion")).nombre_leccion);
    }

    @Test
    public void aSubscriberChangesThePlanFromTheSettings() throws Exception {
        paidBackend();
        AppHost.loggedIn(user());
        subscribed();
        PlanesActivity planes = plansFromTheSettings();
        ListView plans = planes.findViewById(R.id.act_planes_lvPlanes);
        // Takes index 1 when item 0 has view type 1, else index 0, and taps that plan; a
        // confirmation dialog follows.
        int other = plans.getAdapter().getItemViewType(0) == 1 ? 1 : 0;
        TipoSuscripcion plan = (TipoSuscripcion) plans.getAdapter().getItem(other);
        plans.performItemClick(plans.getAdapter().getView(other, null, plans), other, other);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stored user's current plan must become the tapped plan, and the answer must name its
        // description.
        AppHost.waitFor("the changed plan", () -> storedUser(user -> plan.id_suscripcion_stripe.equals(user.stripe_data.pay_subscription.currentPlan)));
        AppHost.waitFor("the answer", () -> AppHost.latestDialogMessage() != null && AppHost.latestDialogMessage().contains(plan.descripcion));
    }

    @Test
    public void aSubscriberWithNoQuestionsLeftBuysTheQuestionPackWithACard() throws Exception {
        paidBackend();
        AuthCookie cookie = AppHost.loggedIn(user());
        subscribed();
        // Registers issues until the backend stops answering "ok", using up the user's questions;
        // the loop body is empty.
        while ("ok".equals(WebServices.registerNewIssue(cookie, "support-channel-mates", null).body().status)) {
        }
        // Refreshes the stored user so the app sees no questions left.
        Procesos.getUserInfo(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(2);
        // Page 2 of the main pager holds the button used below.
        AppHost.waitFor("the tutor's tab", () -> main.findViewById(R.id.activity_main_rfab) != null);
        shadowOf(app).clearNextStartedActivities();
        // Opens the floating menu; the first child of its third item starts DialogActivity.
        main.findViewById(R.id.activity_main_rfab).performClick();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.activity_main_rfal)).getChildAt(2)).getChildAt(0).performClick();

        // Built from that intent; confirming its dialog and running posted work starts the card
        // form from the dialog activity.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TarjetaActivity form = Robolectric.buildActivity(TarjetaActivity.class, shadowOf(dialog).getNextStartedActivity()).setup().get();
        fill(form, VISA);
        form.findViewById(R.id.act_tarjeta_btPagar).performClick();
        AppHost.waitFor("the bought pack", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The bought pack raises the extra issues counter to 5.
        assertEquals(5, (int) DB.getUser(app).issuesPack.get(User.ISSUE_PACK_EXTRA).counter);
    }

    /** Whether the backend renews the user's subscription. */
    private static final class WebServicesUser {
        /**
         * Asks the backend rather than the stored user. IOException is rethrown unchecked so the
         * call can sit inside a waitFor condition.
         */
        static boolean renews(Application app) {
            try {
                User user = WebServices.getUserInfo(DB.getAuthCookie(app)).body();
                return user.isRenovationActived();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
