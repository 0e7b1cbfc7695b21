/*
 * Reopens an existing support issue by assembling an Issue record and passing it, with the
 * caller's callback, to IssueNetworking.openRoom. The single instance is created eagerly when the
 * class loads.
 */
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

    public void openExisting(String issueId, String username, String userEmail,
                                    String issueName, long userId,
                                    String roomId, String supportChannel, String channel,
                                    String subChannel, int userIndex,
                                    @Nullable Integer tutorialCounter, @Nullable Integer atcCounter,
                             IssueNetworking.IIssueOpenRoom iIssueRoom) {
        // Profile data comes from the host config at call time, so SOSChat.init must have run.
        // ServerValue.TIMESTAMP is a placeholder that Firebase replaces with its server time when
        // the record is written.
        final Map<String, String> profileData = SOSChat.getConfig().getProfileData();
        Issue issue = new Issue(userIndex, issueName, userEmail, 0, null, ServerValue.TIMESTAMP, ServerValue.TIMESTAMP, true, username, userEmail, userId, roomId, supportChannel, channel, subChannel, tutorialCounter, atcCounter, profileData);
        IssueNetworking.openRoom(issueId, userEmail, issue, iIssueRoom);
    }
}
