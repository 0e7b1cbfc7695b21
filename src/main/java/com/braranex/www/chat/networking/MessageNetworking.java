/*
 * Reads and writes chat rooms in the Firebase Realtime Database and reports what it reads on the
 * event bus. getMessagesByIssue selects the current room, builds its query and posts the last
 * messages once as a list. listenMessagesByIssue then attaches the one shared child listener to
 * that same query, so later adds, changes and removals are posted tagged with the current room.
 * Sending writes the message and both last-message copies in a single multi-path update, then
 * bumps the receiving side's unread count. The singleton holds the current query and room, so only
 * one room is followed at a time.
 */
package com.braranex.www.chat.networking;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.braranex.www.chat.core.util.SOSEventBus;
import com.braranex.www.chat.model.Message;
import com.braranex.www.chat.model.dao.MessageDao;
import com.braranex.www.chat.model.dto.MessageDTO;
import com.braranex.www.chat.mvp.model.MessageMVP;
import com.braranex.www.chat.mvp.model.TypeMessage;
import com.braranex.www.chat.networking.listener.MessageNetworkingListener;
import com.braranex.www.chat.networking.listener.MessageRemovedNetworkingListener;
import com.braranex.www.chat.service.UploadImageService;
import com.braranex.www.chat.service.UploadMessageFileService;
import com.braranex.www.chat.service.UploadVoiceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of the rooms, kept under messages/&lt;issue&gt;/&lt;message&gt;. Sending one also
 * updates the room's last message on both sides (personal/&lt;client&gt;/issues/&lt;issue&gt; and
 * preview/issues/&lt;issue&gt;) and counts it as unread on the side that receives it. The presenter
 * hears of them through the event bus.
 */
public class MessageNetworking extends FirebaseNetworking {
    private static final String TAG = "MessageNetworking";
    /**
     * Role value compared with Message.getRol() to decide whose side a room is kept under and
     * which side counts a message as unread.
     */
    private static final String ADMIN = "admin";
    /**
     * Number of messages loaded when the caller gives no count.
     */
    private static final int PAGE = 25;

    /**
     * The only instance, since the constructor is private; every caller shares queryMessages,
     * issueMessages and the listener.
     */
    private static final MessageNetworking instance = new MessageNetworking();

