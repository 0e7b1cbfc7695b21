/*
 * Runs the chat module under Robolectric with a small host Application and a SOSChatConfig built
 * as a dynamic proxy, whose answers depend on the mutable signedIn field. Before each test, setUp
 * registers that config, initialises shared preferences and stores an auth cookie for user 7 in
 * the local DB. openRoom then puts a room for that user in the database, and roomList builds the
 * intent for the rooms' list. The tests check three things: a Message's timestamps survive
 * parcelling inside an upload-service intent, a client's list shows a stored room, and a sent text
 * is stored, shown, and appears in the tutor's list once signedIn switches.
 */
package com.braranex.www.chat;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.braranex.www.chat.core.SPreferenceUtil;
import com.braranex.www.chat.model.Message;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.braranex.www.chat.mvp.view.activity.MainChatActivity;
import com.braranex.www.chat.mvp.view.activity.MessageChatActivity;
import com.braranex.www.chat.service.UploadVoiceService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.tapsteps.IStepManager;
import com.norreto.sos.core.android.tapsteps.TapEvents;
import com.norreto.sos.core.android.tapsteps.TapStep;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.User;
import com.sos.escolar.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chat module on its own: its host app is stood in for by a plain SOSChatConfig and Application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatTest.HostApp.class)
public class ChatTest {
    public static class HostApp extends Application implements IStepManager {
        @Override
        public List<TapStep> getTapSteps() {
            return Collections.emptyList();
        }

        @Override
        public TapStep findTapStep(TapEvents.EVENTS event, String action) {
            return null;
        }
    }

    private static final String CLIENT = "ana@example.com";
    /**
     * CLIENT with its dot turned into '%', the same replacement roomList applies, since Firebase
     * database keys may not contain '.'; it is used wherever the email serves as a key or path
     * segment.
     */
    private static final String CLIENT_KEY = "ana@example%com";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The config proxy reads this on every call, so assigning it mid-test changes who the chat
     * sees as signed in and whether they count as admin.
     */
    private String signedIn;

    @After
    public void finishTheAppsWork() {
        AppHost.finishWork();
    }

