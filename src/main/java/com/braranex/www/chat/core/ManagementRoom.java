package com.braranex.www.chat.core;

import android.support.annotation.Nullable;

import com.google.firebase.database.ServerValue;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.model.Issue;
import com.braranex.www.chat.networking.IssueNetworking;

import java.util.Map;

public class ManagementRoom {

    private static final String TAG_CLAZZ = "com.braranex.www.chat.core.ManagementRoom";

    private static ManagementRoom instance = new ManagementRoom();

    private ManagementRoom() {
    }

    public static ManagementRoom getInstance() {
        return instance;
    }

    public void openExisting(String issueId, String emailUser, String idUser,
                                    String channel, long date,
                                    String title, String description, String url,
                                    String url_voice, int type,
                                    @Nullable Integer lesson, @Nullable Integer channel_id,
                             IssueNetworking.IIssueOpenRoom iIssueRoom) {
        final Map<String, String> profileData = SOSChat.getConfig().getProfileData();
        Issue issue = new Issue(type, channel, idUser, 0, null, ServerValue.TIMESTAMP, ServerValue.TIMESTAMP, true, emailUser, idUser, date, title, description, url, url_voice, lesson, channel_id, profileData);
        IssueNetworking.openRoom(issueId, idUser, issue, iIssueRoom);
    }
}
