/*
 * Tracks user presence in the Firebase Realtime Database under personal/<id>/isOnline and
 * personal/<id>/lastOnlineTimestamp through one shared singleton. setOnline stores the current
 * user's id, which updateOnlineTimestamp and setOffline need before they write anything. setOnline
 * also watches .info/connected to queue disconnect writes, and it starts the server-offset
 * listener that fills serverOffset. listenIsOnline watches another user's two presence nodes with
 * a single listener and posts IsOnlineEvent to the event bus; when that user's timestamp is more
 * than three minutes behind estimated server time, it forces their isOnline to false.
 * listenLastOfflineTimestamp posts LastTimestampEvent, and removeListeners detaches the watchers
 * registered by the two listen methods.
 */
package com.braranex.www.chat.networking;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.utils.CoreUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.braranex.www.chat.core.util.SOSEventBus;

public class PersonalNetworking extends FirebaseNetworking {
    private static final String TAG = "PersonalNetworking";

    // The Singleton Pattern
    private static final PersonalNetworking instance = new PersonalNetworking();

    /** Returns the only instance of this class. */
    public static PersonalNetworking getInstance() {
        return instance;
    }

    /**
     * Assigned only by listenLastOfflineTimestamp; setOnline uses local variables of the same name
     * instead of this field.
     */
    private DatabaseReference lastOnlineRef;
    /**
     * Together with onlineTimestamp, this points at the presence nodes of the user most recently
     * passed to listenIsOnline, and each call replaces both.
     */
    private DatabaseReference isOnlineRef;
    private DatabaseReference onlineTimestamp;
    /**
     * A single listener instance is registered on both isOnlineRef and onlineTimestamp and tells
     * them apart by snapshot key.
     */
    private ValueEventListener isOnlineEventListener;
    private ValueEventListener lastOnlineEventListener;
    /**
     * Kept so that a repeated setOnline or getServerOffset call can remove the earlier
     * registration before it adds a new one.
     */
    private ValueEventListener connectedEventListener;
    private ValueEventListener serverOffsetEventListener;

    /**
     * Called from the .info/connected listener each time a non-null connection state arrives.
     */
    public interface ConnectedListener{
        void onConnected(boolean isConnected);
    }

    // Private constructor, invoked by getInstance()
    private PersonalNetworking(){

    }

    /**
     * Carries the raw millisecond value read from lastOnlineTimestamp.
     */
    public static class LastTimestampEvent {
        public final long lastOnlineTimestamp;

        public LastTimestampEvent(long lastOnlineTimestamp) {
            this.lastOnlineTimestamp = lastOnlineTimestamp;
        }
    }

    /**
     * Posted each time the watched user's isOnline node holds a boolean.
     */
    public static class IsOnlineEvent {
        public final String clientUserId;
        public final boolean isOnline;

        public IsOnlineEvent(String clientUserId, boolean isOnline) {
            this.clientUserId = clientUserId;
            this.isOnline = isOnline;
        }
    }