    /**
     * Null until the first getMessagesByIssue; each call replaces it with the query of the new
     * room.
     */
    private Query queryMessages;
    /**
     * The listener reads this field when an event arrives, not when it was attached.
     */
    private String issueMessages;
    /**
     * One listener object is reused, so removeEventListener with this same instance detaches it
     * from the query.
     */
    private final ChildEventListener listenerMessages = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            post(snapshot, MessageNetworkingListener.EventType.ON_CHILD_ADDED);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            post(snapshot, MessageNetworkingListener.EventType.ON_CHILD_CHANGED);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            // A removal posts only the room and the key; no Message is built from the removed
            // snapshot.
            SOSEventBus.getInstance().post(new MessageRemovedNetworkingListener(issueMessages, snapshot.getKey()));
        }

        // Moves are ignored.
        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.e(TAG, "listenerMessages.onCancelled", error.toException());
        }

        // Shared by added and changed events: logs the snapshot, then posts it as a Message with
        // its key, room and event type.
        private void post(DataSnapshot snapshot, MessageNetworkingListener.EventType type) {
            logDataSnapshot(TAG, "listenerMessages." + type, snapshot);
            SOSEventBus.getInstance().post(new MessageNetworkingListener(issueMessages, snapshot.getKey(),
                    Message.fromDataSnapshot(snapshot), type));
        }
    };

    private MessageNetworking() {
    }

    public static MessageNetworking getInstance() {
        return instance;
    }

    /**
     * Logs the snapshot's string form at debug level under the given tag.
     */
    public static void logDataSnapshot(String tag, String event, DataSnapshot snapshot) {
        Log.d(tag, event + ": " + snapshot);
    }

    private static String messagesPath(String issueId) {
        return "messages/" + issueId;
    }

    private static String personalPath(String clientId, String issueId) {
        return "personal/" + clientId + "/issues/" + issueId;
    }

    private static String previewPath(String issueId) {
        return "preview/issues/" + issueId;
    }

    /** The client of a room: whoever sends, the room is kept under its client. */
    private static String clientOf(Message message, String currentUserId, String destinationUserId) {
        // Example: if an admin sends with current "a" and destination "b", the client is "b"; if
        // anyone else sends, it is "a". This client then picks personal/<client>/issues/<issue>.
        return ADMIN.equals(message.getRol()) ? destinationUserId : currentUserId;
    }

    /**
     * Loads the last messages of the room, as many as asked, and posts them as one list.
     */
    public void getMessagesByIssue(final Context context, final String issueId, int count, String rol) {
        // Detaches the child listener from the previous room's query first; otherwise that query
        // would keep posting its events under the new issueMessages.
        removeListeners();
        issueMessages = issueId;
        // limitToLast keeps the last count children in key order. Push keys sort by creation time,
        // so these are the newest messages.
        queryMessages = getDatabase().getReference(messagesPath(issueId)).limitToLast(count);
        // A single-value read fires once and is then dropped by Firebase, so removeListeners has
        // nothing to detach for it.
        queryMessages.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<MessageMVP> messages = new ArrayList<>();
                // Children arrive in query order, so the list runs oldest to newest. An empty room
                // posts an empty list.
                for (DataSnapshot child : snapshot.getChildren()) {
                    messages.add(MessageMVP.fromModel(context, child.getKey(), issueId, Message.fromDataSnapshot(child)));
                }
                SOSEventBus.getInstance().post(messages);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "getMessagesByIssue", error.toException());
            }
        });
    }

    public void getMessagesByIssue(Context context, String issueId, String rol) {
        getMessagesByIssue(context, issueId, PAGE, rol);
    }

    /**
     * Listens to the messages that getMessagesByIssue loaded, and to the new ones.
     */
    public void listenMessagesByIssue() {
        // Does nothing before the first getMessagesByIssue. Removing first keeps the listener from
        // being attached twice. On attach, Firebase replays the children already within the limit
        // as onChildAdded.
        if (queryMessages != null) {
            queryMessages.removeEventListener(listenerMessages);
            queryMessages.addChildEventListener(listenerMessages);
        }
    }

    public void removeListeners() {
        if (queryMessages != null) {
            queryMessages.removeEventListener(listenerMessages);
        }
    }

    /**
     * Sends the message under the given key (a new one when null).
     */
    public void sendMessage(String keyMessage, String issueId, String currentUserId, String destinationUserId, Message message) {
        DatabaseReference root = getDatabase().getReference();
        // push().getKey() only makes a new chronological key locally; nothing is written until
        // updateChildren.
        String key = keyMessage != null ? keyMessage : root.child(messagesPath(issueId)).push().getKey();
        String client = clientOf(message, currentUserId, destinationUserId);

        // Paths are relative to the root, so one updateChildren writes them all together. For
        // issue i1, client c1 and key k, that is messages/i1/k plus lastMessage, lastMessageKey
        // and lastUpdateTimestamp under both personal/c1/issues/i1 and preview/issues/i1: seven
        // entries in all.
        Map<String, Object> values = new HashMap<>();
        values.put(messagesPath(issueId) + "/" + key, message);
        for (String room : new String[]{personalPath(client, issueId), previewPath(issueId)}) {
            values.put(room + "/lastMessage", message);
            values.put(room + "/lastMessageKey", key);
            // Placeholder that the server replaces with its own time in milliseconds.
            values.put(room + "/lastUpdateTimestamp", ServerValue.TIMESTAMP);
        }
        root.updateChildren(values);

        // A message from an admin is unread on the client's personal node; one from the client is
        // unread on the preview node.
        String unreadSide = ADMIN.equals(message.getRol()) ? personalPath(client, issueId) : previewPath(issueId);
        final DatabaseReference count = root.child(unreadSide + "/count");
        // Reads the count once and writes count + 1, with no transaction; a missing count is taken
        // as 0, so the first message stores 1.
        count.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Long current = snapshot.getValue(Long.class);
                count.setValue((current == null ? 0 : current) + 1);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "sendMessage.count", error.toException());
            }
        });
    }

    /**
     * Keeps the message with its file on this device and starts its upload. A voice or file
     * message is sent at once, its link set when the upload ends; a photo is sent once uploaded.
     */
    public void sendMessagePreviewOffline(Context context, String issueId, String currentUserId, String destinationUserId,
                                          Message message, String path) {
        // The key is made up front so the local row, the upload service and the sent message all
        // share it.
        String key = getDatabase().getReference(messagesPath(issueId)).push().getKey();
        new MessageDao(context).save(new MessageDTO(key, message.getMessage(), "", message.getType(),
                System.currentTimeMillis(), message.getUsername(), false, false, path, issueId));
        // A photo only starts its upload here; audio and every other type are sent at once under
        // the key and then uploaded.
        switch (message.getType()) {
            case TypeMessage.PHOTO:
                context.startService(UploadImageService.startCommand(context, issueId, currentUserId, destinationUserId, key, message));
                break;
            case TypeMessage.AUDIO:
                sendMessage(key, issueId, currentUserId, destinationUserId, message);
                context.startService(UploadVoiceService.startCommand(context, issueId, currentUserId, destinationUserId, key, message));
                break;
            default:
                sendMessage(key, issueId, currentUserId, destinationUserId, message);
                context.startService(UploadMessageFileService.startCommand(context, issueId, currentUserId, destinationUserId, key, message));
                break;
        }
    }

    public void sendUpdateUrl(String issueId, String currentUserId, String destinationUserId, String keyMessage, Message message) {
        // Sets only the link child of the message; the lastMessage copies under the rooms keep
        // what sendMessage wrote.
        getDatabase().getReference(messagesPath(issueId)).child(keyMessage).child("link").setValue(message.getLink());
    }

    /**
     * Marks the message received, on the message and on the room's last message when it is that one.
     */
    public void setMessageReceived(String issueId, String keyMessage, String clientId, boolean fromNotification) {
        // Received sets only its timestamp; read also sets statusReaded.
        mark(issueId, keyMessage, clientId, "receivedTimestamp", false);
    }

    public void setMessageReaded(String issueId, String keyMessage, String clientId) {
        mark(issueId, keyMessage, clientId, "readedTimestamp", true);
    }

    /**
     * Writes the timestamp on the message, then checks each room's lastMessageKey once and copies
     * the timestamp into lastMessage only when the key matches. statusReaded goes on the message
     * alone.
     */
    private void mark(final String issueId, final String keyMessage, final String clientId, final String field, final boolean readed) {
        final DatabaseReference root = getDatabase().getReference();
        Map<String, Object> values = new HashMap<>();
        values.put(messagesPath(issueId) + "/" + keyMessage + "/" + field, ServerValue.TIMESTAMP);
        if (readed) {
            values.put(messagesPath(issueId) + "/" + keyMessage + "/statusReaded", true);
        }
        root.updateChildren(values);
        for (final String room : new String[]{personalPath(clientId, issueId), previewPath(issueId)}) {
            root.child(room + "/lastMessageKey").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (keyMessage.equals(snapshot.getValue(String.class))) {
                        root.child(room + "/lastMessage/" + field).setValue(ServerValue.TIMESTAMP);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.e(TAG, "mark." + field, error.toException());
                }
            });
        }
    }

    /** The client opened the room: nothing of it is unread on the client's side. */
    public void updateLastMessageFromClient(String clientId, String issueId) {
        // Resets the counter that sendMessage increments for messages from an admin.
        getDatabase().getReference(personalPath(clientId, issueId)).child("count").setValue(0);
    }

    /** A tutor opened the room: nothing of it is unread on the tutors' side. */
    public void updateLastMessageFromAdmin(String issueId) {
        // Resets the counter that sendMessage increments for messages from the client.
        getDatabase().getReference(previewPath(issueId)).child("count").setValue(0);
    }
}
