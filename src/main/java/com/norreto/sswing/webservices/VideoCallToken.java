/*
 * Fetches video call tokens off the main thread: doInBackground asks WebServices to create a
 * programmable video room with the stored auth cookie, issue key and client email, and returns the
 * body or null. onPostExecute then passes the tutor and client tokens to the listener. The
 * listener is only called when both tokens are present; any failure ends silently apart from a log
 * line for exceptions.
 */
package com.norreto.sswing.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sos.core.webservices.VideoToken;
import com.norreto.sos.core.webservices.WebServices;
import com.braranex.www.chat.SOSChat;

import retrofit2.Response;

public class VideoCallToken extends AsyncTask<Void, Void, VideoToken> {
    private static final String TAG = "VideoCallToken";

    Context context;
    String keyIssue, clientEmail;
    SOSChat.VideocallTokenListener videocallTokenListener;

    public VideoCallToken(Context context, String keyIssue, String clientEmail, SOSChat.VideocallTokenListener videocallTokenListener) {
        this.context = context;
        this.keyIssue = keyIssue;
        this.clientEmail = clientEmail;
        this.videocallTokenListener = videocallTokenListener;
    }

    @Override
    protected VideoToken doInBackground(Void... voids) {
        try {
            Response<VideoToken> response = WebServices.createProgrammableVideoRoom(DB.getAuthCookie(context), keyIssue, clientEmail);

            // A non-success response falls through to null without logging.
            if (response.isSuccess()) {
                return response.body();
            }
        } catch (Exception e) {
            Log.e(TAG, "getVideocallToken", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(VideoToken videoToken) {
        super.onPostExecute(videoToken);

        if (videoToken != null) {
            if (!CoreUtils.empty(videoToken.client_access_token) && !CoreUtils.empty(videoToken.tutor_access_token)) {
                // Tutor token is passed first, client token second.
                videocallTokenListener.onToken(videoToken.tutor_access_token, videoToken.client_access_token);
            }
        }
    }
}
