/*
 * Reads and writes support-chat issues in a Firebase Realtime Database, where each issue lives
 * under personal/<user>/issues/<id>. The issue writes also copy their values under
 * preview/issues/<id>. Each of those writes is one updateChildren call with both paths in the map,
 * so the two copies change together or not at all. An instance holds one child listener: getRooms
 * attaches it to a user's issues, and every added, changed or removed issue goes to the
 * IssueNetworkingListener given to the constructor until removeListeners detaches it. The static
 * methods do one-shot reads, counts and avatar or notification-token writes, and answer through
 * small callback interfaces.
 */
package com.braranex.www.chat.networking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sos.core.utils.GenericListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.model.Issue;
import com.braranex.www.chat.networking.listener.ITotalCount;
import com.braranex.www.chat.networking.listener.IssueNetworkingListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances are used only for the live issue list; every other operation is static and keeps no
 * state between calls.
 */
public class IssueNetworking extends FirebaseNetworking {

    private static final String TAG = "IssueNetworking";
    /**
     * Query from the most recent getRooms call; it stays null until getRooms runs, which
     * removeListeners relies on.
     */
    private Query queryIssues;
    /**
     * Built once in the constructor and reused by every getRooms call, so one
     * IssueNetworkingListener receives the events of whichever query it is attached to.
     */
    private ChildEventListener listenerIssues;

    /**
     * Result of getIssuesCount: totalCount counts all of the user's issues, and atcCount counts
     * those whose channel equals "atc", ignoring case.
     */
    public static class IssuesCountResult {
        public final int totalCount;
        public final int atcCount;

        public IssuesCountResult(int totalCount, int atcCount) {
            this.totalCount = totalCount;
            this.atcCount = atcCount;
        }
    }

    /**
     * Callback that receives only whether a room exists.
     */
    public interface IIssueExistsRoom {
        void exists(boolean exists);
    }

    /**
     * Both lookups pass (null, null) when the read is cancelled; getRoomByRoomId also passes
     * (null, null) when nothing matches.
     */
    public interface IIssueGetRoom {
        void result(String key, Issue issue);
    }

    /**
     * openRoom calls exactly one of these methods once the write settles.
     */
    public interface IIssueOpenRoom {
        void success(String key, Issue issue);
        void error();
    }

