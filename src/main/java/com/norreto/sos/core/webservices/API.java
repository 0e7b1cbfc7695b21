/*
 * Declares the REST endpoints for Retrofit, which builds an implementation where each method
 * returns a Call that is executed or enqueued to run the request. getNonce supplies a nonce
 * parameter, and getAuthCookie, getAuthCookieGoogleToken and register take one and return an
 * AuthCookie. Most other endpoints take a cookie as their first query parameter. Paths are
 * relative to the base URL set where Retrofit is built. Most values travel in the URL query; only
 * the password fields and the avatar go in a form body.
 */
package com.norreto.sos.core.webservices;

import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sos.core.model.WizardStepsPlans;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface API {
    /**
     * The fixed controller=user query stays in the path and Retrofit appends method after it.
     */
    @GET("get_nonce/?controller=user")
    Call<Nonce> getNonce(@Query("method") String method);

    /**
     * FormUrlEncoded is required for Field parameters; the password goes in the POST body while
     * the other values stay in the query string.
     */
    @FormUrlEncoded
    @POST("user/generate_auth_cookie/")
    Call<AuthCookie> getAuthCookie(@Query("nonce") String nonce, @Query("email") String email, @Field("password") String password, @Query("app_client") String app_client, @Query("device") String device);

    /**
     * Same path as getAuthCookie, but a GET that passes a Google ID token in the query instead of
     * a password.
     */
    @GET("user/generate_auth_cookie/")
    Call<AuthCookie> getAuthCookieGoogleToken(@Query("nonce") String nonce, @Query("email") String email, @Query("google_id_token") String google_id_token, @Query("app_client") String app_client, @Query("device") String device);

    /**
     * The nickname argument is sent as username and user_pass goes in the form body; the rest are
     * query parameters.
     */
    @FormUrlEncoded
    @POST("user/register/")
    Call<AuthCookie> register(@Query("nonce") String nonce, @Query("username") String nickname, @Query("email") String email, @Query("display_name") String display_name, @Field("user_pass") String user_pass, @Query("first_name") String first_name, @Query("last_name") String last_name, @Query("app_client") String app_client, @Query("device") String device);

    /**
     * Takes no cookie; the email argument is sent as user_login.
     */
    @GET("user/retrieve_password/")
    Call<ResultadoSuccess> retreivePassword(@Query("user_login") String email);

    @GET("user/validate_auth_cookie/")
    Call<ValidateAuthCookie> validateAuthCookie(@Query("cookie") String cookie);

    @GET("user/get_tipos_suscripcion/")
    Call<List<TipoSuscripcion>> getTiposSuscripcion(@Query("cookie") String cookie);

    @GET("user/get_userinfo/")
    Call<UserInfo> getUserInfo(@Query("cookie") String cookie);

    /**
     * The response body is decoded as a plain string-to-string map.
     */
    @GET("user/get_states/")
    Call<Map<String, String>> getStates(@Query("cookie") String cookie, @Query("country") String country_code);

    /**
     * Each map entry is sent as a separate query parameter alongside cookie.
     */
    @GET("user/update_user_profile_data/")
    Call<ResultadoUpdateProfileData> updateUserProfileData(@Query("cookie") String cookie, @QueryMap Map<String, String> values_map);

    /**
     * Same path as updateUserProfileData, but a POST whose base64 avatar string travels in the
     * form body rather than the URL.
     */
    @FormUrlEncoded
    @POST("user/update_user_profile_data/")
    Call<ResultadoUpdateProfileData> updateUserProfileAvatar(@Query("cookie") String cookie, @Field("avatar") String photo_bytes_base64);

    @GET("user/get_wizard_steps_plans/")
    Call<WizardStepsPlans> getWizardStepsPlans(@Query("cookie") String cookie, @Query("country") String country_code, @Query("currency") String currency_3digit_code);

    @GET("user/init_3dsecure_plan_payment/")
    Call<ChargeUser> initThreeDSecure(@Query("cookie") String cookie, @Query("source") String source_three_d_secure);

    @GET("user/rate_the_app/")
    Call<CloseIssue> rateApp(@Query("cookie") String cookie, @Query("client_email") String client_email);

    /**
     * Coupon variant of the charge call that adds cc_code_a and cc_code_b; a null amount or
     * three_d_secure is left out of the query by Retrofit.
     */
    @GET("user/charge_the_customer/")
    Call<ChargeUser> chargeTheCustomerPlanIdCupon(@Query("cookie") String cookie, @Query("source") String source_from_stripe_js, @Query("currency") String currency, @Query("plan_id") String plan_id, @Query("cc_code_a") String cc_code_a, @Query("cc_code_b") String cc_code_b, @Query("amount") Integer amount, @Query("three_d_secure") Boolean three_d_secure);

    @GET("user/charge_the_customer/")
    Call<ChargeUser> chargeTheCustomerPlanId(@Query("cookie") String cookie, @Query("source") String source_from_stripe_js, @Query("currency") String currency, @Query("plan_id") String plan_id, @Query("amount") Integer amount, @Query("three_d_secure") Boolean three_d_secure);

    @GET("user/subscription_auto_renovation/")
    Call<ChargeUser> subscriptionAutoRenovation(@Query("cookie") String cookie, @Query("switch") String is_enabled);

    @GET("user/make_default_source/")
    Call<ChargeUser> makeDefaultSource(@Query("cookie") String cookie, @Query("source") String source);

    /**
     * The locale argument is sent under the meta_key name.
     */
    @GET("user/get_formacion/")
    Call<Contenido> getFormacion(@Query("cookie") String cookie, @Query("meta_key") String lenguage_locale);

    @GET("user/store_push_notification_handle/")
    Call<ResultadoSuccess> storePushNotificationHandle(@Query("cookie") String cookie, @Query("provider") String provider, @Query("device_id") String device_id);

    /**
     * DELETE request carrying its arguments as query parameters, with no body.
     */
    @DELETE("user/delete_push_notification_handle/")
    Call<ResultadoSuccess> deletePushNotificationHandle(@Query("cookie") String cookie, @Query("provider") String provider, @Query("device_id") String device_id);

    @GET("user/register_new_issue/")
    Call<RegisterNewIssue> registerNewIssue(@Query("cookie") String cookie, @Query("support_channel") String support_channel, @Query("auth_id_token") String auth_id_token);

    @GET("user/close_issue/")
    Call<CloseIssue> closeIssue(@Query("cookie") String cookie, @Query("issue_id") String issue_id, @Query("client_email") String client_email);

    @GET("user/redeem_code/")
    Call<RedeemCode> redeemCode(@Query("cookie") String cookie, @Query("currency") String currency, @Query("cc_code_a") String cc_code_a);

    @GET("user/create_programmable_video_room/")
    Call<VideoToken> createProgrammableVideoRoom(@Query("cookie") String cookie, @Query("issue_id") String issue_id, @Query("client_email") String client_email);

    /**
     * Needs no cookie; controller=user is fixed in the path.
     */
    @GET("user/get_privacy_policy/?controller=user")
    Call<PrivacyPolicy> getPrivacyPolicy(@Query("app_client") String app_client);

    /**
     * rate_stars is a primitive int, so it is always sent; null strings are left out.
     */
    @GET("user/rate_an_issue/")
    Call<CloseIssue> rateAnIssue(@Query("cookie") String cookie, @Query("issue_id") String issue_id, @Query("rate_stars") int rate_stars, @Query("client_comments") String client_comments);

    @GET("user/historial_viewed_lessons/")
    Call<ViewedLessonsResponse> historialViewedLessons(@Query("cookie") String cookie, @Query("client_email") String client_email);

    /**
     * Product purchase on the charge endpoint; the cc_code_a argument is sent as token, and amount
     * and product_id are always sent.
     */
    @GET("user/charge_the_customer/")
    Call<ChargeUser> chargeTheCustomerProductId(@Query("cookie") String cookie, @Query("source") String source_from_stripe_js, @Query("token") String cc_code_a, @Query("currency") String currency, @Query("amount") int amount, @Query("product_id") int product_id);

    /**
     * Same path as registerNewIssue, but the body is read as a ServiceTicketResponse and course,
     * product and service parameters are added.
     */
    @GET("user/register_new_issue/")
    Call<ServiceTicketResponse> serviceTicket(@Query("cookie") String cookie, @Query("support_channel") String support_channel, @Query("auth_id_token") String auth_id_token, @Query("course_id") int course_id, @Query("raleted_product_id") int raleted_product_id, @Query("service_name") String service_name);

    @GET("user/rate_an_issue/")
    Call<CloseIssue> rateServiceTicket(@Query("cookie") String cookie, @Query("issue_id") String issue_id, @Query("rate_stars") int rate_stars, @Query("client_comments") String client_comments, @Query("service_name") String service_name);

    /**
     * close_issue with an added service_name; the argument order differs from closeIssue.
     */
    @GET("user/close_issue/")
    Call<CloseIssue> closeServiceTicket(@Query("cookie") String cookie, @Query("issue_id") String issue_id, @Query("service_name") String service_name, @Query("client_email") String client_email);

    /**
     * Void response type, so any returned body is discarded and callers only see the HTTP outcome.
     */
    @GET("user/mark_as_viewed/")
    Call<Void> markLessonAsViewed(@Query("cookie") String cookie, @Query("meta_key") String meta_key, @Query("meta_value") String meta_value);

}
