/*
 * Drives NewLoginActivity end to end under Robolectric, with a backend prepared through AppHost.
 * It covers splash to login, and an email lookup that moves the ViewPager to a password or
 * registration page. It also covers password login with the remember option, a wrong password,
 * password recovery, three-step registration, a refused registration, recovery after a failed
 * nonce, and Google sign-in. Each test gets a freshly set-up activity and tears it down
 * afterwards; asynchronous results are awaited by polling conditions with AppHost.waitFor. Pages
 * are looked up among the fragment manager's fragments that have a view, and widgets by id inside
 * them. Test users are registered directly through WebServices, with emails kept unique by a
 * static counter.
 */
package com.norreto.sswing.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.webservices.Nonce;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.CommonSOSApp;
import com.norreto.sswing.fragment.LoginEmailFragment;
import com.norreto.sswing.fragment.LoginPasswordFragment;
import com.norreto.sswing.fragment.Registro1Fragment;
import com.norreto.sswing.fragment.Registro2Fragment;
import com.norreto.sswing.fragment.Registro3Fragment;
import com.sos.escolar.AppHost;
import com.sos.escolar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Static because JUnit builds a new instance per test; the counter keeps growing across the
     * run, so generated emails never repeat.
     */
    private static int users;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<NewLoginActivity> controller;
    private NewLoginActivity login;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once before any test registers a user.
        AppHost.backend();
    }

    @Before
    public void openLogin() {
        // setup() takes the activity through create, start and resume, so its fragments have views
        // before the tests look them up.
        controller = Robolectric.buildActivity(NewLoginActivity.class).setup();
        login = controller.get();
    }

    @After
    public void closeLogin() {
        // Teardown runs destroy first and then AppHost.finishWork, so each test starts from a new
        // activity.
        controller.pause().stop().destroy();
        AppHost.finishWork();
    }

    /** A user that the backend knows, with its password. */
    private static String knownUser(String password) throws Exception {
        return knownUser("alumno" + (++users) + "@example.com", password);
    }

    private static String knownUser(String email, String password) throws Exception {
        Nonce nonce = WebServices.getRegisterNonce().body();
        assertTrue(WebServices.register(nonce, "Ana Ruiz", email, "Ana Ruiz", password, "Ana", "Ruiz").body().isValid());
        return email;
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return (T) fragment;
            }
        }
        return null;
    }

    private <T extends View> T view(Class<? extends Fragment> page, int id) {
        // Throws NullPointerException if the page is not present, so callers wait for the page
        // first.
        return page(page).getView().findViewById(id);
    }

    private void enterEmail(String email) {
        this.<EditText>view(LoginEmailFragment.class, R.id.act_login_email).setText(email);
        view(LoginEmailFragment.class, R.id.act_login_btSiguiente).performClick();
    }

    private int currentPage() {
        return ((ViewPager) login.findViewById(R.id.act_login_pager)).getCurrentItem();
    }

    private boolean mainScreenStarted() {
        Intent next;
        // Consumes the queue of started activities. It returns true at the first MainActivity
        // intent and leaves any later ones queued, so repeated polling only sees newer starts.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSplashGoesToTheLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the main looper five seconds, so work the splash posts with up to that delay
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NewLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anEmptyEmailShowsTheFieldsError() {
        enterEmail("");
        assertEquals(app.getString(R.string.error_field_required),
                this.<EditText>view(LoginEmailFragment.class, R.id.act_login_email).getError().toString());
        // Page 0 is the email page; an empty email must leave the pager where it is.
        assertEquals(0, currentPage());
    }

    @Test
    public void aKnownEmailGoesToThePasswordAndAnUnknownOneToRegistration() throws Exception {
        String email = knownUser("secreta1");
        enterEmail(email);
        // Page 1 holds either the password or the Registro1 fragment; the fragment check tells
        // which branch was taken.
        AppHost.waitFor("the password page", () -> currentPage() == 1 && page(LoginPasswordFragment.class) != null);

        // Back returns the pager to the email page for the second lookup.
        login.onBackPressed();
        enterEmail("nuevo" + (++users) + "@example.com");
        AppHost.waitFor("the registration", () -> currentPage() == 1 && page(Registro1Fragment.class) != null);
    }

    @Test
    public void theRightPasswordLogsInRemembersItAndSyncsTheContent() throws Exception {
        String email = knownUser("secreta1");
        enterEmail(email);
        AppHost.waitFor("the password page", () -> currentPage() == 1);
        this.<EditText>view(LoginPasswordFragment.class, R.id.act_login_txPassword).setText("secreta1");
        // With remember checked, the end of this test expects the password field to be filled
        // again after logout.
        this.<CheckBox>view(LoginPasswordFragment.class, R.id.act_login_chRecordarPass).setChecked(true);
        view(LoginPasswordFragment.class, R.id.act_login_btSiguiente).performClick();

        AppHost.waitFor("the main screen", this::mainScreenStarted);
        AuthCookie cookie = DB.getAuthCookie(app);
        assertEquals(email, cookie.user.email);
        DB db = DB.newInstance(app);
        // The silabus must have been synced into the local DB by the login.
        assertTrue(db.categoria.countSilabus() > 0);
        db.close();

        // Logs out, then rebuilds the activity with the test's own teardown and setup; the @After
        // teardown later runs on this second controller.
        CommonSOSApp.cerrarSesion(app);
        closeLogin();
        openLogin();
        enterEmail(email);
        AppHost.waitFor("the password page", () -> currentPage() == 1);
        assertEquals("secreta1", this.<EditText>view(LoginPasswordFragment.class, R.id.act_login_txPassword).getText().toString());
    }

    @Test
    public void aWrongPasswordShowsItsError() throws Exception {
        enterEmail(knownUser("secreta1"));
        AppHost.waitFor("the password page", () -> currentPage() == 1);
        this.<EditText>view(LoginPasswordFragment.class, R.id.act_login_txPassword).setText("otra-clave");
        view(LoginPasswordFragment.class, R.id.act_login_btSiguiente).performClick();
        AppHost.waitFor("the error", () -> "Incorrect password".equals(AppHost.latestDialogMessage()));
        // No cookie may be stored after a failed login.
        assertNull(DB.getAuthCookie(app));
    }

    @Test
    public void recoveringThePasswordOfAKnownAndAnUnknownEmail() throws Exception {
        enterEmail(knownUser("secreta1"));
        AppHost.waitFor("the password page", () -> currentPage() == 1);
        view(LoginPasswordFragment.class, R.id.act_login_txRecuperarPassword).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the answer", () -> app.getString(R.string.password_recuperar_ok).equals(AppHost.latestDialogMessage()));

        login.onBackPressed();
        enterEmail("nadie" + (++users) + "@example.com");
        AppHost.waitFor("the registration", () -> currentPage() == 1);
        // The registration page is showing, which has no recovery link, so recovery is started
        // through the activity's method.
        login.recuperarPassword();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the answer", () -> app.getString(R.string.password_recuperar_error).equals(AppHost.latestDialogMessage()));
    }

    @Test
    public void registeringThroughTheThreeStepsCreatesTheUserWithItsProfile() throws Exception {
        String email = "registro" + (++users) + "@example.com";
        enterEmail(email);
        AppHost.waitFor("the registration", () -> currentPage() == 1 && page(Registro1Fragment.class) != null);

        TextView policy = view(Registro1Fragment.class, R.id.tvPoliticaPrivacidadLink);
        // Takes the first clickable span of the policy text; clicking it should open an
        // AlertDialog containing text1.
        ClickableSpan link = ((Spannable) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class)[0];
        link.onClick(policy);
        AppHost.waitFor("the privacy policy", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.text1) != null);
        ShadowDialog.getLatestDialog().dismiss();

        completeTheFirstRegistrationStep();
        AppHost.waitFor("step 2", () -> currentPage() == 2 && page(Registro2Fragment.class) != null);

        // Selection 3 is what the server later returns as scolar_course "3".
        this.<Spinner>view(Registro2Fragment.class, R.id.act_login_spCurso).setSelection(3);
        view(Registro2Fragment.class, R.id.act_login_btSiguiente).performClick();
        AppHost.waitFor("step 3", () -> currentPage() == 3 && page(Registro3Fragment.class) != null);

        // Checking this box is expected to save areas_of_interest-math as "true".
        this.<CheckBox>view(Registro3Fragment.class, R.id.perfil_area_interest_math).setChecked(true);
        view(Registro3Fragment.class, R.id.act_login_btSiguiente).performClick();
        AppHost.waitFor("the main screen", this::mainScreenStarted);

        User user = WebServices.getUserInfo(DB.getAuthCookie(app)).body();
        assertEquals(email, user.email);
        assertEquals("Lucía", user.datos_perfil.get(User.DATO_PERFIL_NOMBRE));
        assertEquals("3", user.datos_perfil.get("scolar_course"));
        assertEquals("true", user.datos_perfil.get("areas_of_interest-math"));
        assertNotNull(user.datos_perfil.get(User.DATO_PERFIL_FECHA_NACIMIENTO));
    }

    private void completeTheFirstRegistrationStep() {
        this.<EditText>view(Registro1Fragment.class, R.id.act_login_nombre).setText("Lucía");
        this.<EditText>view(Registro1Fragment.class, R.id.act_login_apellido).setText("Gómez");
        this.<EditText>view(Registro1Fragment.class, R.id.act_login_txPassword).setText("clave123");
        this.<EditText>view(Registro1Fragment.class, R.id.act_login_txRepeatPassword).setText("clave123");
        this.<Spinner>view(Registro1Fragment.class, R.id.act_login_spSexo).setSelection(2);
        // Opens the date picker and accepts its default date; idling the looper lets the choice
        // apply. Only the birth date's presence is asserted later.
        view(Registro1Fragment.class, R.id.pick_date_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        this.<CheckBox>view(Registro1Fragment.class, R.id.chPoliticaPrivacidad).setChecked(true);
        view(Registro1Fragment.class, R.id.act_login_btSiguiente).performClick();
    }

    @Test
    public void aRegistrationThatTheServerRefusesShowsWhyAndCanBeTriedAgain() throws Exception {
        String email = "rechazo" + (++users) + "@example.com";
        enterEmail(email);
        AppHost.waitFor("the registration", () -> currentPage() == 1 && page(Registro1Fragment.class) != null);
        // Registers the same email directly after the app has found it unknown, so the server
        // refuses the app's own registration.
        knownUser(email, "otra1234");
        completeTheFirstRegistrationStep();
        AppHost.waitFor("the refusal", () -> "E-mail address is already in use".equals(AppHost.latestDialogMessage()));
        // isRegistering false means the flow has been released, so the user can try again.
        assertFalse(login.isRegistering());
    }

    @Test
    public void anEmailSearchAfterAFailedNonceAsksForANewOne() throws Exception {
        String email = knownUser("secreta1");
        // Tears down the activity opened by @Before before replacing the interceptor, so the
        // activity created below uses the failing one.
        controller.pause().stop().destroy();
        AppHost.finishWork();
        AtomicBoolean down = new AtomicBoolean(true);
        WebServices.init(chain -> {
            // getAndSet(false) makes only the first get_nonce request fail; later ones pass
            // through.
            if (chain.request().url().toString().contains("get_nonce") && down.getAndSet(false)) {
                throw new IOException("network down");
            }
            return chain.proceed(chain.request());
        }, "https://backend.example/api/", "escolar");
        openLogin();
        AppHost.finishWork();
        // down being false proves the new activity asked for a nonce at start and that request
        // failed.
        assertFalse(down.get());
        enterEmail(email);
        // Reaching the password page shows the email search fetched a new nonce instead of reusing
        // the failed one.
        AppHost.waitFor("the password page", () -> currentPage() == 1 && page(LoginPasswordFragment.class) != null);
    }

    @Test
    public void googleSignInReachesTheMainScreenLikeAPasswordLogin() throws Exception {
        String email = knownUser("secreta1");
        view(LoginEmailFragment.class, R.id.act_login_btGoogle).performClick();
        // FragmentActivity puts the fragment's index in the upper 16 bits of a fragment-started
        // request code; masking keeps the fragment's own code. For example, 0x10005 becomes 5.
        int requestCode = shadowOf(login).getNextStartedActivityForResult().requestCode & 0xffff;
        // Delivers the result straight to the fragment, with extras in place of a real Google
        // account.
        page(LoginEmailFragment.class).onActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().putExtra("email", email).putExtra("given_name", "Ana").putExtra("family_name", "Ruiz"));
        AppHost.waitFor("the main screen", this::mainScreenStarted);
        assertEquals(email, DB.getAuthCookie(app).user.email);
    }
}
