/*
 * Robolectric tests that drive the student's chat screens against a backend started once for the
 * class. Each test signs in with a fresh email built from the static users counter, so its rooms
 * and database paths never meet another test's. Helpers open a room, launch the chat screen on it
 * and read database paths with a single-value listener. Tests poll with AppHost.waitFor until the
 * database or the views reach the expected state. After each test AppHost.finishWork runs.
 */
package com.braranex.www.chat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.braranex.www.chat.core.ManagementRoom;
import com.braranex.www.chat.core.util.MediaPlayerUtil;
import com.braranex.www.chat.core.util.SingleMediaPlayerUtil;
import com.braranex.www.chat.core.util.mediarecorder.MediaRecorderUtil;
import com.braranex.www.chat.model.Message;
import com.braranex.www.chat.mvp.presenter.activity.MessageChatPresenter;
import com.braranex.www.chat.mvp.view.adapter.MessageChatAdapter;
import com.braranex.www.chat.mvp.view.fragment.MessageChatFragment;
import com.braranex.www.chat.networking.IssueAdminNetworking;
import com.braranex.www.chat.networking.MessageNetworking;
import com.google.firebase.database.ServerValue;
import com.norreto.sos.core.model.Leccion;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.RatingBar;
import com.braranex.www.chat.model.Issue;
import com.braranex.www.chat.model.dto.MessageDTO;
import com.braranex.www.chat.mvp.model.MessageMVP;
import com.braranex.www.chat.mvp.view.activity.MessageChatActivity;
import com.braranex.www.chat.mvp.view.activity.PreviewChatActivity;
import com.braranex.www.chat.networking.IssueNetworking;
import com.braranex.www.chat.networking.storage.Download;
import com.braranex.www.chat.networking.storage.FileStorage;
import com.braranex.www.chat.service.MyFirebaseInstanceIDService;
import com.braranex.www.chat.service.NotificationService;
import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.OSSubscriptionState;
import com.onesignal.OneSignal;
import com.burhanrashid52.imageeditor.EditImageActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.Procesos;
import com.norreto.sswing.activity.DossierSuscripcionActivity;
import com.norreto.sswing.activity.MainActivity;
import com.sos.escolar.AppHost;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student's side of the tutor chat, from the app. */
@RunWith(RobolectricTestRunner.class)
public class ChatStudentTest {
    /**
     * Shared by every test, and raised once per test before use, so emails and issue ids stay
     * unique within a run.
     */
    private static int users;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        AppHost.backend();
    }

    @After
    public void finishTheAppsWork() {
        AppHost.finishWork();
    }

    /**
     * The value callback only runs when the main looper is idled, so the read looks synchronous.
     * The result is null when the path is empty, and when the read is cancelled, since onCancelled
     * sets nothing.
     */
    static Object read(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return value.get();
    }

    /** Opens the room as the student's app does once the backend has registered the question. */
    static void openRoom(String issueId, String username, String client, String title, int userId,
                         String roomId, String channel, String channelName) {
        // The remaining room fields are passed as null and zeros, and both callbacks do nothing;
        // tests check the result through the database.
        ManagementRoom.getInstance().openExisting(issueId, username, client, title, userId,
                roomId, channel, channelName, null, 0, 0, 0, new IssueNetworking.IIssueOpenRoom() {
                    @Override
                    public void success(String key, Issue issue) {
                    }

                    @Override
                    public void error() {
                    }
                });
    }

    @Test
    public void aNewQuestionSpendsACreditOpensTheRoomAndShowsItAndWithNoCreditLeftTheSubscriptionOpens() throws Exception {
        // Firebase keys cannot contain '.', so the client key is the email with '.' replaced by
        // '%' (consulta1@example%com for the first test).
        String email = "consulta" + (++users) + "@example.com";
        AppHost.loggedIn(email);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(com.sos.escolar.R.id.main_pager)).setCurrentItem(2);
        AppHost.waitFor("the tutor's tab", () -> main.findViewById(R.id.activity_main_rfab) != null);

        main.findViewById(R.id.activity_main_rfab).performClick();
        // Child 2 of the menu layout holds the channels, and its first child is the channel the
        // question goes to.
        ViewGroup channels = (ViewGroup) ((ViewGroup) main.findViewById(R.id.activity_main_rfal)).getChildAt(2);
        channels.getChildAt(0).performClick();
        AppHost.waitFor("the new room's dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = find(dialog.getWindow().getDecorView(), EditText.class);
        title.setText("No entiendo las fracciones");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppHost.waitFor("the new room", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && MessageChatActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Intent room = shadowOf(app).getNextStartedActivity();
        String issueId = room.getStringExtra("key.id.issue");
        String client = email.replace('.', '%');
        // The room must appear under the student's personal issues and in the preview with channel
        // mates. The trial pack must show 1 as its counter once the question is made.
        assertNotNull(read("personal/" + client + "/issues/" + issueId));
        assertEquals("mates", read("preview/issues/" + issueId + "/supportChannels"));
        assertEquals(1, (int) DB.getUser(app).issuesPack.get(User.ISSUE_PACK_TRIAL).counter);

        // Registers one more question straight on the backend, then reloads the user so the app
        // sees the new pack state before the next tap.
        WebServices.registerNewIssue(DB.getAuthCookie(app), "support-channel-mates", null);
        Procesos.getUserInfo(app);
        // Earlier started activities are cleared, so the next assertion reads only what this tap
        // starts.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.activity_main_rfab).performClick();
        channels.getChildAt(0).performClick();
        assertEquals(DossierSuscripcionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A student's room opened as the app opens it, and the student's chat screen on it. */
    private MessageChatActivity room(String email, String issueId) throws Exception {
        // Every room made this way uses channel mates and room id 7/channel/mates, and has nothing
        // in it before the screen opens.
        return room(email, issueId, "7/channel/mates", null);
    }

    /** @param before what the room holds before the student opens it, sent as the app sends it */
    private MessageChatActivity room(String email, String issueId, String roomId, Runnable before) throws Exception {
        AppHost.loggedIn(email);
        String client = email.replace('.', '%');
        // The room is opened and the looper idled before the screen starts, so the screen finds
        // the room already in the database.
        openRoom(issueId, "Ana Ruiz", client, "7/CONTACTA/Duda", 7, roomId, "mates", "Matemáticas");
        ShadowLooper.idleMainLooper();
        // Anything the room must hold before the student looks, such as a proposal, a call state
        // or messages, is written here, before the activity is built.
        if (before != null) {
            before.run();
            ShadowLooper.idleMainLooper();
        }
        MessageChatActivity chat = Robolectric.buildActivity(MessageChatActivity.class,
                chatScreen("client", client, issueId, "Duda", email, "Ana Ruiz").putExtra("key.room.id", roomId)).setup().get();
        AppHost.waitFor("the room", () -> true);
        return chat;
    }

    /** The chat screen on a room of the channel mates, with the extras that the rooms' list gives it. */
    static Intent chatScreen(String rol, String client, String issueId, String title, String email, String username) {
        Bundle bundle = new Bundle();
        bundle.putString("key.rol", rol);
        bundle.putString("key.id.uid", client);
        bundle.putString("key.id.issue", issueId);
        bundle.putString("key.name.room", title);
        bundle.putString("key.user.email", client);
        bundle.putString("key.email", email);
        bundle.putString("key.username", username);
        bundle.putString("key.channel", "mates");
        return new Intent(RuntimeEnvironment.getApplication(), MessageChatActivity.class).putExtras(bundle);
    }

    private static Fragment chatFragment(MessageChatActivity chat) {
        return chat.getSupportFragmentManager().findFragmentByTag("MessageChatFragment");
    }

    /** The only message of the room, once it has a link. */
    private Map<?, ?> uploadedMessage(String issueId) {
        // Takes the first message of the room's map, so it is only meant for rooms with one
        // message. It keeps waiting while the link is missing or empty, meaning the upload has not
        // finished.
        AtomicReference<Map<?, ?>> message = new AtomicReference<>();
        AppHost.waitFor("the uploaded message", () -> {
            Object messages = read("messages/" + issueId);
            if (messages instanceof Map && !((Map<?, ?>) messages).isEmpty()) {
                Map<?, ?> first = (Map<?, ?>) ((Map<?, ?>) messages).values().iterator().next();
                if (first.get("link") != null && !"".equals(first.get("link"))) {
                    message.set(first);
                    return true;
                }
            }
            return false;
        });
        return message.get();
    }

    @Test
    public void aPhotoFromTheGalleryGoesThroughTheEditorIsUploadedAndOpensInThePreview() throws Exception {
        MessageChatActivity chat = room("foto" + (++users) + "@example.com", "issue-foto-" + users);
        File image = new File(app.getFilesDir(), "pizarra.png");
        // An 8 by 8 PNG gives the gallery a real image file to decode.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request code 201 is the gallery pick. The chosen file's uri goes in the result data.
        chatFragment(chat).onActivityResult(201, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        edited(chat);

        Map<?, ?> message = uploadedMessage("issue-foto-" + users);
        assertEquals("image", message.get("type"));
        // The link is parsed as a uri, and its path must exist on this device's disk.
        assertTrue(new File(Uri.parse((String) message.get("link")).getPath()).exists());

        AppHost.waitFor("the photo in the conversation", () -> chat.findViewById(R.id.photoMessageIV) != null);
        chat.findViewById(R.id.photoMessageIV).performClick();
        AppHost.waitFor("the preview", () -> {
            Intent next = shadowOf(chat).peekNextStartedActivity();
            return next != null && PreviewChatActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The preview must receive the image's address.
        assertNotNull(shadowOf(chat).getNextStartedActivity().getStringExtra("key.url.image"));
    }

    /** The device's media provider, as far as the camera's intent needs it: a scanned file keeps its own uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Returns the scanned path's own file uri as the stream, so the camera's intent gets
            // back the same file it wrote.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the framework the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The editor that the chat started hands its image back to the chat. */
    private static void edited(MessageChatActivity chat) {
        // Takes the editor intent that the chat started for a result, and runs the editor on it.
        // Its result code and data go back to the chat fragment under request 203.
        Intent edit = shadowOf(chat).getNextStartedActivityForResult().intent;
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        chatFragment(chat).onActivityResult(203, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void aPhotoFromTheCameraAndADrawingOnTheBoardAreEditedAndSent() throws Exception {
        String cameraIssue = "issue-camara-" + (++users);
        MessageChatActivity chat = room("camara" + users + "@example.com", cameraIssue);
        // The permission and a registered activity answering ACTION_IMAGE_CAPTURE let the camera
        // intent resolve and start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera";
        cameraApp.activityInfo.name = "camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        chat.findViewById(R.id.cameraPhotoFAB).performClick();
        // The chat names the output file in EXTRA_OUTPUT, and the test writes an 8 by 8 PNG there,
        // as a camera would.
        Uri photo = shadowOf(chat).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The app's process ends while the camera is open, and the chat comes back from its saved state.
        Bundle saved = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(chat, saved);
        chat.finish();
        // Clearing the fragment's static photo uri forces the restored chat to get the photo's
        // path back from the saved state alone.
        ReflectionHelpers.setStaticField(MessageChatFragment.class, "photoUri", null);
        MessageChatActivity back = Robolectric.buildActivity(MessageChatActivity.class, chat.getIntent()).setup(saved).get();
        // Request 202 is the camera. A null result intent matches a camera that only writes to the
        // output file.
        chatFragment(back).onActivityResult(202, Activity.RESULT_OK, null);
        edited(back);
        Map<?, ?> photoMessage = uploadedMessage(cameraIssue);
        assertEquals("image", photoMessage.get("type"));
        // A width of 8 shows the uploaded file is the picture written to the camera's output, not
        // some other image.
        assertEquals(8, BitmapFactory.decodeFile(Uri.parse((String) photoMessage.get("link")).getPath()).getWidth());

        String boardIssue = "issue-pizarra-" + (++users);
        MessageChatActivity board = room("pizarra" + users + "@example.com", boardIssue);
        board.findViewById(R.id.galleryPhotoFAB).performClick();
        ShadowLooper.idleMainLooper();
        AdapterView<?> options = find(board.getWindow().getDecorView(), AdapterView.class);
        // The gallery button shows a list of options, and index 1 is the one that leads to the
        // drawing board.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        edited(board);
        assertEquals("image", uploadedMessage(boardIssue).get("type"));
    }

    @Test
    public void aFileIsSentUploadedAndTheOtherSideDownloadsAndOpensIt() throws Exception {
        MessageChatActivity chat = room("fichero" + (++users) + "@example.com", "issue-fichero-" + users);
        File document = new File(app.getFilesDir(), "apuntes.txt");
        try (FileOutputStream out = new FileOutputStream(document)) {
            out.write("Apuntes de fracciones".getBytes(StandardCharsets.UTF_8));
        }
        // Request 204 is the file pick. The uploaded message must have type file, and its
        // downloaded content must match the bytes written.
        chatFragment(chat).onActivityResult(204, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        Map<?, ?> message = uploadedMessage("issue-fichero-" + users);
        assertEquals("file", message.get("type"));

        File received = download((String) message.get("link"), "descargado.txt");
        assertEquals("Apuntes de fracciones", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aTutorsMessageArrivingByPushIsMarkedReceivedAndNotifiedWithItsRoomToOpen() throws Exception {
        String email = "aviso" + (++users) + "@example.com";
        String issueId = "issue-aviso-" + users;
        AppHost.loggedIn(email);
        String client = email.replace('.', '%');
        openRoom(issueId, "Ana Ruiz", client, "7/CONTACTA/Duda", 7, "7/channel/mates", "mates", "Matemáticas");
        // The tutor's message m1 is written to the room first, so the push refers to a message
        // that exists and can be marked received.
        MessageNetworking.getInstance().sendMessage("m1", issueId, "tutor@escolar%test", client, tutorMessage("Hola", "text"));
        ShadowLooper.idleMainLooper();

        // Builds the push data the tutor's side sends: room, message, sender and the
        // notification's title and body.
        Map<String, String> data = new HashMap<>();
        data.put("uid_issue", issueId);
        data.put("uid_message", "m1");
        data.put("user_id", "7");
        data.put("email_issue", email);
        data.put("name_issue", "7/CONTACTA/Duda");
        data.put("title", "Tomás");
        data.put("body", "Hola");
        data.put("type", "text");
        data.put("sender", "admin");
        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage("fcm", data));

        // Receiving the push must set the message's received time in the database and show a
        // notification that opens this room as the client.
        AppHost.waitFor("the message received", () -> read("messages/" + issueId + "/m1/receivedTimestamp") != null);
        Intent open = notificationShowing("Hola");
        assertEquals(MessageChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(issueId, open.getStringExtra("key.id.issue"));
        assertEquals("client", open.getStringExtra("key.rol"));

        // A second push for another room must show a notification whose intent carries that other
        // room's id.
        data.put("uid_issue", issueId + "-otra");
        data.put("body", "Otra duda");
        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage("fcm", data));
        assertEquals(issueId + "-otra", notificationShowing("Otra duda").getStringExtra("key.id.issue"));
        // The manifest must route the messaging and instance-id actions to these two services.
        assertEquals(NotificationService.class.getName(), app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);
        assertEquals(MyFirebaseInstanceIDService.class.getName(), app.getPackageManager().resolveService(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);
    }

    /** The intent that the shown notification with this text opens. */
    private Intent notificationShowing(String text) {
        // Matches on the notification's content text, and throws when none matches, so a missing
        // notification fails the test here.
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (text.equals(shadowOf(notification).getContentText().toString())) {
                return shadowOf(notification.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("No notification shows " + text);
    }

    @Test
    public void theStudentPicksOneOfTheDatesTheTutorProposed() throws Exception {
        String email = "cita" + (++users) + "@example.com";
        String issueId = "issue-cita-" + users;
        String client = email.replace('.', '%');
        Issue.ProposeDateOptions options = new Issue.ProposeDateOptions();
        options.state = "PENDING";
        options.proposeDateList = new ArrayList<>();
        // Two proposals one day apart (86,400,000 ms), each one hour long (3,600,000 ms). Picking
        // list index 1 selects the second, so the accepted start must be 1,800,086,400,000.
        for (long start : new long[]{1_800_000_000_000L, 1_800_086_400_000L}) {
            Issue.ProposeDate date = new Issue.ProposeDate();
            date.startTimestamp = start;
            date.endTimestamp = start + 3_600_000L;
            options.proposeDateList.add(date);
        }
        MessageChatActivity chat = room(email, issueId, "7/channel/mates",
                () -> IssueNetworking.setProposeDateOptions(issueId, client, options));
        // The top panel text shows the app has read the pending proposal.
        AppHost.waitFor("the proposal", () -> "Elige tu cita ahora".contentEquals(((TextView) chat.findViewById(R.id.topPanelTV)).getText()));

        chat.findViewById(R.id.topPanelCL).performClick();
        AlertDialog dates = (AlertDialog) ShadowDialog.getLatestDialog();
        dates.getListView().performItemClick(null, 1, 1);
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String proposal = "personal/" + client + "/issues/" + issueId + "/proposeDateOptions";
        AppHost.waitFor("the chosen date", () -> "ACCEPTED".equals(read(proposal + "/state")));
        assertEquals(1_800_086_400_000L, read(proposal + "/acceptedDate/startTimestamp"));
    }

    @Test
    public void theStudentAcceptsTheTutorsVideoCallAndJoinsItOnceConnected() throws Exception {
        String email = "video" + (++users) + "@example.com";
        String issueId = "issue-video-" + users;
        String client = email.replace('.', '%');
        MessageChatActivity chat = room(email, issueId, "7/channel/mates",
                () -> IssueNetworking.setVideoCallState(issueId, client, "INVITED_FROM_ADMIN"));
        // Camera and microphone are granted before accepting, so accepting does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TextView accept = chat.findViewById(R.id.topPanelBT1);
        AppHost.waitFor("the invitation", () -> "Aceptar videollamada".contentEquals(accept.getText()));

        accept.performClick();
        String room = "personal/" + client + "/issues/" + issueId;
        AppHost.waitFor("the acceptance", () -> "ACCEPTED_FROM_CLIENT".equals(read(room + "/videoCallState")));
        // Writes the connected state with the call's id, as the tutor's side does, and the call
        // view must then become visible.
        IssueNetworking.setVideoCallState(issueId, client, "CONNECTED", "video-client-" + issueId);
        AppHost.waitFor("the call", () -> chat.findViewById(R.id.videocallCV).getVisibility() == View.VISIBLE);
        assertEquals("FINISHED", read(room + "/videoCallState"));
    }

    @Test
    public void aNewIdFromThePushServiceIsHandedToTheAppsService() throws Exception {
        // The push service's own registration (a server here out of reach) gives the device its id.
        Field current = OneSignal.class.getDeclaredField("currentSubscriptionState");
        current.setAccessible(true);
        Method setUserId = OSSubscriptionState.class.getDeclaredMethod("setUserId", String.class);
        setUserId.setAccessible(true);
        setUserId.invoke(current.get(null), "push-id-" + (++users));
        ShadowLooper.idleMainLooper();
        String handedOn = null;
        // Drains every started service and keeps the id from the last push-id intent. Its action
        // and the id extra must match the values SwingIntentService reads.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.norreto.sswing.action.UPDATE_PUSH_NOTIFICATION_USER_ID".equals(started.getAction())) {
                handedOn = started.getStringExtra("id");
            }
        }
        assertEquals("push-id-" + users, handedOn);
    }

    private static Message tutorMessage(String text, String type) {
        // ServerValue.TIMESTAMP lets the database fill in the message time. The sender key and
        // role mark it as the tutor's.
        return new Message(text, type, ServerValue.TIMESTAMP, "tutor@escolar%test", "Tomás", false, "admin");
    }

    @Test
    public void aLessonMessageAndTheMenuOpenTheLesson() throws Exception {
        String email = "leccion" + (++users) + "@example.com";
        String issueId = "issue-leccion-" + users;
        // The room id ends in 101, the lesson the menu opens. The lesson message's text 100 is the
        // lesson the message opens.
        MessageChatActivity chat = room(email, issueId, "7/channel/mates/101", () -> MessageNetworking.getInstance()
                .sendMessage(null, issueId, "tutor@escolar%test", email.replace('.', '%'), tutorMessage("100", "lesson")));
        AppHost.waitFor("the lesson message", () -> chat.findViewById(R.id.recommendedLessonTV) != null);
        ((View) chat.findViewById(R.id.recommendedLessonTV).getParent()).findViewById(R.id.messageChatTV).performClick();
        Intent lesson = shadowOf(app).getNextStartedActivity();
        assertEquals(100, ((Leccion) lesson.getSerializableExtra("leccion")).id_leccion);

        shadowOf(chat).clickMenuItem(R.id.action_goToLesson);
        assertEquals(101, ((Leccion) shadowOf(app).getNextStartedActivity().getSerializableExtra("leccion")).id_leccion);

        // For 999, no activity starts.
        SOSChat.getConfig().goLesson(chat, "999");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theReceivedAndReadMarksReachTheSendersMessageAndTheRoomList() throws Exception {
        String email = "marcas" + (++users) + "@example.com";
        String issueId = "issue-marcas-" + users;
        String client = email.replace('.', '%');
        MessageChatActivity chat = room(email, issueId);
        ((EditText) chat.findViewById(R.id.messageTextET)).setText("¿Me ayudas?");
        chat.findViewById(R.id.sendMessageFAB).performClick();
        AppHost.waitFor("the message", () -> read("messages/" + issueId) != null);
        String key = (String) ((Map<?, ?>) read("messages/" + issueId)).keySet().iterator().next();

        // Marks the student's message received and then read, as the other side's app does.
        MessageNetworking.getInstance().setMessageReceived(issueId, key, client, false);
        MessageNetworking.getInstance().setMessageReaded(issueId, key, client);
        // Both marks must reach the room summaries (read on the personal copy, received on the
        // preview) and the first message's status in the list.
        AppHost.waitFor("the read mark", () -> read("personal/" + client + "/issues/" + issueId + "/lastMessage/readedTimestamp") != null);
        assertNotNull(read("preview/issues/" + issueId + "/lastMessage/receivedTimestamp"));
        RecyclerView messages = chat.findViewById(R.id.messagesRW);
        AppHost.waitFor("the read message", () -> ((MessageChatAdapter) messages.getAdapter()).getElement(0).getStatus() == MessageMVP.STATUS.READED);
    }

    @Test
    public void pullingToRefreshLoadsOlderMessages() throws Exception {
        String email = "paginas" + (++users) + "@example.com";
        String issueId = "issue-paginas-" + users;
        // Thirty messages are written before the screen opens. The first load shows
        // QUERY_NUMBER_MAX of them, and a refresh must bring the count to all 30.
        MessageChatActivity chat = room(email, issueId, "7/channel/mates", () -> {
            for (int i = 0; i < 30; i++) {
                MessageNetworking.getInstance().sendMessage(null, issueId, "tutor@escolar%test", email.replace('.', '%'),
                        tutorMessage("Mensaje " + i, "text"));
            }
        });
        RecyclerView messages = chat.findViewById(R.id.messagesRW);
        AppHost.waitFor("the last messages", () -> messages.getAdapter().getItemCount() == MessageChatPresenter.QUERY_NUMBER_MAX);
        ((SwipeRefreshLayout.OnRefreshListener) chatFragment(chat)).onRefresh();
        AppHost.waitFor("the older messages", () -> messages.getAdapter().getItemCount() == 30);
    }

    @Test
    public void aClosedRoomIsRatedOnTheRoomAndOnTheBackend() throws Exception {
        String email = "valora" + (++users) + "@example.com";
        String issueId = "issue-valora-" + users;
        String client = email.replace('.', '%');
        MessageChatActivity chat = room(email, issueId);
        // Closing the room on the admin's side must make the rating form appear.
        IssueAdminNetworking.setRoomStatus(issueId, client, "mates", false);
        AppHost.waitFor("the rating", () -> chat.findViewById(R.id.rateLayout).getVisibility() == View.VISIBLE);
        ((RatingBar) chat.findViewById(R.id.rateStarsRB)).setRating(4);
        ((EditText) chat.findViewById(R.id.rateCommentET)).setText("Muy clara");
        chat.findViewById(R.id.rateSendBT).performClick();
        // The database returns whole numbers as Long, so the stars are compared with Long 4, not
        // int 4.
        AppHost.waitFor("the stars on the room", () -> Long.valueOf(4).equals(read("personal/" + client + "/issues/" + issueId + "/rateStars")));
        assertEquals("Muy clara", read("preview/issues/" + issueId + "/rateComments"));
    }

    /** The other side's download of a message's file. */
    private File download(String link, String name) {
        AtomicReference<File> received = new AtomicReference<>();
        // The download goes to a cache file. The two null arguments and the empty progress
        // callback are not needed by the test.
        new FileStorage().download(link, new Download(new File(app.getCacheDir(), name), null, null) {
            @Override
            public void onSuccess(File file, MessageMVP messageMVP, MessageDTO messageDTO) {
                received.set(file);
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        AppHost.waitFor("the download", () -> received.get() != null);
        return received.get();
    }

    static void touch(View view, int action) {
        // A touch at time 0 and position (0, 0). Idling the looper runs the view's touch handling
        // before the next step.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aVoiceNoteOfMoreThanTwoSecondsIsSentUploadedAndPlayedAndAShorterOneIsNot() throws Exception {
        String email = "voz" + (++users) + "@example.com";
        String issueId = "issue-voz-" + users;
        MessageChatActivity chat = room(email, issueId);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View send = chat.findViewById(R.id.sendMessageFAB);

        // The press starts the recording. The test writes four bytes into the recorder's path so
        // the note has a file to upload.
        touch(send, MotionEvent.ACTION_DOWN);
        // The microphone (a device: a shadow here) records into the recorder's file.
        Files.write(new File(MediaRecorderUtil.getInstance().getPath()).toPath(), new byte[]{1, 2, 3, 4});
        // Sleeping 2,100 ms makes the note longer than two seconds. The press and release at 1059
        // and 1060 come with no pause, and that note must not be sent, leaving one message.
        Thread.sleep(2100);
        touch(send, MotionEvent.ACTION_UP);
        Map<?, ?> message = uploadedMessage(issueId);
        assertEquals("audio", message.get("type"));

        touch(send, MotionEvent.ACTION_DOWN);
        touch(send, MotionEvent.ACTION_UP);
        AppHost.waitFor("the short note dropped", () -> true);
        assertEquals(1, ((Map<?, ?>) read("messages/" + issueId)).size());

        File received = download((String) message.get("link"), "voz.m4a");
        // Registers the file as media of 3,000 ms with no preparation delay, which the Robolectric
        // media player needs before it will play a source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(received.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AtomicReference<String> playing = new AtomicReference<>();
        MediaPlayerUtil player = SingleMediaPlayerUtil.getInstance().newMediaPlayer(received.getPath());
        player.addVoiceListener(new MediaPlayerUtil.VoiceListener() {
            @Override
            public void onStart(String fileName) {
                playing.set(fileName);
            }

            @Override
            public void onStop(String fileName) {
            }

            @Override
            public void onError(String fileName) {
            }

            @Override
            public void onRelease(String fileName) {
            }

            @Override
            public void onPosition(int positionMs, int duration) {
            }
        });
        player.onPreparedAndStart();
        // The player's start callback must report the downloaded file's path.
        AppHost.waitFor("the voice playing", () -> received.getPath().equals(playing.get()));
        // Releases the players held by the shared util, so none stays open into later tests.
        SingleMediaPlayerUtil.getInstance().releaseAll();
    }

    /** The first view of the type in the tree below the view. */
    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and in child order: the view itself comes first, then each child's subtree.
        // Non-groups end the search, and null comes back when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
