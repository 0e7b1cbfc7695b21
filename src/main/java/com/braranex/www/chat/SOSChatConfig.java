/*
 * Declares everything the chat library needs from the host app: channels, image compression
 * settings, user identity and profile data, admin checks, lesson lookups and navigation, issue
 * lifecycle hooks and Firebase project details. Implementations are passed to SOSChat.init and
 * reached through SOSChat.getConfig. Some methods deliver results asynchronously:
 * getVideocallToken and recommendLesson report back through the listener interfaces nested in
 * SOSChat, and createNewIssue returns a task rather than a result.
 */
package com.braranex.www.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;

import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.task.SOSTask;
import com.google.firebase.auth.FirebaseUser;
import com.braranex.www.chat.mvp.model.ChannelMVP;

import java.util.List;
import java.util.Map;

public interface SOSChatConfig {
    public ChannelMVP[] getAdminChannels();

    public Bitmap.CompressFormat getCompressFormat();

    public int getCompressQuality();

    public String getEnvironment();

    public int getIssuesPack();

    public boolean issuesPackPayment();

    public boolean isLeccion(String lessonId);

    /**
     * FileUtil reads this path each time it names a new cache file and creates the directory if it
     * is missing, so the directory need not exist yet.
     */
    public String getCacheDirectory();

    public int getAppResourceIcon();

    public boolean hasVideocall();

    public String getUserAvatar();

    public String getUserEmail();

    public boolean showUsernameToAdmin(String email);

    public int getBackgroundResource();

    public boolean isAdmin();

    public boolean canOpenIssue(Activity activity);

    public void registerCloseIssue(String idIssue, String clientEmail, String supportChannel);

    public void rateAnIssue(String idIssue, int rate, String comments, String channel);

    public void recommendApp(String email);

    public String getProposeDates(Activity activity, int range);

    public Map<String, String> getProfileData();

    public String getLessonTitle(String leccion_id);

    public String getLessonPhoto(String leccion_id);

    public List<Map.Entry<String, String>> getTitledProfileData(Map<String, String> stringStringMap);

    public void getVideocallToken(String issueId, String clientEmail, SOSChat.VideocallTokenListener videocallTokenListener);

    public void goLesson(Context context, String id);

    public void goLeccion(Context context, String id);

    public void recommendLesson(FragmentManager fragmentManager, String nombreLeccion, SOSChat.RecommendLessonListener recommendLessonListener);

    public SOSTask<String, Void, Resultado<String>> createNewIssue(Context context, ChannelMVP chMVP, FirebaseUser authentication);

    public String getPhoto(String roomId);

    public FirebaseValidation getFirebaseValidation();

    /**
     * Immutable triple of Firebase database URL, project id and storage bucket; the fields are
     * final and set only by the constructor.
     */
    class FirebaseValidation {
        public final String databaseUrl;
        public final String projectId;
        public final String storageBucket;


        public FirebaseValidation(String databaseUrl, String projectId, String storageBucket) {
            this.databaseUrl = databaseUrl;
            this.projectId = projectId;
            this.storageBucket = storageBucket;
        }
    }

    public ChannelMVP[] getClientChannels();

}
