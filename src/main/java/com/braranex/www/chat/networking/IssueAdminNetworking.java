/*
 * Listens to the preview/issues node for a tutor's rooms, by channel (supportChannels) or by
 * client (uid), and hands every added, changed or removed room to an IssueNetworkingListener
 * through one shared ChildEventListener. Each getRooms call first detaches that listener from
 * every query it was added to, so only the latest selection stays live. Channel count listeners
 * are kept per query and removed the same way, and removeListeners ends both kinds. The static
 * methods write a room's status to the client's path and the preview together, and store a tutor's
 * push token.
 */
package com.braranex.www.chat.networking;

import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.SOSEventBus;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.model.Issue;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.braranex.www.chat.networking.listener.IssueNetworkingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tutors' side of the rooms: every room is also kept under preview/issues/&lt;issue&gt;, with
 * its channel in supportChannels and its client in uid.
 */
public class IssueAdminNetworking extends FirebaseNetworking {
    private static final String TAG = "IssueAdminNetworking";
    private static final String PREVIEW = "preview/issues";

    /** The count of unread messages of a channel's rooms. */
    public static class ChannelCountListener {
        public final ChannelMVP channel;
        /**
         * Sum of Issue.getCount over all of the channel's rooms.
         */
        public final int totalCount;

        public ChannelCountListener(ChannelMVP channel, int totalCount) {
            this.channel = channel;
            this.totalCount = totalCount;
        }
    }

    private final ChildEventListener listenerIssues;
    private final List<Query> queries = new ArrayList<>();
    /**
     * Each query is stored with its own listener, so it can be removed with exactly the pair that
     * was added.
     */
    private final Map<Query, ValueEventListener> countListeners = new HashMap<>();

    public IssueAdminNetworking(final IssueNetworkingListener listener) {
        listenerIssues = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // The listener gets the room's key, its value as an Issue and the kind of event;
                // moves are ignored because order does not matter here.
                listener.onIssueUpdate(snapshot.getKey(), snapshot.getValue(Issue.class), IssueNetworkingListener.ON_CHILD_ADDED);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                listener.onIssueUpdate(snapshot.getKey(), snapshot.getValue(Issue.class), IssueNetworkingListener.ON_CHILD_CHANGED);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                listener.onIssueUpdate(snapshot.getKey(), snapshot.getValue(Issue.class), IssueNetworkingListener.ON_CHILD_REMOVED);
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "listenerIssues.onCancelled", error.toException());
            }
        };
    }

    private static Query byChannel(ChannelMVP channel) {
        // Matches rooms whose supportChannels child equals the channel's firebaseId.
        return getDatabase().getReference(PREVIEW).orderByChild("supportChannels").equalTo(channel.firebaseId);
    }

    private void listen(Query query) {
        // The query is remembered so removeRoomListeners can detach the shared listener from it
        // later.
        queries.add(query);
        query.addChildEventListener(listenerIssues);
    }

    public void getRoomsByChannels(ChannelMVP[] channels) {
        removeRoomListeners();
        for (ChannelMVP channel : channels) {
            listen(byChannel(channel));
        }
    }

    public void getRoomsByChannel(ChannelMVP channel) {
        removeRoomListeners();
        listen(byChannel(channel));
    }

    public void getRoomsByClient(String clientEmail) {
        removeRoomListeners();
        listen(getDatabase().getReference(PREVIEW).orderByChild("uid").equalTo(StringUtil.convertPointToPercentage(clientEmail)));
    }

    /**
     * Posts a ChannelCountListener for each channel now and whenever its rooms change.
     */
    public void listenTotalCountByChannels(ChannelMVP[] channels) {
        // Old count listeners are removed first, so calling again does not add a second listener
        // to each channel.
        removeCountListeners();
        for (final ChannelMVP channel : channels) {
            Query query = byChannel(channel);
            ValueEventListener countListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    int total = 0;
                    // Each change re-sums the whole channel: three rooms with counts 2, 0 and 5
                    // post a total of 7.
                    for (DataSnapshot room : snapshot.getChildren()) {
                        Issue issue = room.getValue(Issue.class);
                        total += issue.getCount();
                    }
                    SOSEventBus.getInstance().post(new ChannelCountListener(channel, total));
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.e(TAG, "listenTotalCountByChannels", error.toException());
                }
            };
            countListeners.put(query, countListener);
            query.addValueEventListener(countListener);
        }
    }

    private void removeCountListeners() {
        for (Map.Entry<Query, ValueEventListener> count : countListeners.entrySet()) {
            count.getKey().removeEventListener(count.getValue());
        }
        countListeners.clear();
    }

    private void removeRoomListeners() {
        for (Query query : queries) {
            query.removeEventListener(listenerIssues);
        }
        queries.clear();
    }

    public void removeListeners() {
        removeRoomListeners();
        removeCountListeners();
    }

    /**
     * Opens or closes the room on both sides; a closed room is closed on the backend too.
     */
    public static void setRoomStatus(String issueId, String clientId, String supportChannel, boolean available) {
        Map<String, Object> values = new HashMap<>();
        // Both paths go in one updateChildren call, which Firebase applies together: issue "i1" of
        // client "c" sets "personal/c/issues/i1/status" and "preview/issues/i1/status".
        values.put("personal/" + clientId + "/issues/" + issueId + "/status", available);
        values.put(PREVIEW + "/" + issueId + "/status", available);
        getDatabase().getReference().updateChildren(values);
        if (!available) {
            // clientId is in '%' form and is turned back into an email for the close call.
            SOSChat.getConfig().registerCloseIssue(issueId, StringUtil.convertPercentageToPoint(clientId), supportChannel);
        }
    }

    public static void pushNotificationAdmin(String email, ChannelMVP[] adminChannels) {
        // Uses the device's current token from FirebaseInstanceId.
        pushNotificationAdmin(email, FirebaseInstanceId.getInstance().getToken(), adminChannels);
    }

    /**
     * Keeps the tutor's push token, and under each of the tutor's channels.
     */
    public static void pushNotificationAdmin(String email, String token, ChannelMVP[] adminChannels) {
        // The token is first stored as it would be for a client, then under each of the tutor's
        // channels.
        IssueNetworking.pushNotificationClient(email, token);
        String key = StringUtil.convertPointToPercentage(email);
        Map<String, Object> values = new HashMap<>();
        for (ChannelMVP channel : adminChannels) {
            // For example "channels/<firebaseId>/tokenNotification/a%b@x%com", one entry per
            // channel, all written in a single update.
            values.put("channels/" + channel.firebaseId + "/tokenNotification/" + key, token);
        }
        getDatabase().getReference().updateChildren(values);
    }
}