    /**
     * Only builds the listener; nothing is attached to the database until getRooms is called.
     */
    public IssueNetworking(final IssueNetworkingListener issueNetworkingListener) {

        listenerIssues = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                MessageNetworking.logDataSnapshot(TAG, "listenerIssues.onChildAdded", dataSnapshot);

                Issue issue = dataSnapshot.getValue(Issue.class);
                // The Issue is deserialized from the snapshot and passed with its key, so the
                // receiver can find its own copy by key and use the event constant to choose
                // between insert, update and delete.
                issueNetworkingListener.onIssueUpdate(dataSnapshot.getKey(), issue, IssueNetworkingListener.ON_CHILD_ADDED);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                MessageNetworking.logDataSnapshot(TAG, "listenerIssues.onChildChanged", dataSnapshot);

                Issue issue = dataSnapshot.getValue(Issue.class);
                issueNetworkingListener.onIssueUpdate(dataSnapshot.getKey(), issue, IssueNetworkingListener.ON_CHILD_CHANGED);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                MessageNetworking.logDataSnapshot(TAG, "listenerIssues.onChildRemoved", dataSnapshot);

                Issue issue = dataSnapshot.getValue(Issue.class);
                issueNetworkingListener.onIssueUpdate(dataSnapshot.getKey(), issue, IssueNetworkingListener.ON_CHILD_REMOVED);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                MessageNetworking.logDataSnapshot(TAG, "listenerIssues.onChildMoved", dataSnapshot);
                // Reordering caused by a changed lastUpdateTimestamp is only logged and never
                // forwarded; the matching onChildChanged still delivers the new data.
                Log.d("Test Firebase", "onChildMoved");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Firebase does not call this listener again after a cancel, and the
                // IssueNetworkingListener is not told about it.
                Log.d("Test Firebase", "onCancelled");
            }
        };
    }

    /**
     * user goes into the path as given, with no StringUtil.convertPointToPercentage, unlike
     * listenTotalCount and getIssuesCount.
     */
    public void getRooms(String user) {
        StringBuffer key = new StringBuffer("personal/").append(user).append("/issues");
        // Ordering by lastUpdateTimestamp makes onChildAdded report existing issues in ascending
        // timestamp order on the first sync.
        queryIssues = getDatabase().getReference(key.toString()).orderByChild("lastUpdateTimestamp");
        queryIssues.addChildEventListener(listenerIssues);
    }

    public static void openRoom(String roomId, String userId,
                                final Issue messageAdd, final IIssueOpenRoom issueOpenRoom) {

        // The labels key, uid and issue are matched by position to roomId, userId and messageAdd.
        CoreUtils.checkNonEmpty(new String[]{"key", "uid", "issue"}, roomId, userId, messageAdd);

        DatabaseReference database = getDatabase().getReference();

        final String personalPath = "personal/".concat(userId).concat("/issues/");
        final String publicPath = "preview/issues/";

        Map<String, Object> map = new HashMap<>();
        // The same Issue object is written to the user's personal copy and to the public preview
        // copy under one roomId.
        map.put(personalPath.concat(roomId), messageAdd);
        map.put(publicPath.concat(roomId), messageAdd);

        // A multi-path updateChildren is applied atomically, so either both copies are written or
        // neither is.
        database.updateChildren(map, new DatabaseReference.CompletionListener() {
            // Guard against a second onComplete; after the first one, later calls return before
            // touching issueOpenRoom.
            private boolean completed = false;
            @Override
            public void onComplete(@Nullable DatabaseError error,
                                   @NonNull DatabaseReference reference) {

                if (completed) {
                    return;
                }

                if (error != null) {
                    Exception ex = error.toException();
                    Log.e(TAG, "openRoom", ex);
                    Crashlytics.logException(ex);
                    issueOpenRoom.error();
                } else {
                    // On success the caller receives the roomId and Issue it passed in, not data
                    // read back from the database.
                    issueOpenRoom.success(roomId, messageAdd);
                }
                completed = true;
            }
        });
    }

    /**
     * Writes rateStars and rateComments into both issue copies in one atomic update, leaving the
     * other issue fields untouched.
     */
    public static void setRoomRating(final String keyIssue, String userId,
                                     final int rateStars, final String rateComments, final String channel) {
        final String personalPathStars = "personal/".concat(userId)
                                        .concat("/issues/").concat(keyIssue).concat("/rateStars");
        final String personalPathComments = "personal/".concat(userId)
                .concat("/issues/").concat(keyIssue).concat("/rateComments");
        final String publicPathStars = "preview/issues/"
                                          .concat(keyIssue).concat("/rateStars");
        final String publicPathComments = "preview/issues/"
                .concat(keyIssue).concat("/rateComments");
        DatabaseReference database = getDatabase().getReference();

        Map<String, Object> map = new HashMap<>();
        map.put(personalPathStars, rateStars);
        map.put(personalPathComments, rateComments);
        map.put(publicPathStars, rateStars);
        map.put(publicPathComments, rateComments);

        database.updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error,
                                   @NonNull DatabaseReference reference) {

                // SOSChat's config hears about the rating only after the write succeeds; a failed
                // write is not reported to anyone.
                if (error == null) {
                    Log.e("closeRoom", reference.toString());
                    SOSChat.getConfig().rateAnIssue(keyIssue, rateStars, rateComments, channel);
                }

            }
        });
    }

    /**
     * Looks up an issue by its roomId field rather than its key, with one query that filters the
     * user's issues on that field.
     */
    public static void getRoomByRoomId(String userId, String roomId, final IIssueGetRoom getRoom) {
        String path = "personal/" + userId + "/issues";
        getDatabase()
                .getReference(path)
                .orderByChild("roomId")
                .equalTo(roomId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.e("getRoom", dataSnapshot.toString());

                        if (dataSnapshot.getChildrenCount() > 0) {
                            // When several issues share the roomId, only the first child the query
                            // returns is delivered.
                            DataSnapshot child = dataSnapshot.getChildren().iterator().next();
                            String key = child.getKey();
                            Issue issue = child.getValue(Issue.class);
                            getRoom.result(key, issue);
                        }
                        else{
                            // No match gives (null, null), the same answer as a cancelled read, so
                            // a caller cannot tell the two apart.
                            getRoom.result(null, null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("getRoom", databaseError.toString());
                        getRoom.result(null, null);
                    }
                });
    }

    /**
     * Despite the parameter name, roomId is used here as the child key under the user's issues.
     */
    public static void getRoomByIssueId(String userId, String roomId, final IIssueGetRoom getRoom) {
        String path = "personal/".concat(userId) + "/issues";
        getDatabase()
                .getReference(path)
                .child(roomId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.e("getRoomByIssueId", dataSnapshot.toString());
                        Issue issue = dataSnapshot.getValue(Issue.class);
                        // For a missing issue the snapshot still carries the requested key, so the
                        // callback gets (roomId, null) rather than (null, null).
                        getRoom.result(dataSnapshot.getKey(), issue);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("getRoomByIssueId", databaseError.toString());
                        getRoom.result(null, null);
                    }
                });
    }

    /**
     * Stores the propose-date options in both issue copies in one update; a failure is only
     * logged.
     */
    public static void setProposeDateOptions(final String roomId, String userId,
                                 final Issue.ProposeDateOptions proposeDateOptions) {

        final String personalPath = "personal/".concat(userId)
                .concat("/issues/").concat(roomId).concat("/proposeDateOptions");
        final String publicPath = "preview/issues/"
                .concat(roomId).concat("/proposeDateOptions");
        DatabaseReference database = getDatabase().getReference();

        Map<String, Object> map = new HashMap<>();
        map.put(personalPath, proposeDateOptions);
        map.put(publicPath, proposeDateOptions);

        database.updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error,
                                   @NonNull DatabaseReference reference) {

                if (error != null) {
                    Exception ex = error.toException();
                    Log.e(TAG, "setProposeDateOptions", ex);
                }
            }
        });
    }

    /**
     * Updates only videoCallState in both copies; any stored videoCallClientToken stays as it was.
     */
    public static void setVideoCallState(final String roomId, String userId,
                                         final String videoCallState) {

        final String personalPath = "personal/".concat(userId)
                .concat("/issues/").concat(roomId).concat("/videoCallState");
        final String publicPath = "preview/issues/"
                .concat(roomId).concat("/videoCallState");
        DatabaseReference database = getDatabase().getReference();

        Map<String, Object> map = new HashMap<>();
        map.put(personalPath, videoCallState);
        map.put(publicPath, videoCallState);

        database.updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error,
                                   @NonNull DatabaseReference reference) {

                if (error != null) {
                    Exception ex = error.toException();
                    Log.e(TAG, "setProposeDateOptions", ex);
                }
            }
        });
    }

    /**
     * Writes the state and the client token together into both copies, four paths in one atomic
     * update.
     */
    public static void setVideoCallState(final String roomId, String userId,
                                         final String videoCallState, String clientToken) {

        final String personalPath = "personal/".concat(userId)
                .concat("/issues/").concat(roomId).concat("/videoCallState");
        final String personalClientPath = "personal/".concat(userId)
                .concat("/issues/").concat(roomId).concat("/videoCallClientToken");
        final String publicPath = "preview/issues/"
                .concat(roomId).concat("/videoCallState");
        final String publicClientPath = "preview/issues/"
                .concat(roomId).concat("/videoCallClientToken");
        DatabaseReference database = getDatabase().getReference();

        Map<String, Object> map = new HashMap<>();
        map.put(personalPath, videoCallState);
        map.put(personalClientPath, clientToken);
        map.put(publicPath, videoCallState);
        map.put(publicClientPath, clientToken);

        database.updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error,
                                   @NonNull DatabaseReference reference) {

                if (error != null) {
                    Exception ex = error.toException();
                    Log.e(TAG, "setProposeDateOptions", ex);
                }
            }
        });
    }

    /**
     * Detaches only from the query of the most recent getRooms call.
     */
    public void removeListeners() {
        if (queryIssues != null)
            queryIssues.removeEventListener(listenerIssues);
    }

    public static void pushNotificationClient(String email) {

        // getToken returns null while no token has been issued yet, and setValue(null) then
        // deletes the stored value.
        final String regToken = FirebaseInstanceId.getInstance().getToken();

        pushNotificationClient(email, regToken);

    }

    public static void pushNotificationClient(String email, String regToken) {

        // The email is passed through StringUtil.convertPointToPercentage before it becomes part
        // of the path.
        StringBuffer key = new StringBuffer("personal/")
                .append(StringUtil.convertPointToPercentage(email))
                .append("/tokenNotification");

        getDatabase().getReference(key.toString()).setValue(regToken);
    }

    /**
     * The avatar string overwrites personal/<encoded user>/avatar.
     */
    public static void setAvatar(String user, String data){

        String path = "personal/"
                .concat (StringUtil.convertPointToPercentage(user))
                .concat ("/avatar");

        getDatabase().getReference(path).setValue(data);

    }

    public interface UserAvatarCallback{
        public void userAvatar(String user, String avatar);
    }

    /**
     * Reads personal/<user>/avatar with user used as given, while setAvatar passes the user
     * through StringUtil.convertPointToPercentage before writing.
     */
    public static void getUserAvatar(String user, final UserAvatarCallback userAvatarCallback){
        final String uid = user;
        StringBuffer key = new StringBuffer("personal/")
                .append(uid);

        getDatabase().getReference(key.toString()).child("avatar")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        String avatar = snapshot.getValue(String.class);
                        // A missing avatar yields null from getValue, so the callback receives the
                        // same null it gets on a cancelled read.
                        userAvatarCallback.userAvatar(uid, avatar);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, "", databaseError.toException());
                        userAvatarCallback.userAvatar(uid, null);
                    }
                });
    }

    /**
     * Keeps a live listener on the user's issues and reports the sum of their count fields on
     * every change.
     */
    public static void listenTotalCount(String email, final ITotalCount iTotalCount){

        String encodedEmail = StringUtil.convertPointToPercentage(email);

        final Query query = getDatabase().getReference()
                .child("personal/" + encodedEmail + "/issues")
                .orderByChild("count");

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MessageNetworking.logDataSnapshot(TAG, "getTotalCount.onDataChange", dataSnapshot);

                // Example: issues with counts 2, 0 and 3 report 5.
                int total = 0;
                for (DataSnapshot childData : dataSnapshot.getChildren()) {
                    // The try sits inside the loop, so a child that cannot be read as an Issue, or
                    // comes back null, is skipped and the other counts are still summed.
                    try {
                        Issue issue = childData.getValue(Issue.class);
                        total += issue.getCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Stop listening once the callback no longer wants updates
                if (!iTotalCount.totalCount(total)){
                    query.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // -1 signals a cancelled listener; Firebase drops the listener itself after a
                // cancel, so the callback's return value is not needed here.
                iTotalCount.totalCount(-1);
            }
        };

        query.addValueEventListener(valueEventListener);
    }

    /**
     * Makes one read of the user's issues and reports how many there are and how many belong to
     * the atc channel.
     */
    public static void getIssuesCount(final String user, final GenericListener<IssuesCountResult> listener) {
        final String userEmail = StringUtil.convertPointToPercentage(user);
        Query query = getDatabase()
                .getReference()
                .child("personal/" + userEmail + "/issues");

        // keepSynced stays on after this read completes, so the client keeps syncing this path in
        // the local cache.
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MessageNetworking.logDataSnapshot(TAG, "getIssuesCount." + userEmail + ".onDataChange", dataSnapshot);

                // The total comes from the raw child count, so children that cannot be read as an
                // Issue are still counted.
                int totalCount = (int) dataSnapshot.getChildrenCount();
                int atcCount = 0;
                // The try wraps the whole loop, so the first bad child ends the atc count and only
                // the matches found before it are reported.
                try {
                    for (DataSnapshot childData : dataSnapshot.getChildren()) {
                        Issue issue = childData.getValue(Issue.class);
                        // The literal goes first, so a null channel counts as no match, with no
                        // exception; example: channels ATC, web and atc give atcCount 2.
                        if ("atc".equalsIgnoreCase(issue.getChannel())) {
                            atcCount++;
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    Crashlytics.logException(ex);
                }

                // The listener is called exactly once per read, on success or on failure.
                listener.onEvent(new IssuesCountResult(totalCount, atcCount));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Exception ex = databaseError.toException();
                Log.e(TAG, ex.getMessage(), ex);
                Crashlytics.logException(ex);

                // A failed read reports (0, 0), the same result as a user with no issues.
                listener.onEvent(new IssuesCountResult(0, 0));
            }
        });
    }
}
