/*
 * Drives the rooms list shown by IssuesFragment. After setRol, setEmail and setUserEmail are
 * called, onSubscribe registers for bus events and marks the user online, and loadDataRooms starts
 * room queries through either the admin or the client networking object, chosen by rol. Each issue
 * change then comes back through onIssueUpdate, is turned into a Room and is added, updated or
 * removed in the fragment. For admins the query is chosen from shared state: the configured
 * channels, the current channel and an optional client filter. AvatarUtil resolves room images
 * from a static cache, and late downloads reach the view as UserAvatarListener events.
 */
package com.braranex.www.chat.mvp.presenter.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.utils.CoreUtils;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.SOSEventBus;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.model.Issue;
import com.braranex.www.chat.model.Message;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.braranex.www.chat.mvp.model.Room;
import com.braranex.www.chat.mvp.view.adapter.RoomChatAdapter;
import com.braranex.www.chat.mvp.view.fragment.IssuesFragment;
import com.braranex.www.chat.networking.IssueAdminNetworking;
import com.braranex.www.chat.networking.IssueNetworking;
import com.braranex.www.chat.networking.KeepOnline;
import com.braranex.www.chat.networking.MessageNetworking;
import com.braranex.www.chat.networking.PersonalNetworking;
import com.braranex.www.chat.networking.listener.IssueNetworkingListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainChatPresenter implements IMainChatPresenter, IssueNetworkingListener {

    private static final String TAG = "MainChatPresenter";
    private String email;
    private String rol;
    private String userEmail;

    private IssuesFragment mainChatView;
    private IssueNetworking issueNetworking = new IssueNetworking(this);
    private IssueAdminNetworking issueAdminNetworking = new IssueAdminNetworking(this);

    /**
     * Decides whether onUnsubscribe marks the user offline; roomSelected clears it so that moving
     * into a chat does not drop presence.
     */
    private boolean setOffLineOnStop = true;
    private KeepOnline keepOnline;
    private ChannelMVP[] clientChannels;
    private ChannelMVP[] adminChannels;
    // Current admin channel
    private ChannelMVP currentAdminChannel;
    /**
     * Client email used by admins to filter rooms; when set, it takes precedence over
     * currentAdminChannel.
     */
    private String currentAdminClientFilter;

    /**
     * The context argument is not kept; KeepOnline is built around the fragment.
     */
    public MainChatPresenter(Context context, IssuesFragment mainChatView) {
        keepOnline = new KeepOnline(mainChatView);
        this.mainChatView = mainChatView;
    }

    @Override
    public void onSubscribe() {
        // Registering makes the @Subscribe methods below receive events; onUnsubscribe undoes it,
        // so the two calls must be paired.
        EVENT_BUS.register(this);
        // Presence is reported asynchronously, and only the callback starts or stops the
        // keep-online loop, using the result it receives.
        PersonalNetworking.getInstance().setOnline(userEmail, new PersonalNetworking.ConnectedListener() {
            @Override
            public void onConnected(boolean online) {
                keepOnline.keepOnline(online);
            }
        });

        // Reset on every subscribe, so returning from a chat restores going offline on a later
        // stop.
        setOffLineOnStop = true;
    }

    @Override
    public void onUnsubscribe(boolean forceLogout) {
        EVENT_BUS.unregister(this);

        // Dejar de mantener online
        keepOnline.keepOnline(false);

        // Reads rol directly, so setRol must have been called before unsubscribing; only the
        // listeners of the networking object that rol selects are removed.
        if (rol.equalsIgnoreCase("admin")) {
            issueAdminNetworking.removeListeners();
        } else {
            issueNetworking.removeListeners();
        }

        // A forced logout always goes offline, even when a chat was just opened.
        if (forceLogout || setOffLineOnStop) {
            PersonalNetworking.getInstance().setOffline();
        }
    }

    /**
     * Packs the selected room into the extras the chat screen reads, then opens it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void roomSelected(RoomChatAdapter.RoomEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString("key.rol", rol);
        bundle.putString("key.id.uid", event.getRoom().getUID());
        // The issue key doubles as the room key for the chat screen.
        bundle.putString("key.id.issue", event.getRoom().getKey());//is the Key of room
        bundle.putString("key.name.room", StringUtil.getTitle(event.getRoom().getName()));
        bundle.putString("key.user.email", event.getRoom().getUID());
        bundle.putString("key.email", email);
        bundle.putString("key.username", event.getRoom().getUsername());//is the Username of a room
        bundle.putBoolean("key.lock", event.getRoom().isLock());
        bundle.putString("key.room.id", event.getRoom().getRoomId());
        bundle.putString("key.channel", event.getRoom().getIssue().getSupportChannels());

        // Cleared before navigating so that the stop caused by opening the chat keeps the user
        // online.
        setOffLineOnStop = false;
        mainChatView.goActivityChat(bundle);
    }

    /**
     * Maps each child event to one view operation; only an added room also refreshes the chat
     * counter, and other event types are ignored.
     */
    @Override
    public void onIssueUpdate(final String keyIssue, final Issue issue, int eventType) {
        Crashlytics.log(Log.DEBUG, TAG, "roomManagement, eventType: " + eventType + ", keyIssue: " + keyIssue);

        final Room newRoom = getRoomFromIssue(keyIssue, issue);

        // Si el Issue no tiene roomId/email/uid, se descarta.
        if (newRoom == null) {
            return;
        }

        switch (eventType) {
            case IssueNetworkingListener.ON_CHILD_ADDED:
                mainChatView.addRoomInRecycler(newRoom);
                mainChatView.updateChatCounter();
                break;
            case IssueNetworkingListener.ON_CHILD_CHANGED:
                mainChatView.updateRoomInRecycler(newRoom);
                break;
            case IssueNetworkingListener.ON_CHILD_REMOVED:
                mainChatView.removeRoomInRecycler(newRoom);
                break;
        }
    }

    /**
     * Builds the view Room for an issue, or returns null when StringUtil.empty flags its room id,
     * email and uid, which makes onIssueUpdate drop the event.
     */
    private Room getRoomFromIssue(String keyIssue, Issue issue) {
        if (StringUtil.empty(issue.getRoomId(), issue.getEmail(), issue.getUid())) {
            String msg = "Sala: " + keyIssue + " sin información, generada desde servidor, se descarta";
            Log.d(TAG, msg);
            Crashlytics.log(Log.DEBUG, TAG, msg);
            return null;
        }

        Crashlytics.log(Log.DEBUG, TAG, "getRoomFromIssue, Issue: " + issue);
        String lastUsername = null;
        String lastMessageStr = "";
        String lastType = null;
        Message lastMessage = issue.getLastMessage();
        if (lastMessage != null) {
            lastUsername = lastMessage.getUsername();
            lastMessageStr = StringUtil.safeString(lastMessage.getMessage());
            lastType = lastMessage.getType();
        }

        // The timestamp is cast to Long, so any other stored type would throw here.
        Long lastUpdateTimestamp = (Long) issue.getLastUpdateTimestamp();

        // A missing timestamp is reported as a non-fatal exception and replaced with 0, so the
        // room is still shown.
        if (lastUpdateTimestamp == null) {
            RuntimeException e = new RuntimeException("lastUpdateTimestamp is null on issue: " + keyIssue);
            Crashlytics.logException(e);
            lastUpdateTimestamp = 0l;
        }

        // count y status
        Room newRoom = new Room(
                issue,
                keyIssue,
                issue.getIssueName(),
                lastUsername,
                lastMessageStr,
                lastType,
                issue.getCount(),
                lastUpdateTimestamp,
                !issue.getStatus(),
                issue.getUsername(),
                issue.getUid(),
                issue.getRoomId());
        // Cargar avatar
        String ownerAvatar = AvatarUtil.getOwnerAvatar(newRoom, rol);
        // The image is set only for a real URL; an empty result or the DEFAULT_AVATAR marker
        // leaves the Room's own image, and a still-pending download arrives later through
        // avatar().
        if (!AvatarUtil.DEFAULT_AVATAR.equals(ownerAvatar) && !StringUtil.empty(ownerAvatar)) {
            newRoom.setImage(ownerAvatar);
        }
        return newRoom;
    }

    /**
     * Delivered on the main thread so the fragment can update the channel badges directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void channelCount(IssueAdminNetworking.ChannelCountListener event) {
        mainChatView.updateChannelCount(event.channel, event.totalCount);
    }

    /**
     * Receives the URL posted when AvatarUtil finishes a download and lets the fragment apply it
     * to every room with that uid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void avatar(UserAvatarListener event) {
        mainChatView.updateRoomsAvatar(event.uid, event.urlAvatar);
    }

    /**
     * Admins load rooms for the current filter or channel and also start listening to the total
     * counts of all admin channels; any other rol loads only its own rooms by userEmail.
     */
    @Override
    public void loadDataRooms() {
        if ("admin".equals(rol)) {
            loadAdminDataRooms();
            issueAdminNetworking.listenTotalCountByChannels(adminChannels);
        } else {
            issueNetworking.getRooms(userEmail);
        }
    }

    /**
     * Chooses the admin query: a client filter wins; otherwise a null current channel means all
     * admin channels. For example, with channels [A, B] and no filter, the default after setRol is
     * getRoomsByChannel(A), and loadDataRooms(null) switches to getRoomsByChannels([A, B]).
     */
    private void loadAdminDataRooms() {
        if (CoreUtils.empty(currentAdminClientFilter)) {
            if (currentAdminChannel == null) {
                issueAdminNetworking.getRoomsByChannels(adminChannels);
            } else {
                issueAdminNetworking.getRoomsByChannel(currentAdminChannel);
            }
        } else {
            issueAdminNetworking.getRoomsByClient(currentAdminClientFilter);
        }
    }

    /**
     * Carga los issues según su canal de preferencia.
     * Si el canal recibido es NULL, se busca entre todos los canales.
     *
     * @param channel
     */
    public void loadDataRooms(@Nullable ChannelMVP channel) {
        // Non-admin roles are ignored here.
        if ("admin".equals(rol)) {
            // Cargar las rooms del canal seleccionado.
            currentAdminChannel = channel;
            currentAdminClientFilter = null;
            loadAdminDataRooms();
            // Actualizar los contadores de todos los canales.
            issueAdminNetworking.listenTotalCountByChannels(adminChannels);
        }
    }

    /**
     * Admins switch to a client-filtered query; an empty filter, as judged by CoreUtils.empty,
     * falls back to the channel query. Non-admins just reload their own rooms.
     */
    public void loadClientRooms(@Nullable String clientEmail) {
        if ("admin".equals(rol)) {
            // Cargar las rooms filtradas por cliente.
            currentAdminClientFilter = clientEmail;
            loadAdminDataRooms();
        } else {
            issueNetworking.getRooms(userEmail);
        }
    }

    @Override
    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Also loads the channel list for the role; it must run before loadDataRooms and
     * onUnsubscribe, which both depend on rol.
     */
    @Override
    public void setRol(String rol) {
        this.rol = rol;
        // Cargar todos los canales
        if ("admin".equals(rol)) {
            adminChannels = SOSChat.getConfig().getAdminChannels();
            // With no admin channels currentAdminChannel stays null, so the admin query goes to
            // getRoomsByChannels with the empty array.
            if (adminChannels.length > 0) {
                currentAdminChannel = adminChannels[0];
            }
        } else {
            clientChannels = SOSChat.getConfig().getClientChannels();
        }
    }

    public ChannelMVP[] getClientChannels() {
        return clientChannels;
    }

    public ChannelMVP[] getAdminChannels() {
        return adminChannels;
    }

    public ChannelMVP getCurrentAdminChannel() {
        return currentAdminChannel;
    }

    /**
     * Resets the unread count of room key; only rol "client" uses the client call with userEmail,
     * and every other rol takes the admin path.
     */
    public void setCountZero(String key) {
        // Poner count en 0
        if ("client".equals(rol)) {
            MessageNetworking.getInstance().updateLastMessageFromClient(userEmail, key);
        } else {
            MessageNetworking.getInstance().updateLastMessageFromAdmin(key);
        }
    }

    /**
     * Bus event carrying a downloaded avatar URL for a uid; its fields are public because the
     * subscriber reads them directly.
     */
    public static class UserAvatarListener {
        public String uid, urlAvatar;

        public UserAvatarListener(String uid, String urlAvatar) {
            this.uid = uid;
            this.urlAvatar = urlAvatar;
        }
    }

    /**
     * Resolves room and user avatars, with a static, process-wide cache of downloaded URLs and a
     * set of uids whose download is in flight.
     */
    public static class AvatarUtil {


        /**
         * Marker cached when a user has no avatar, so that user is not requested again and callers
         * can tell it apart from a real URL.
         */
        public static String DEFAULT_AVATAR = "default";
        private static Map<String, String> TEMP_AVATARS = new HashMap<>();
        /**
         * Uids with an outstanding request; a concurrent map because it is checked on the caller's
         * thread and cleared in the download callback.
         */
        private static ConcurrentHashMap<String, Boolean> REQUEST_UID = new ConcurrentHashMap<>();

        public static String getOwnerAvatar(Room room, String rol) {
            return getOwnerAvatar(room.getRoomId(), room.getUID(), rol);
        }

        /**
         * Prefers the configured photo for roomId; a failure there is printed and counts as no
         * photo. The user avatar is used instead when no photo was found, or when rol is admin and
         * showUsernameToAdmin(roomId) holds, since && binds before ||.
         */
        public static String getOwnerAvatar(String roomId, String uid, String rol) {
            // Obtener URL de perfil
            String avatar = null;
            if (!StringUtil.empty(roomId)) {
                try {
                    avatar = SOSChat.getConfig().getPhoto(roomId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Validar si podemos cargar desde el request de usuario.
            boolean loadFromUid = StringUtil.empty(avatar) ||
                    "admin".equals(rol) && SOSChat.getConfig().showUsernameToAdmin(roomId);

            if (loadFromUid) {
                avatar = getUserAvatar(uid);
            }

            return avatar;
        }

        /**
         * Returns the cached URL, or null while nothing is cached yet. For example, the first call
         * for uid u returns null and starts a download; a second call before the reply also
         * returns null without a new request; after the reply it returns the URL or
         * DEFAULT_AVATAR.
         */
        public static String getUserAvatar(final String userId) {
            String urlAvatar = null;
            if (!StringUtil.empty(userId)) {
                urlAvatar = TEMP_AVATARS.get(userId);
                // The in-flight check keeps repeated calls from starting duplicate downloads for
                // one uid.
                if (StringUtil.empty(urlAvatar) && !REQUEST_UID.containsKey(userId)) {
                    REQUEST_UID.put(userId, true);
                    // Descargar.
                    IssueNetworking.getUserAvatar(userId,
                            new IssueNetworking.UserAvatarCallback() {
                                @Override
                                public void userAvatar(String uid, String urlAvatar) {
                                    // An empty reply is stored as DEFAULT_AVATAR so the cache
                                    // check above stops further requests.
                                    if (StringUtil.empty(urlAvatar)) {
                                        urlAvatar = DEFAULT_AVATAR;
                                    }
                                    TEMP_AVATARS.put(uid, urlAvatar);
                                    // Notificar a la vista del avatar.
                                    SOSEventBus.getInstance().post(new UserAvatarListener(userId, urlAvatar));
                                    // Cleared only after caching and posting, so a call made in
                                    // between still sees the request as pending.
                                    REQUEST_UID.remove(userId);
                                }
                            });
                }
            }
            return urlAvatar;
        }
    }
}