    /**
     * Null until setOnline runs, so updateOnlineTimestamp and setOffline only log and return
     * before that.
     */
    private String currentUserId;
    /**
     * The listener registered here fires on every connection change, so connectedListener can be
     * called many times.
     */
    public void setOnline(String currentUserId, ConnectedListener connectedListener){
        // Starts the offset listener so serverOffset can be filled before listenIsOnline compares
        // timestamps.
        getServerOffset();

        // A change of user is only reported; the new id still replaces the old one on the next
        // line.
        if (this.currentUserId != null && !this.currentUserId.equals(currentUserId))
            Crashlytics.logException(new RuntimeException("Inconsistencia de usuarios. Previo: "+this.currentUserId+
                                                             ", Nuevo: "+currentUserId));

        this.currentUserId = currentUserId;
        final DatabaseReference lastOnlineRef =
                getDatabase().getReference("personal/"+currentUserId+"/lastOnlineTimestamp/");
        final DatabaseReference isOnlineRef =
                getDatabase().getReference("personal/"+currentUserId+"/isOnline/");

        DatabaseReference connectedRef = getDatabase().getReference(".info/connected");
        // Removes the previous registration so repeated calls leave one connection listener, which
        // keeps the callbacks from being duplicated.
        if (connectedEventListener != null)
            connectedRef.removeEventListener(connectedEventListener);
        connectedEventListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Boolean connected = snapshot.getValue(Boolean.class);
                if (connected != null) {
                    if (connected) {
                        // The disconnect handlers are registered again on every reconnect because
                        // the server runs them only once per disconnection; they are set before
                        // isOnline becomes true, so a drop right after still clears it.
                        lastOnlineRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
                        isOnlineRef.onDisconnect().setValue(false);
                        isOnlineRef.setValue(true);
                    } else {
                        // A local write, so readers on this device see the user as offline while
                        // the connection is down.
                        isOnlineRef.setValue(false);
                    }
                    // A null value triggers neither the writes nor the callback.
                    connectedListener.onConnected(connected);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Crashlytics.logException(error.toException());
                System.err.println("Listener was cancelled at .info/connected");
            }
        });
    }

    /**
     * Returns true once both writes are issued, not when the server confirms them; false means no
     * user id was set.
     */
    public boolean updateOnlineTimestamp() {
        if (CoreUtils.empty(currentUserId)){
            RuntimeException exception = new RuntimeException("currentUserId is null");
            Crashlytics.logException(exception);
            Log.e(TAG, exception.getMessage(), exception);
            return false;
        }

        String lastOnlineValuePath = "personal/"+currentUserId+"/lastOnlineTimestamp/";
        String isOnlineValuePath = "personal/"+currentUserId+"/isOnline/";

        DatabaseReference lastOnlineRef = getDatabase().getReference(lastOnlineValuePath);
        DatabaseReference isOnlineRef = getDatabase().getReference(isOnlineValuePath);

        // ServerValue.TIMESTAMP is replaced by the server's clock, so device clock skew does not
        // affect the stored value.
        lastOnlineRef.setValue(ServerValue.TIMESTAMP);
        isOnlineRef.setValue(true);

        return true;
    }

    /**
     * isOnline is set to false at once, but the timestamp is only written when the connection
     * actually drops.
     */
    public void setOffline() {
        if (CoreUtils.empty(currentUserId)){
            Crashlytics.logException(new NullPointerException("currentUserId is: "+currentUserId));
            return;
        }
        String lastOnlineValuePath = "personal/"+currentUserId+"/lastOnlineTimestamp/";
        String isOnlineValuePath = "personal/"+currentUserId+"/isOnline/";

        DatabaseReference lastOnlineRef = getDatabase().getReference(lastOnlineValuePath);
        DatabaseReference isOnlineRef = getDatabase().getReference(isOnlineValuePath);

        lastOnlineRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
        isOnlineRef.setValue(Boolean.FALSE);
    }

    /**
     * Overwrites another user's isOnline flag, reached only from listenIsOnline's stale-timestamp
     * check.
     */
    private static void setClientOffline(String clientUserId){
        if (CoreUtils.empty(clientUserId)){
            Crashlytics.logException(new NullPointerException("currentUserId is: "+clientUserId));
            return;
        }
        String userOnlinePath = "personal/"+clientUserId+"/isOnline/";
        DatabaseReference userOnlineRef = getDatabase().getReference(userOnlinePath);
        userOnlineRef.keepSynced(true);
        userOnlineRef.setValue(false);
    }

    /*
     Listen online changes for a Client
     */
    double serverOffset = 0;
    /**
     * serverOffset, declared just above, holds the server-minus-device offset in milliseconds, and
     * the comparison below reads it. It stays 0 until the offset listener first reports a value.
     */
    public void listenIsOnline(final String clientUserId){
        String userOnlinePath = "personal/"+clientUserId+"/isOnline/";
        String userOnlineTimestampPath = "personal/"+clientUserId+"/lastOnlineTimestamp/";

        // Removes the shared listener from the old references before they are replaced; otherwise
        // the old user's events would still be posted.
        if (isOnlineRef != null && isOnlineEventListener != null)
            isOnlineRef.removeEventListener(isOnlineEventListener);
        if (onlineTimestamp != null && isOnlineEventListener != null)
            onlineTimestamp.removeEventListener(isOnlineEventListener);

        isOnlineRef = getDatabase().getReference(userOnlinePath);
        onlineTimestamp = getDatabase().getReference(userOnlineTimestampPath);

        isOnlineEventListener = new ValueEventListener(){
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // The paths end in isOnline or lastOnlineTimestamp, so the snapshot key shows
                    // which of the two nodes fired.
                    if (snapshot.getKey().equals("isOnline")) {
                        Boolean isOnline = snapshot.getValue(Boolean.class);
                        if (isOnline != null)
                            SOSEventBus.getInstance()
                                    .post(new IsOnlineEvent(clientUserId, isOnline));
                    } else {
                        if (!snapshot.getKey().equals("lastOnlineTimestamp"))
                            return;

                        Long timeStamp = snapshot.getValue(Long.class);
                        if (timeStamp == null) {
                            return;
                        }

                        Log.d(TAG, "clientTimestamp: "+timeStamp);

                        // Example: device time 1,000,000 ms and offset 500 give an estimate of
                        // 1,000,500; a timestamp of 800,000 is 200,500 ms old, above the 180,000
                        // ms limit, so setClientOffline runs whatever isOnline currently holds.
                        double millis = System.currentTimeMillis();
                        double estimatedServerTimeMs = millis + serverOffset;

                        if ((estimatedServerTimeMs - (double)timeStamp) > 1000*60*3){
                            // Actualizar el campo a false en caso el usuario desconecte forzosamente.
                            // Solo se activa cuando la ultima vez que se desconecto hayan pasado
                            // mas de 3 minutos

                            Log.d(TAG, "Usuario desconectado");
                            setClientOffline(clientUserId);
                        }
                    }
                } catch (Exception e){
                    // Any failure, such as a value that is not numeric, is logged and reported
                    // rather than thrown into the Firebase callback.
                    Log.e(TAG, e.getMessage(), e);
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Crashlytics.logException(error.toException());
                System.err.println("Listener was cancelled at .info/connected");
            }
        };

        // keepSynced makes the client keep both nodes cached and up to date.
        isOnlineRef.keepSynced(true);
        isOnlineRef.addValueEventListener(isOnlineEventListener);
        onlineTimestamp.keepSynced(true);
        onlineTimestamp.addValueEventListener(isOnlineEventListener);

    }

    /**
     * Only the watchers from listenIsOnline and listenLastOfflineTimestamp are detached; the
     * connection and offset listeners stay registered.
     */
    public void removeListeners(){
        if (isOnlineRef != null && isOnlineEventListener != null)
            isOnlineRef.removeEventListener(isOnlineEventListener);
        if (onlineTimestamp != null && isOnlineEventListener != null)
            onlineTimestamp.removeEventListener(isOnlineEventListener);
        if (lastOnlineRef != null && lastOnlineEventListener != null)
            lastOnlineRef.removeEventListener(lastOnlineEventListener);
    }

    /*
     Get the time difference on the server and local
     */
    public void getServerOffset() {
        // .info/serverTimeOffset gives the estimated difference in milliseconds between server
        // time and device time.
        DatabaseReference offsetRef = FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset");
        if (serverOffsetEventListener != null)
            offsetRef.removeEventListener(serverOffsetEventListener);
        serverOffsetEventListener = offsetRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    Double offset = snapshot.getValue(Double.class);
                    if (offset == null) {
                        return;
                    }
                    // Stored for the timestamp check in listenIsOnline; the estimate computed
                    // below is used only for logging.
                    serverOffset = offset;

                    double millis = System.currentTimeMillis();
                    double estimatedServerTimeMs = millis + serverOffset;

                    Log.d(TAG, "estimatedServerTimeMs: "+estimatedServerTimeMs);
                } catch (Exception e){
                    Log.e(TAG, e.getMessage(), e);
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Crashlytics.logException(error.toException());
                System.err.println("Listener was cancelled");
            }
        });
    }

    /*
     Listen last online timestamp changes for a user
     */
    public void listenLastOfflineTimestamp( String currentUserId){
        // Replaces any earlier registration, so only one user's timestamp is watched at a time;
        // unlike listenIsOnline, the node is not kept synced.
        String userLastOnlinePath = "personal/"+currentUserId+"/lastOnlineTimestamp/";

        if (lastOnlineRef != null && lastOnlineEventListener != null)
            lastOnlineRef.removeEventListener(lastOnlineEventListener);

        lastOnlineRef = getDatabase().getReference(userLastOnlinePath);

        lastOnlineEventListener = new ValueEventListener(){
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try{
                    // A missing node gives null and posts nothing; a value that cannot be
                    // converted throws and is only reported.
                    Long lastOnline = snapshot.getValue(Long.class);
                    if (lastOnline != null)
                    {
                        SOSEventBus.getInstance().post(new LastTimestampEvent(lastOnline));
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onCancelled( DatabaseError error) {
                Crashlytics.logException(error.toException());
                System.err.println("Listener was cancelled at .info/connected");
            }
        };
        lastOnlineRef.addValueEventListener(lastOnlineEventListener);
    }

}