    @Before
    public void setUp() {
        signedIn = CLIENT;
        ChannelMVP mates = new ChannelMVP();
        mates.id = "mates";
        mates.firebaseId = "mates";
        mates.channel = "Matemáticas";
        mates.description = "Matemáticas";
        final ChannelMVP[] channels = {mates};
        // Every SOSChatConfig call goes through this handler and is answered by method name; an
        // unlisted method gets false for boolean, 0 for int and null otherwise.
        SOSChat.init((SOSChatConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SOSChatConfig.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getUserEmail": return signedIn;
                        case "isAdmin": return !CLIENT.equals(signedIn);
                        // Client and admin are given the same single channel, so a room opened in
                        // it can appear in either role's list.
                        case "getClientChannels":
                        case "getAdminChannels": return channels;
                        case "getCacheDirectory": return app.getCacheDir().getPath();
                        case "getCompressFormat": return Bitmap.CompressFormat.JPEG;
                        case "getProfileData": return new HashMap<String, String>();
                        case "showUsernameToAdmin": return true;
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? false : type == int.class ? 0 : null;
                    }
                }));
        SPreferenceUtil.initSPreference(app);
        // The stored user has id 7 and CLIENT's email, matching the user id and owner key that
        // openRoom writes into the room.
        User user = new User();
        user.id = 7;
        user.email = CLIENT;
        user.answerRepository = new ArrayList<>();
        AuthCookie cookie = new AuthCookie();
        cookie.cookie = "c";
        cookie.user = user;
        DB db = DB.newInstance(app);
        db.authCookie.setAuthCookie(cookie);
        db.close();
    }

    private void openRoom(String issueId, String title) {
        // The title is stored behind the prefix "7/CONTACTA/", yet
        // aClientsRoomListShowsTheRoomsOfTheDatabase expects the row to show only the bare title;
        // idling the looper afterwards runs whatever the write posted.
        ChatStudentTest.openRoom(issueId, "Ana Ruiz", CLIENT_KEY, "7/CONTACTA/" + title, 7, "7/channel/mates", "mates", "Matemáticas");
        ShadowLooper.idleMainLooper();
    }

    private static Intent roomList(String rol, String email) {
        Bundle bundle = new Bundle();
        bundle.putString("key.rol", rol);
        bundle.putString("key.current.user.email", email.replace('.', '%'));
        bundle.putString("key.email", email);
        return new Intent(RuntimeEnvironment.getApplication(), MainChatActivity.class).putExtras(bundle);
    }

    private static TextView rowText(RecyclerView list, int position, int id) {
        // Idling first lets the RecyclerView lay out its rows; position is an index among attached
        // child views, not an adapter position.
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position).findViewById(id);
    }

    @Test
    public void aMessageKeepsItsTimesThroughTheParcelThatTheUploadServicesReceive() {
        Message message = new Message("Hola", "text", 1000L, CLIENT_KEY, "Ana", true, "client");
        message.setReadedTimestamp(3000L);
        message.setReceivedTimestamp(2000L);
        Intent intent = UploadVoiceService.startCommand(app, "issue-parcel", CLIENT_KEY, null, "m1", message);
        // Writing the intent to a Parcel and reading it back checks that the Message extra
        // survives real parcelling, not just an in-memory Bundle.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);
        Message read = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra("key.message");
        parcel.recycle();
        assertEquals(1000L, read.getTimestamp());
        // Readed and received are expected to follow from the 3000 and 2000 timestamps set above,
        // while the send time 1000 comes back unchanged.
        assertTrue(read.isReaded());
        assertTrue(read.isReceived());
    }

    @Test
    public void aClientsRoomListShowsTheRoomsOfTheDatabase() {
        openRoom("issue-list", "Ejercicio 3/4 del libro");
        ActivityController<MainChatActivity> controller = Robolectric.buildActivity(MainChatActivity.class, roomList("client", CLIENT)).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView rooms = controller.get().findViewById(R.id.roomsRV);
        // Exactly one room is expected, the one openRoom just wrote.
        assertEquals(1, rooms.getAdapter().getItemCount());
        assertEquals("Ejercicio 3/4 del libro", rowText(rooms, 0, R.id.nameRoomChatTV).getText().toString());
    }

    @Test
    public void aTextIsStoredShownAndReachesTheTutorsRoomList() throws Exception {
        openRoom("issue-text", "Restas");
        MessageChatActivity chat = Robolectric.buildActivity(MessageChatActivity.class,
                ChatStudentTest.chatScreen("client", CLIENT_KEY, "issue-text", "Restas", CLIENT, "Ana Ruiz")).setup().get();
        ShadowLooper.idleMainLooper();

        EditText text = chat.findViewById(R.id.messageTextET);
        text.setText("¿Cómo se resta 1/2 - 1/3?");
        chat.findViewById(R.id.sendMessageFAB).performClick();
        ShadowLooper.idleMainLooper();

        AtomicReference<Object> stored = new AtomicReference<>();
        // A single-value listener's callback runs only when the main looper is idled, so stored
        // stays null until after the next idle.
        FirebaseDatabase.getInstance().getReference("messages/issue-text").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Takes the message field of the first child under the room's messages node, which
                // holds only the text just sent.
                stored.set(snapshot.getChildren().iterator().next().child("message").getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals("¿Cómo se resta 1/2 - 1/3?", stored.get());
        RecyclerView messages = chat.findViewById(R.id.messagesRW);
        assertEquals(1, messages.getAdapter().getItemCount());

        // Switching signedIn makes the proxy report an admin, so the next room list is built for
        // the tutor from the same database.
        signedIn = "tutor@escolar.test";
        RecyclerView tutorRooms = Robolectric.buildActivity(MainChatActivity.class, roomList("admin", signedIn)).setup().get()
                .findViewById(R.id.roomsRV);
        ShadowLooper.idleMainLooper();
        // At least one room is required; only row 0 is checked, and it must carry the text just
        // sent as its last message.
        assertTrue(tutorRooms.getAdapter().getItemCount() >= 1);
        assertEquals("¿Cómo se resta 1/2 - 1/3?", rowText(tutorRooms, 0, R.id.lastTextMessageRoomChatTV).getText().toString());
    }
}
