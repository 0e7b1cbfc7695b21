/*
 * Configuration for the chat module that answers its questions from the app's local database and
 * preferences: user email, avatar and role, channel lists, lesson titles and thumbnails, profile
 * rows, and whether a new issue may be opened. Chat keys are slash-separated paths; getPhoto,
 * isLeccion and goLeccion split them and use the third segment for a channel or the fourth for a
 * lesson. Work that reaches the backend, such as closing or rating issues, recommending the app
 * and fetching video-call tokens, is handed to the intent service or to async tasks. Methods that
 * open their own DB instance close it when they finish.
 */
package com.norreto.sswing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.task.SOSTask;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.Categoria;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sos.core.model.Product;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.model.WizardStepsPlans;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.activity.DialogActivity;
import com.norreto.sswing.activity.DossierSuscripcionActivity;
import com.norreto.sswing.activity.LeccionActivity;
import com.norreto.sswing.activity.TarjetaActivity;
import com.norreto.sswing.fragment.RecommendLessonDialog;
import com.norreto.sswing.service.SwingIntentService;
import com.norreto.sswing.task.RegisterNewIssueTask;
import com.norreto.sswing.utils.Utils;
import com.norreto.sswing.webservices.VideoCallToken;
import com.google.firebase.auth.FirebaseUser;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.SOSChatConfig;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.sos.escolar.R;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonSOSChatConfig implements SOSChatConfig {
    private static final String TAG = "CommonSOSChatConfig";

    /**
     * Keys that getProfileData writes into the profile map and getTitledProfileData reads back.
     */
    private static final String PROFILE_DATA_ES_PREMIUM = "es_premium";
    private static final String PROFILE_DATA_FECHA_REGISTRO = "fecha_registro";
    private static final String PROFILE_DATA_CONSULTAS_RESTANTES = "consultas_restantes";

    protected Context context;

    public CommonSOSChatConfig(Context context) {
        this.context = context;
    }

    @Override
    public String getCacheDirectory() {
        // Falls back from external cache to internal cache to the system download cache directory.
        File cacheDir = context.getExternalCacheDir();

        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        if (cacheDir == null) {
            cacheDir = Environment.getDownloadCacheDirectory();
        }

        return cacheDir.getAbsolutePath();
    }

    @Override
    public String getUserEmail() {
        AuthCookie cookie = DB.getAuthCookie(context);
        // Returns null when there is no stored cookie or the cookie has no user.
        return cookie == null ? null: cookie.user == null ? null : cookie.user.email;
    }

    @Override
    public String getUserAvatar() {
        AuthCookie cookie = DB.getAuthCookie(context);
        return cookie == null ? null: cookie.user == null ? null : cookie.user.getAvatar();
    }

    @Override
    public boolean isAdmin() {
        AuthCookie cookie = DB.getAuthCookie(context);
        // For the chat, admin means the logged-in user is a tutor; it is false when no cookie or
        // user is stored.
        return cookie == null ? false: cookie.user == null ? false : cookie.user.isTutor();
    }

    @Override
    public ChannelMVP[] getClientChannels() {
        User user = DB.getUser(context);
        return Utils.toChatChannels(user == null ? null : user.clientChannels);
    }

    @Override
    public ChannelMVP[] getAdminChannels() {
        User user = DB.getUser(context);
        return Utils.toChatChannels(user == null ? null : user.adminChannels);
    }

    // The key starts with the lesson id, followed by "-"
    protected Leccion getLesson(String key){
        // Key "42-abc" gives lesson id 42. A non-numeric prefix or a missing lesson makes the
        // callers throw; getLessonTitle and getLessonPhoto catch this and return null.
        int idLeccion = Integer.parseInt(key.split("-")[0]);

        DB db = DB.newInstance(context);
        Leccion leccion = db.leccion.getLeccion(idLeccion);
        db.close();

        return leccion;
    }

    @Override
    public String getLessonTitle(String key){
        try{
            return getLesson(key).nombre_leccion;
        } catch (Exception e){
            Log.e(TAG, "getLessonPhoto", e);
        }
        return null;
    }
    @Override
    public String getLessonPhoto(String key){
        try {
            return getLesson(key).getMiniatura();
        } catch (Exception e) {
            Log.e(TAG, "getLessonPhoto", e);
        }
        return null;
    }

    /**
     * Client channels are searched before admin channels, ids are compared ignoring case, and the
     * first match wins.
     */
    public String getChannelPhoto(final String key) {
        for(ChannelMVP channel:getClientChannels()) {
            if(channel.firebaseId.equalsIgnoreCase(key)) {
                return channel.imageUrl;
            }
        }
        for(ChannelMVP channel:getAdminChannels()) {
            if(channel.firebaseId.equalsIgnoreCase(key)) {
                return channel.imageUrl;
            }
        }

        return null;
    }

    @Override
    public String getPhoto(String key) {
        String photo = null;

        if(!CoreUtils.empty(key)) {
            // A leading slash makes parts[0] empty: "/channel/abc" splits into ["", "channel",
            // "abc"] and gives abc's channel image, while "/x/y/42-foo" uses "42-foo" for lesson
            // 42's thumbnail.
            String parts[] = key.split("/");
            if(parts.length > 2 && "channel".equalsIgnoreCase(parts[1])) {
                photo = getChannelPhoto(parts[2]);
            } else if(parts.length > 3) {
                photo = getLessonPhoto(parts[3]);
            }
        }
        return photo;
    }

    @Override
    public boolean isLeccion(String query){
        if (!CoreUtils.empty(query)) {
            try {
                String parts[] = query.split("/");
                if (parts.length > 3) {
                    // "a/b/c/5" gives true and "a/b/c/-1" gives false; a non-numeric fourth
                    // segment is caught below and gives false.
                    return Integer.parseInt(parts[3]) < 0 ? false : true ;
                }
            } catch (Exception e) {
                Log.e(TAG, "isLeccion", e);
            }
        }
        return false;
    }

    @Override
    public void goLeccion(Context context, String query) {
        if (!CoreUtils.empty(query)) {
            String parts[] = query.split("/");
            if (parts.length > 3) {
                // Unlike getLesson, goLesson parses the whole segment as an integer, so a "42-foo"
                // segment throws here.
                goLesson(context, parts[3]);
            }
        }
    }

    @Override
    public void goLesson(Context context, String lessonId) {
        int idLeccion = Integer.parseInt(lessonId);

        DB db = DB.newInstance(context);

        Leccion leccion = db.leccion.getLeccion(idLeccion);
        // An unknown lesson id closes the DB and returns without navigating.
        if (leccion == null) {
            db.close();
            return;
        }
        // The course and category are loaded so the lesson screen receives all three objects.
        Curso curso = db.curso.getCurso(leccion.id_curso);
        Categoria categoria = db.categoria.getCategoria(curso.id_categoria);

        db.close();

        LeccionActivity.start(context, categoria, curso, leccion);
    }

    @Override
    public void recommendLesson(FragmentManager fragmentManager, String lessonId, SOSChat.RecommendLessonListener recommendLessonListener){
        RecommendLessonDialog dialog = RecommendLessonDialog.newInstance(lessonId);

        // The listener is set directly on the dialog after newInstance.
        dialog.recommendLessonListener = recommendLessonListener;

        dialog.show(fragmentManager, "dialog");
    }

    @Override
    public void recommendApp(String deviceId){
        SwingIntentService.startRecommendApp(context, deviceId);
    }


    @Override
    public String getProposeDates(Activity activity, int idIssue) {
        return null;
    }

    @Override
    public FirebaseValidation getFirebaseValidation() {
        // This compares two fixed strings, which are never equal, so the second database address
        // is the one passed on.
        String db = "production".equalsIgnoreCase("development") ?
                "https://YOUR_DEV_DATABASE.firebaseio.com":"https://YOUR_PROD_DATABASE.firebaseio.com";
        return new FirebaseValidation(db,
                "YOUR_FIREBASE_PROJECT_ID",
                "YOUR_STORAGE_BUCKET");
    }

    @Override
    public int getIssuesPack() {
        User user = DB.getUser(context);
        // Returns -1 when no user is stored; getProfileData turns that into a null value.
        return user == null ? -1 : user.getIssuesPackCount();
    }
    @Override
    public boolean canOpenIssue(Activity activity) {
        // The check runs in order: trial credits, then a premium check (non-premium users are sent
        // to the subscription screen), then premium credits, then extra credits. A purchase dialog
        // is offered only when all of these fail.
        boolean canOpenIssue = false;

        DB db = DB.newInstance(context);
        try {
            User user = db.user.getUser();

            User.IssuePack issuePack = user.issuesPack.get("trial");
            if(issuePack != null && issuePack.counter > 0) {
                canOpenIssue = true;
            } else {
                if (!user.isPremium()) {
                    activity.startActivity(new Intent(activity, DossierSuscripcionActivity.class));
                } else {
                    issuePack = user.issuesPack.get("premium");
                    if(issuePack != null && issuePack.counter > 0) {
                        canOpenIssue = true;
                    } else {
                        issuePack = user.issuesPack.get("extra");
                        if(issuePack != null && issuePack.counter > 0) {
                            canOpenIssue = true;
                        } else {
                            Preferencias pref = new Preferencias(context);
                            WizardStepsPlans wizardStepsPlans = pref.getGson("wizard_steps_plans", WizardStepsPlans.class);
                            // Only the first product of the stored plan list is offered; an empty
                            // list leads to the error toast below.
                            Product product = (wizardStepsPlans.product_list.size() > 0) ? wizardStepsPlans.product_list.get(0):null;
                            if(product != null) {
                                Intent intent = TarjetaActivity.getIntent(activity,  product);
                                DialogActivity.start(activity,
                                        "Adquirir " + product.name,
                                        product.description,
                                        "Comprar",
                                        "Cancelar",
                                        intent);
                            } else {
                                Crashlytics.logException(new RuntimeException("No se pudo encontrar el producto relacionado"));
                                Toast.makeText(context, "No se pudo encontrar el producto relacionado", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            Crashlytics.logException(e);
            Log.e(TAG, "canOpenIssue", e);
            Toast.makeText(context, R.string.error_aplicacion, Toast.LENGTH_SHORT).show();
        } finally {
            db.close();
        }

        return canOpenIssue;
    }

    @Override
    public boolean hasVideocall() {
        return true;
    }

    @Override
    public String getEnvironment() {
        return "production";
    }

    @Override
    public boolean showUsernameToAdmin(String to) {
        return false;
    }

    @Override
    public boolean issuesPackPayment() {
        return true;
    }


    @Override
    public Map<String, String> getProfileData() {
        // The entries are written into the user's own profile map, so that map carries them after
        // the call; the registration date is set to a fixed string.
        User user = DB.getAuthCookie(context).user;
        final Map<String, String> datos_perfil = user.datos_perfil;

        datos_perfil.put(PROFILE_DATA_FECHA_REGISTRO, " ??? ");
        datos_perfil.put(PROFILE_DATA_ES_PREMIUM, Boolean.toString(user.isPremium()));
        int issuesPack = getIssuesPack();
        // A negative count (no user) is stored as a null value rather than "-1".
        datos_perfil.put(PROFILE_DATA_CONSULTAS_RESTANTES, issuesPack < 0 ? null:Integer.toString(issuesPack));

        return user.datos_perfil;
    }

    @Override
    public List<Map.Entry<String, String>> getTitledProfileData(Map<String, String> datos_perfil) {
        // Rows come out in this order: full name, sex and age, country, province (only when a
        // country is set), premium yes or no, and remaining consultations.
        List<Map.Entry<String, String>> data = new ArrayList<>(datos_perfil.size());
        data.add(new AbstractMap.SimpleEntry<>(
                CoreUtils.safeString(datos_perfil.get("nombre")) + " " +
                        CoreUtils.safeString(datos_perfil.get("apellidos")), " "));
        String edad = datos_perfil.get("edad");

        // sexo "M" with edad "30" gives "M 30 años"; a missing value is concatenated as "null".
        data.add(new AbstractMap.SimpleEntry<>(
                "",
                datos_perfil.get("sexo") + " " + edad + " años"));

        DB db = DB.newInstance(context);

        String pais = datos_perfil.get("pais");
        if(!CoreUtils.empty(pais)) {
            String countryName = CoreUtils.getCountryName(pais);
            data.add(new AbstractMap.SimpleEntry<>(
                    context.getString(R.string.perfil_pais),
                    countryName));
            String provincia = datos_perfil.get("provincia");
            if(!CoreUtils.empty(provincia)) {
                // The province name is looked up by country code plus province code.
                String provinceName = db.provincia.getProvincia(pais, provincia);
                data.add(new AbstractMap.SimpleEntry<>(
                        context.getString(R.string.perfil_provincia),
                        provinceName));
            }
        }
        db.close();

        data.add(new AbstractMap.SimpleEntry<>(
                context.getString(R.string.premium),
                context.getString(CoreUtils.isTrue(datos_perfil.get(PROFILE_DATA_ES_PREMIUM)) ? R.string.si : R.string.no)));
        data.add(new AbstractMap.SimpleEntry<>(
                context.getString(R.string.consultas_restantes),
                datos_perfil.get(PROFILE_DATA_CONSULTAS_RESTANTES)));

        return data;
    }

    @Override
    public SOSTask<String, Void, Resultado<String>> createNewIssue(Context context, ChannelMVP channel, FirebaseUser firebaseUser) {
        // Returns null, after reporting the problem, when no user is stored.
        RegisterNewIssueTask registerNewIssueTask = null;

        User user = DB.getUser(context);
        if(user != null) {
            registerNewIssueTask = new RegisterNewIssueTask(context,
                    user,
                    channel,
                    firebaseUser);
        } else {
            Crashlytics.logException(new RuntimeException("user is null"));
        }

        return registerNewIssueTask;
    }

    @Override
    public void registerCloseIssue(String idIssue, String clientEmail, String supportChannel) {
        SwingIntentService.startCloseIssue(context, idIssue, clientEmail, supportChannel);
    }

    @Override
    public void rateAnIssue(String idIssue, int rate, String comments, String channel) {
        SwingIntentService.startRateAnIssue(context, idIssue, rate, comments, channel);
    }

    @Override
    public Bitmap.CompressFormat getCompressFormat() {
        // The stored value is upper-cased, so "jpg" becomes "JPG" and is then mapped to the enum
        // name "JPEG".
        String imageChatCompressFormat = new Preferencias(context).getString("image_chat_compress_format").toUpperCase();
        if("JPG".equals(imageChatCompressFormat)) {
            imageChatCompressFormat = Bitmap.CompressFormat.JPEG.name();
        }

        // The default is set first and replaced only if the stored name is a valid enum constant;
        // an unknown name such as "GIF" throws, is logged, and keeps the default.
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.valueOf(Constantes.DEFAULT_IMAGE_CHAT_COMPRESS_FORMAT);

        try {
            compressFormat = Bitmap.CompressFormat.valueOf(imageChatCompressFormat);
        } catch(Exception e) {
            Log.e(TAG, "getCompressFormat", e);
        }

        return compressFormat;
    }

    @Override
    public int getCompressQuality() {
        // 75 is the same fallback quality that CommonSOSConfig stores.
        return new Preferencias(context).getInt("image_chat_compress_quality", 75);
    }

    @Override
    public void getVideocallToken(String issueId, String clientEmail, SOSChat.VideocallTokenListener tokenListener) {
        VideoCallToken videoCallToken = new VideoCallToken(context,
                issueId,
                clientEmail, tokenListener);
        // The token is requested asynchronously, and the result is delivered to tokenListener.
        videoCallToken.execute();
    }

    @Override
    public int getAppResourceIcon() {
        return R.drawable.ic_admin_chat;
    }

    @Override
    public int getBackgroundResource() {
        return R.drawable.logo_sos_circle_name_background;
    }
}
