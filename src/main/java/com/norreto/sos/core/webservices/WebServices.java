/*
 * Static access to the backend over Retrofit. init must run first, since api stays null until
 * then. Every call runs synchronously with execute(), so it blocks and must stay off Android's
 * main thread. Calls return the raw Response, for the caller to check the status and body, and
 * throw IOException when the request fails. Most calls identify the session by sending only
 * authCookie.cookie.
 */
package com.norreto.sos.core.webservices;

import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.Product;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sos.core.model.WizardStepsPlans;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The web services of the backend: each call runs at once on the calling thread through the
 * Retrofit interface {@link API}. The system property {@link #BASE_URL_PROPERTY}, when set,
 * takes the place of the base URL that the application gives.
 */
public class WebServices {
    public static final String BASE_URL_PROPERTY = "escolar.backend.url";

    /**
     * Method names sent to the nonce endpoint; the returned Nonce is then passed to login,
     * getAuthCookieGoogleToken or register.
     */
    private static final String METHOD_LOGIN = "generate_auth_cookie";
    private static final String METHOD_REGISTER = "register";
    /**
     * Sent as the device type with every login and with register.
     */
    private static final String DEVICE = "android";
    /**
     * Provider name sent with both push-handle calls.
     */
    private static final String PUSH_PROVIDER = "onesignal";
    /**
     * Action sent with markLessonAsViewed.
     */
    private static final String VIEWED_LESSON = "viewed_lesson";

    private static API api;
    private static String appClient;

    public static void init(Interceptor interceptor, String baseUrl, String app_client) {
        // The interceptor runs on every request made through this client.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        // System.getProperty returns baseUrl when the property is unset. Retrofit rejects a base
        // URL whose path does not end in "/".
        api = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, baseUrl))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(API.class);
        // Sent with the login and register calls and with getPrivacyPolicy.
        appClient = app_client;
    }

    public static Response<Nonce> getLoginNonce() throws IOException {
        return api.getNonce(METHOD_LOGIN).execute();
    }

    public static Response<Nonce> getRegisterNonce() throws IOException {
        return api.getNonce(METHOD_REGISTER).execute();
    }

    public static Response<AuthCookie> login(Nonce nonce, String email, String password) throws IOException {
        // Only the nonce string of the Nonce is sent.
        return api.getAuthCookie(nonce.nonce, email, password, appClient, DEVICE).execute();
    }

    public static Response<AuthCookie> getAuthCookieGoogleToken(Nonce nonce, String email, String googleIdToken) throws IOException {
        return api.getAuthCookieGoogleToken(nonce.nonce, email, googleIdToken, appClient, DEVICE).execute();
    }

    public static Response<AuthCookie> register(Nonce nonce, String nickname, String email, String displayName, String password,
                                                String firstName, String lastName) throws IOException {
        return api.register(nonce.nonce, nickname, email, displayName, password, firstName, lastName, appClient, DEVICE).execute();
    }

    public static Response<ResultadoSuccess> retreivePassrod(String email) throws IOException {
        return api.retreivePassword(email).execute();
    }

    public static Response<ValidateAuthCookie> validateAuthCookie(AuthCookie authCookie) throws IOException {
        // Sends only the cookie value, not its name.
        return api.validateAuthCookie(authCookie.cookie).execute();
    }

    public static Response<UserInfo> getUserInfo(AuthCookie authCookie) throws IOException {
        return api.getUserInfo(authCookie.cookie).execute();
    }

    public static Response<Map<String, String>> getStates(AuthCookie authCookie, String countryCode) throws IOException {
        return api.getStates(authCookie.cookie, countryCode).execute();
    }

    public static Response<ResultadoUpdateProfileData> updateUserProfileData(AuthCookie authCookie, Map<String, String> values) throws IOException {
        return api.updateUserProfileData(authCookie.cookie, values).execute();
    }

    public static Response<ResultadoUpdateProfileData> updateUserProfileAvatar(AuthCookie authCookie, String photoBase64) throws IOException {
        return api.updateUserProfileAvatar(authCookie.cookie, photoBase64).execute();
    }

    public static Response<WizardStepsPlans> getWizardStepsPlans(AuthCookie authCookie, String countryCode, String currency) throws IOException {
        return api.getWizardStepsPlans(authCookie.cookie, countryCode, currency).execute();
    }

    public static Response<Contenido> getContenido(AuthCookie authCookie) throws IOException {
        // Sends the default locale's language code, for example "es" under a Spanish locale.
        return api.getFormacion(authCookie.cookie, Locale.getDefault().getLanguage()).execute();
    }

    public static Response<ResultadoSuccess> storePushNotificationHandle(AuthCookie authCookie, String deviceId) throws IOException {
        return api.storePushNotificationHandle(authCookie.cookie, PUSH_PROVIDER, deviceId).execute();
    }

    public static Response<ResultadoSuccess> deletePushNotificationHandle(AuthCookie authCookie, String deviceId) throws IOException {
        return api.deletePushNotificationHandle(authCookie.cookie, PUSH_PROVIDER, deviceId).execute();
    }

    /**
     * Charges a plan with two extra codes; the plan supplies its currency, subscription id and
     * price.
     */
    public static Response<ChargeUser> chargeTheCustomer(AuthCookie authCookie, String source, TipoSuscripcion plan,
                                                         String codeA, String codeB, boolean threeDSecure) throws IOException {
        return api.chargeTheCustomerPlanIdCupon(authCookie.cookie, source, plan.currency, plan.id_suscripcion_stripe,
                codeA, codeB, plan.precio, threeDSecure).execute();
    }

    public static Response<ChargeUser> chargeTheCustomer(AuthCookie authCookie, String source, TipoSuscripcion plan,
                                                         boolean threeDSecure) throws IOException {
        return api.chargeTheCustomerPlanId(authCookie.cookie, source, plan.currency, plan.id_suscripcion_stripe,
                plan.precio, threeDSecure).execute();
    }

    public static Response<ChargeUser> chargeTheCustomer(AuthCookie authCookie, TipoSuscripcion plan) throws IOException {
        // Charges the plan with no source and threeDSecure false.
        return chargeTheCustomer(authCookie, null, plan, false);
    }

    public static Response<ChargeUser> chargeTheCustomer(AuthCookie authCookie, Product product) throws IOException {
        // Charges the product with a null source.
        return chargeTheCustomer(authCookie, null, product);
    }

    public static Response<ChargeUser> chargeTheCustomer(AuthCookie authCookie, String source, Product product) throws IOException {
        return api.chargeTheCustomerProductId(authCookie.cookie, source, null, product.currency, product.amount,
                product.woocommerce_id).execute();
    }

    public static Response<ChargeUser> makeDefaultSource(AuthCookie authCookie, String source) throws IOException {
        return api.makeDefaultSource(authCookie.cookie, source).execute();
    }

    public static Response<ChargeUser> subscriptionAutoRenovation(AuthCookie authCookie, boolean enabled) throws IOException {
        // The flag goes as the string "true" or "false".
        return api.subscriptionAutoRenovation(authCookie.cookie, String.valueOf(enabled)).execute();
    }

    public static Response<ChargeUser> initThreeDSecure(AuthCookie authCookie, String sourceThreeDSecure) throws IOException {
        return api.initThreeDSecure(authCookie.cookie, sourceThreeDSecure).execute();
    }

    public static Response<RedeemCode> redeemCode(AuthCookie authCookie, String currency, String code) throws IOException {
        return api.redeemCode(authCookie.cookie, currency, code).execute();
    }

    public static Response<RegisterNewIssue> registerNewIssue(AuthCookie authCookie, String supportChannel, String authIdToken) throws IOException {
        return api.registerNewIssue(authCookie.cookie, supportChannel, authIdToken).execute();
    }

    public static Response<CloseIssue> closeIssue(AuthCookie authCookie, String issueId, String clientEmail) throws IOException {
        return api.closeIssue(authCookie.cookie, issueId, clientEmail).execute();
    }

    public static Response<CloseIssue> rateAnIssue(AuthCookie authCookie, String issueId, int stars, String comments) throws IOException {
        return api.rateAnIssue(authCookie.cookie, issueId, stars, comments).execute();
    }

    public static Response<CloseIssue> rateApp(AuthCookie authCookie, String clientEmail) throws IOException {
        return api.rateApp(authCookie.cookie, clientEmail).execute();
    }

    public static Response<ViewedLessonsResponse> historialViewedLessons(AuthCookie authCookie, String clientEmail) throws IOException {
        return api.historialViewedLessons(authCookie.cookie, clientEmail).execute();
    }

    public static Response<VideoToken> createProgrammableVideoRoom(AuthCookie authCookie, String issueId, String clientEmail) throws IOException {
        return api.createProgrammableVideoRoom(authCookie.cookie, issueId, clientEmail).execute();
    }

    public static Response<Void> markLessonAsViewed(AuthCookie authCookie, int lessonId) throws IOException {
        // The lesson id goes as decimal text, for example 42 as "42".
        return api.markLessonAsViewed(authCookie.cookie, VIEWED_LESSON, String.valueOf(lessonId)).execute();
    }

    public static Response<PrivacyPolicy> getPrivacyPolicy() throws IOException {
        // Needs no session; only appClient is sent.
        return api.getPrivacyPolicy(appClient).execute();
    }
}
