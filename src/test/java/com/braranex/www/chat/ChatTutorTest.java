/*
 * Drives the tutor's side of the chat under Robolectric against a backend that AppHost starts once
 * per class, and empties the Firebase database before each test. question() logs in a student,
 * opens a numbered room in a channel and posts one text. tutorsRooms() or tutorsRoom() then opens
 * the tutor's room list or chat screen. Tests poll with AppHost.waitFor and read database paths
 * through ChatStudentTest.read. The static rooms counter is shared by all tests, so issue ids and
 * titles keep growing during a run. Tests cover channel counts and filters, online state, canned
 * answers, lesson recommendation, video calls, push tokens, voice questions, app recommendation
 * and closing rooms.
 */
package com.braranex.www.chat;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.braranex.www.chat.core.util.mediarecorder.MediaRecorderUtil;
import com.braranex.www.chat.model.Message;
import com.braranex.www.chat.mvp.view.activity.MainChatActivity;
import com.braranex.www.chat.mvp.view.activity.MessageChatActivity;
import com.braranex.www.chat.networking.IssueNetworking;
import com.braranex.www.chat.networking.MessageNetworking;
import com.braranex.www.chat.service.MyFirebaseInstanceIDService;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.activity.MainActivity;
import com.sos.escolar.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static com.braranex.www.chat.ChatStudentTest.read;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The tutor's side of the chat, from the app's tutor menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatTutorTest {
    private static final String TUTOR = "tutor@escolar.test";
    /**
     * Static, so it is not reset by the fresh instance JUnit creates for each test; question
     * increments it before use, so the first room is "issue-tutor-1", titled "Pregunta 1".
     */
    private static int rooms;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        AppHost.backend();
    }

    @Before
    public void emptyTheDatabase() {
        // Wiping the root before each test means counts and room lists see only the rooms that
        // test opens; idling lets the removal complete.
        FirebaseDatabase.getInstance().getReference().removeValue();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void finishTheAppsWork() {
        AppHost.finishWork();
    }

    /** A student's room of the channel with one question in it, as the student's app leaves it. */
    private static String question(String client, String channel) throws Exception {
        AppHost.loggedIn(client.replace('%', '.'));
        String issueId = "issue-tutor-" + (++rooms);
        ChatStudentTest.openRoom(issueId, "Alumno", client, "9/CONTACTA/Pregunta " + rooms, 9, "9/channel/" + channel, channel, channel);
        ShadowLooper.idleMainLooper();
        // ServerValue.TIMESTAMP leaves the send time for the database to fill in; the message is
        // sent with rol "client", as the student's app would send it.
        MessageNetworking.getInstance().sendMessage(null, issueId, client, null,
                new Message("¿Me ayudas?", "text", ServerValue.TIMESTAMP, client, "Alumno", false, "client"));
        ShadowLooper.idleMainLooper();
        return issueId;
    }

    private MainChatActivity tutorsRooms() {
        AppHost.loggedIn(TUTOR, "tutor1234");
        // Reaches the rooms as the app does: clicking the second item of the main menu must start
        // MainChatActivity in the admin role, and that captured intent then builds the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(com.sos.escolar.R.id.main_menu);
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        Intent rooms = shadowOf(app).getNextStartedActivity();
        assertEquals(MainChatActivity.class.getName(), rooms.getComponent().getClassName());
        assertEquals("admin", rooms.getStringExtra("key.rol"));
        MainChatActivity activity = Robolectric.buildActivity(MainChatActivity.class, rooms).setup().get();
        AppHost.waitFor("the rooms", () -> true);
        return activity;
    }

    private static String roomTitle(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper();
        return ((TextView) list.getChildAt(position).findViewById(R.id.nameRoomChatTV)).getText().toString();
    }

    @Test
    public void theTutorSeesTheRoomsByChannelWithTheirCountsFiltersThemAndOpeningOneResetsItsCount() throws Exception {
        // Two questions in two channels, so two channel rows are expected; the row at index 1 must
        // show an unread count of 1.
        String mates = question("alumnoa@example%com", "mates");
        question("alumnob@example%com", "lengua");
        MainChatActivity activity = tutorsRooms();
        RecyclerView channels = activity.findViewById(R.id.channelsRV);
        RecyclerView rooms = activity.findViewById(R.id.roomsRV);
        AppHost.waitFor("the counts", () -> channels.getChildCount() == 2
                && "1".contentEquals(((TextView) channels.getChildAt(1).findViewById(R.id.numberMessageChatTV)).getText()));
        // With no channel picked yet, the list holds one room.
        assertEquals(1, rooms.getAdapter().getItemCount());

        channels.getChildAt(1).performClick();
        AppHost.waitFor("the channel's rooms", () -> rooms.getAdapter().getItemCount() == 1 && roomTitle(rooms, 0).startsWith("Pregunta"));
        // rooms() returns the counter, so the room shown is the most recent question, from the
        // second channel.
        assertEquals("Pregunta " + rooms(), roomTitle(rooms, 0));

        EditText client = activity.findViewById(R.id.clientFilterET);
        // The filter takes the real email with its dot and is submitted through the search editor
        // action; only the student's one room should remain.
        client.setText("alumnoa@example.com");
        client.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.waitFor("the client's rooms", () -> rooms.getAdapter().getItemCount() == 1);
        MessageNetworking.getInstance().sendMessage(null, mates, "alumnoa@example%com", null,
                new Message("¿Sigues ahí?", "text", ServerValue.TIMESTAMP, "alumnoa@example%com", "Alumno", false, "client"));
        // A second message in the same room should raise its channel's count to 2; either row is
        // accepted, so the test does not rely on which row that channel takes.
        AppHost.waitFor("the channel's new count", () -> "2".contentEquals(((TextView) channels.getChildAt(0).findViewById(R.id.numberMessageChatTV)).getText())
                || "2".contentEquals(((TextView) channels.getChildAt(1).findViewById(R.id.numberMessageChatTV)).getText()));

        rooms.getChildAt(0).performClick();
        AppHost.waitFor("the room", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && MessageChatActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals(mates, shadowOf(app).getNextStartedActivity().getStringExtra("key.id.issue"));
        // Opening the room must reset its preview count; read yields a Long, hence 0L.
        assertEquals(0L, read("preview/issues/" + mates + "/count"));
    }

    private static int rooms() {
        return rooms;
    }

    /** The tutor's chat screen on the student's room, as the rooms' list opens it. */
    private MessageChatActivity tutorsRoom(String client, String issueId) {
        // Logs in as the tutor and opens the chat screen in the admin role on the student's room.
        AppHost.loggedIn(TUTOR, "tutor1234");
        MessageChatActivity chat = Robolectric.buildActivity(MessageChatActivity.class,
                ChatStudentTest.chatScreen("admin", client, issueId, "Pregunta", TUTOR, "Alumno")).setup().get();
        AppHost.waitFor("the room", () -> true);
        return chat;
    }

    @Test
    public void theTutorSeesTheStudentOnlineAndTheirProfileAndAnswersWithACannedAnswerThatReachesTheStudentsRoom() throws Exception {
        String client = "alumnod@example%com";
        String issueId = question(client, "mates");
        // Setting isOnline in the student's personal node should make the action bar subtitle read
        // "Conectado".
        FirebaseDatabase.getInstance().getReference("personal/" + client + "/isOnline").setValue(true);
        MessageChatActivity chat = tutorsRoom(client, issueId);
        AppHost.waitFor("the student online", () -> "Conectado".contentEquals(String.valueOf(chat.getSupportActionBar().getSubtitle())));
        RecyclerView messages = chat.findViewById(R.id.messagesRW);
        // The first row must start with the student's profile name, shown to the tutor ahead of
        // the messages.
        AppHost.waitFor("the student's profile", () -> messages.getChildCount() > 0 && ((TextView) messages.getChildAt(0)
                .findViewById(R.id.messageChatTV)).getText().toString().startsWith("Ana Ruiz"));

        // The canned-answer button opens a popup whose first entry fills the text box with a fixed
        // answer, which is then sent.
        chat.findViewById(R.id.adminAutoMessagesBT).performClick();
        PopupMenu answers = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Horario de los tutores", answers.getMenu().getItem(0).getTitle().toString());
        shadowOf(answers).getOnMenuItemClickListener().onMenuItemClick(answers.getMenu().getItem(0));
        EditText text = chat.findViewById(R.id.messageTextET);
        assertEquals("Los tutores responden de 9:00 a 21:00.", text.getText().toString());
        chat.findViewById(R.id.sendMessageFAB).performClick();

        // A count of 1 in the student's own room node shows the answer arrived; the last message
        // must carry the answer text and the rol "admin".
        AppHost.waitFor("the answer in the student's room", () -> Long.valueOf(1).equals(read("personal/" + client + "/issues/" + issueId + "/count")));
        Map<?, ?> last = (Map<?, ?>) read("personal/" + client + "/issues/" + issueId + "/lastMessage");
        assertEquals("Los tutores responden de 9:00 a 21:00.", last.get("message"));
        assertEquals("admin", last.get("rol"));

        // A last-online time one minute back, with isOnline turned off, should switch the subtitle
        // to the last-connection text.
        FirebaseDatabase.getInstance().getReference("personal/" + client + "/lastOnlineTimestamp").setValue(System.currentTimeMillis() - 60000);
        FirebaseDatabase.getInstance().getReference("personal/" + client + "/isOnline").setValue(false);
        AppHost.waitFor("the student's last connection", () -> String.valueOf(chat.getSupportActionBar().getSubtitle()).startsWith("Última conexión: "));
    }

    @Test
    public void theTutorRecommendsALessonFromTheTreeOfTheTutorsChannelsWithTheStudentsViewedLessonsMarked() throws Exception {
        String client = "alumnoe@example%com";
        String issueId = question(client, "mates");
        // Lesson 100 is marked viewed for the signed-in user before the tree is built, so the tree
        // can show it with the viewed mark.
        WebServices.markLessonAsViewed(DB.getAuthCookie(app), 100);
        MessageChatActivity chat = tutorsRoom(client, issueId);

        shadowOf(chat).clickMenuItem(R.id.action_recommendLesson);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView tree = (RecyclerView) ((ViewGroup) dialog.findViewById(com.sos.escolar.R.id.lessonsTreeContainer)).getChildAt(0);
        // The tree starts with two top nodes; clicking both expands them to six rows, where row 2
        // must show the viewed mark and row 3 must not.
        AppHost.waitFor("the lessons' tree", () -> tree.getChildCount() == 2);
        tree.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        tree.getChildAt(1).performClick();
        AppHost.waitFor("the viewed lessons", () -> tree.getChildCount() == 6
                && tree.getChildAt(2).findViewById(com.sos.escolar.R.id.node_viewed).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, tree.getChildAt(3).findViewById(com.sos.escolar.R.id.node_viewed).getVisibility());
        tree.getChildAt(3).findViewById(com.sos.escolar.R.id.checkBox).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Checking row 3 and confirming sends a lesson message whose text is the lesson id "101".
        assertEquals("101", lastMessage(client, issueId, "lesson").get("message"));
    }

    /** The room's last message, once it is of the type. */
    private static Map<?, ?> lastMessage(String client, String issueId, String type) {
        String last = "personal/" + client + "/issues/" + issueId + "/lastMessage";
        // Polls until the last message is a map of the given type, then reads it once more for the
        // caller, so an earlier message of another type is skipped.
        AppHost.waitFor("the last " + type, () -> read(last) instanceof Map && type.equals(((Map<?, ?>) read(last)).get("type")));
        return (Map<?, ?>) read(last);
    }

    @Test
    public void theTutorInvitesTheStudentToAVideoCallThatStartsWithTheStudentsTokenAndEndsWithTheRoom() throws Exception {
        String client = "alumnof@example%com";
        String issueId = question(client, "mates");
        MessageChatActivity chat = tutorsRoom(client, issueId);
        // Granting camera and audio first lets the video-call option proceed without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        chat.findViewById(R.id.galleryPhotoFAB).performClick();
        ShadowLooper.idleMainLooper();
        AdapterView<?> options = ChatStudentTest.find(chat.getWindow().getDecorView(), AdapterView.class);
        // The fourth option in the attachment list invites the student, which must set
        // videoCallState to "INVITED_FROM_ADMIN".
        options.performItemClick(options.getAdapter().getView(3, null, options), 3, 3);
        String room = "personal/" + client + "/issues/" + issueId;
        AppHost.waitFor("the invitation", () -> "INVITED_FROM_ADMIN".equals(read(room + "/videoCallState")));

        // The client's acceptance should show the call view, move the state to "CONNECTED" and
        // store the student's token as "video-client-" followed by the issue id.
        IssueNetworking.setVideoCallState(issueId, client, "ACCEPTED_FROM_CLIENT");
        AppHost.waitFor("the call", () -> chat.findViewById(R.id.videocallCV).getVisibility() == View.VISIBLE);
        assertEquals("CONNECTED", read(room + "/videoCallState"));
        assertEquals("video-client-" + issueId, read(room + "/videoCallClientToken"));

        View call = chat.findViewById(R.id.videocallCV);
        // Removing the call fragment ends the call, and the call view must go GONE.
        chat.getSupportFragmentManager().beginTransaction().remove(chat.getSupportFragmentManager().getFragments().get(0)).commitNow();
        assertEquals(View.GONE, call.getVisibility());
    }

    @Test
    public void aRefreshedPushTokenReachesTheTutorAndEachOfTheTutorsChannels() {
        AppHost.loggedIn(TUTOR, "tutor1234");
        // Wipes the database after logging in, so every token found afterwards must come from
        // onTokenRefresh.
        FirebaseDatabase.getInstance().getReference().removeValue();
        ShadowLooper.idleMainLooper();
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token must reach the tutor's personal node and each of the tutor's two
        // channels under the tutor's key.
        assertEquals(token, read("personal/tutor@escolar%test/tokenNotification"));
        assertEquals(token, read("channels/mates/tokenNotification/tutor@escolar%test"));
        assertEquals(token, read("channels/lengua/tokenNotification/tutor@escolar%test"));
    }

    @Test
    public void theTutorsVoiceNoteMarkedAsAQuestionIsSentAsOne() throws Exception {
        String client = "alumnog@example%com";
        String issueId = question(client, "mates");
        MessageChatActivity chat = tutorsRoom(client, issueId);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View send = chat.findViewById(R.id.sendMessageFAB);

        // Pressing the send button starts a voice recording; four bytes are written to the
        // recorder's file so the note has content.
        ChatStudentTest.touch(send, MotionEvent.ACTION_DOWN);
        Files.write(new File(MediaRecorderUtil.getInstance().getPath()).toPath(), new byte[]{1, 2, 3, 4});
        ((CheckBox) chat.findViewById(R.id.recordingQuestionCH)).setChecked(true);
        // Keeps the button held for 2100 ms before release, with the question box already checked.
        Thread.sleep(2100);
        ChatStudentTest.touch(send, MotionEvent.ACTION_UP);
        // The audio message must carry the fixed question marker as its text.
        assertEquals("\0_question_", lastMessage(client, issueId, "audio").get("message"));
    }

    @Test
    public void theTutorAsksTheStudentToRecommendTheApp() throws Exception {
        String client = "alumnoh@example%com";
        MessageChatActivity chat = tutorsRoom(client, question(client, "mates"));
        shadowOf(chat).clickMenuItem(R.id.action_recommendApp);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog must start a service with the recommend-app action and the
        // student's email in its dotted form.
        Intent recommend = shadowOf(app).peekNextStartedService();
        assertEquals("com.norreto.sswing.action.RECOMMEND_APP", recommend.getAction());
        assertEquals("alumnoh@example.com", recommend.getStringExtra("email"));
    }

    @Test
    public void theTutorClosesAndReopensARoom() throws Exception {
        String client = "alumnoc@example%com";
        String issueId = question(client, "mates");
        MessageChatActivity chat = tutorsRoom(client, issueId);

        shadowOf(chat).clickMenuItem(R.id.action_closeRoom);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The first confirmation must start the close-issue service for this room and set status
        // false in both the student's node and the preview.
        Intent close = shadowOf(app).peekNextStartedService();
        assertEquals("com.norreto.sswing.action.CLOSE_ISSUE", close.getAction());
        assertEquals(issueId, close.getStringExtra("id"));
        AppHost.waitFor("the closed room", () -> Boolean.FALSE.equals(read("personal/" + client + "/issues/" + issueId + "/status")));
        assertEquals(false, read("preview/issues/" + issueId + "/status"));

        // The same menu item and confirmation on a closed room reopens it, turning the preview
        // status back to true.
        shadowOf(chat).clickMenuItem(R.id.action_closeRoom);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the reopened room", () -> Boolean.TRUE.equals(read("preview/issues/" + issueId + "/status")));
    }
}
