/*
 * Watches one issue node and passes each decoded Issue, with its key, to the listener supplied at
 * construction. The constructor builds a single value listener, which listenRoomClient points at
 * personal/<id>/issues/<issueId> and listenRoomAdmin at preview/issues/<issueId>. Each of those
 * calls first detaches the listener from the previous query, so an instance watches at most one
 * path at a time. removeRoomListeners detaches it without choosing a new path.
 */
package com.braranex.www.chat.networking;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.braranex.www.chat.model.Issue;

public class SingleIssueNetworking extends FirebaseNetworking {
    private static final String TAG = "SingleIssueNetworking";

    private Query queryListenOneIssue;
    private ValueEventListener listenerOneIssue;

    public interface IssueChangedListener {
        public void onIssueChanged(String keyIssue, Issue issue);
    }

    public SingleIssueNetworking(IssueChangedListener issueChangedListener){

        // Built once, so attaching it to a new path and removing it from the old one refer to the
        // same object.
        listenerOneIssue = new ValueEventListener(){//Listener de Issue

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MessageNetworking.logDataSnapshot("SingleIssueNetworking", "SingleIssueNetworking.onDataChange", dataSnapshot);

                String keyIssue = dataSnapshot.getKey();
                Issue issue = dataSnapshot.getValue(Issue.class);
                // A deleted or undecodable issue gives null; it is reported and never reaches the
                // callback.
                if (issue == null) {
                    Crashlytics.logException(new NullPointerException("Issue is null, keyIssue: " + keyIssue));
                    return;
                }
                issueChangedListener.onIssueChanged(dataSnapshot.getKey(), issue);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                // A cancellation is only logged, and the callback hears nothing of it.
                Log.d("Test Firebase", "onCancelled");

            }
        };
    }

    /**
     * The issue is read from the given user's own issues list.
     */
    public void listenRoomClient(String mIdPersonal, String mIdIssue) {
        if (queryListenOneIssue != null && listenerOneIssue != null) {
            queryListenOneIssue.removeEventListener(listenerOneIssue);
        }

        StringBuffer sbPath = new StringBuffer("personal/")
                .append(mIdPersonal)
                .append("/issues");

        // A DatabaseReference is a Query, so storing it here lets removeRoomListeners detach it
        // later.
        queryListenOneIssue = getDatabase().getReference(sbPath.toString()).child(mIdIssue);

        queryListenOneIssue.addValueEventListener(listenerOneIssue);
    }

    /**
     * The issue is read from the shared preview list instead, and mIdPersonal is not used.
     */
    public void listenRoomAdmin(String mIdIssue){

        if (queryListenOneIssue != null && listenerOneIssue != null){
            queryListenOneIssue.removeEventListener(listenerOneIssue);
        }

        StringBuffer sbPath = new StringBuffer("preview/issues/");

        queryListenOneIssue = getDatabase().getReference(sbPath.toString()).child(mIdIssue);

        queryListenOneIssue.addValueEventListener(listenerOneIssue);
    }

    public void removeRoomListeners() {
        if (queryListenOneIssue != null) {
            queryListenOneIssue.removeEventListener(listenerOneIssue);
        }
    }

}
