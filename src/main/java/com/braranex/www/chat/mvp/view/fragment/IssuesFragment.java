/*
 * Shows the chat rooms in a RecyclerView and passes the user's actions to MainChatPresenter, which
 * onCreate sets up from the argument bundle (role, current user email, email). For the role
 * "admin", a horizontal list of channels and a client filter field are shown; picking a channel or
 * submitting the filter clears the rooms and asks the presenter for that channel's or that
 * client's rooms, while other roles hide both. The presenter calls back through IMainChatView to
 * add, update or remove rooms in the adapter. onStart subscribes the presenter and reloads the
 * rooms, and onStop unsubscribes it, so the rooms are fetched again each time the fragment becomes
 * visible.
 */
package com.braranex.www.chat.mvp.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.norreto.sos.core.model.PremiumImage;
import com.braranex.www.chat.R;
import com.braranex.www.chat.core.util.SOSEventBus;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.braranex.www.chat.mvp.model.Room;
import com.braranex.www.chat.mvp.presenter.activity.MainChatPresenter;
import com.braranex.www.chat.mvp.view.NewChatRFA;
import com.braranex.www.chat.mvp.view.activity.IMainChatView;
import com.braranex.www.chat.mvp.view.activity.MessageChatActivity;
import com.braranex.www.chat.mvp.view.adapter.ChannelsAdapter;
import com.braranex.www.chat.mvp.view.adapter.RoomChatAdapter;

/**
 * The list of rooms: a client's own rooms with the button that opens a new one, or a tutor's
 * rooms by channel, with the channels' unread counts and a filter by client.
 */
public class IssuesFragment extends Fragment implements IMainChatView, NewChatRFA.ChatRFAListener,
        RoomChatAdapter.RoomOptionsListener, ChannelsAdapter.ChannelsAdapterListener {
    private static final String ARG_REGISTER_EVENT = "register_new_issue_event";
    private static final String ARG_CLASS_SERVICE = "class_service";

    private MainChatPresenter presenter;
    private String rol;
    private RoomChatAdapter roomsAdapter;
    private ChannelsAdapter channelsAdapter;
    private NewChatRFA newChatRFA;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static IssuesFragment newInstance(Bundle bundle) {
        IssuesFragment fragment = new IssuesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The arguments of a client's rooms; MainChatActivity.showClient hands them on as its extras.
     */
    public static Bundle clientArguments(String accountUserEmail, String adminGoogleEmail, String userName,
                                         long userId, Class serviceClass) {
        Bundle bundle = new Bundle();
        // The role decides the layout in onCreateView: only "admin" gets channels and the filter,
        // so "client" hides them.
        bundle.putString("key.rol", "client");
        bundle.putString("key.current.user.email", StringUtil.convertPointToPercentage(accountUserEmail));
        bundle.putString("key.email", adminGoogleEmail);
        bundle.putString("key.name.user", userName);
        bundle.putLong("key.user.id", userId);
        bundle.putSerializable(ARG_CLASS_SERVICE, serviceClass);
        return bundle;
    }

    /**
     * The rooms of a client, as MainChatActivity.showClient opens them.
     */
    public static IssuesFragment newInstanceClient(String accountUserEmail, String adminGoogleEmail, String userName,
                                                   long userId, boolean mustRegisterNewIssueEvent, Class serviceClass) {
        Bundle bundle = clientArguments(accountUserEmail, adminGoogleEmail, userName, userId, serviceClass);
        // Only this path sets the flag; a bundle made by clientArguments alone reads as false in
        // mustRegisterNewIssueEvent.
        bundle.putBoolean(ARG_REGISTER_EVENT, mustRegisterNewIssueEvent);
        return newInstance(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set, as newInstance does; without them args is null and this
        // line throws.
        Bundle args = getArguments();
        rol = args.getString("key.rol");
        presenter = new MainChatPresenter(getContext(), this);
        presenter.setUserEmail(args.getString("key.current.user.email"));
        presenter.setEmail(args.getString("key.email"));
        // The presenter must be fully set before onCreateView, which asks it for channels.
        presenter.setRol(rol);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_issues, container, false);

        roomsAdapter = new RoomChatAdapter(rol, this);
        RecyclerView roomsRV = view.findViewById(R.id.roomsRV);
        roomsRV.setLayoutManager(new LinearLayoutManager(getContext()));
        roomsRV.setAdapter(roomsAdapter);

        RecyclerView channelsRV = view.findViewById(R.id.channelsRV);
        EditText clientFilterET = view.findViewById(R.id.clientFilterET);
        if ("admin".equals(rol)) {
            channelsAdapter = new ChannelsAdapter(getContext(), presenter.getAdminChannels(), this);
            channelsAdapter.setCurrentChannel(presenter.getCurrentAdminChannel());
            channelsRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            channelsRV.setAdapter(channelsAdapter);
            clientFilterET.setOnEditorActionListener((v, actionId, event) -> {
                // Only the search and done keys run the filter; returning false for other actions
                // leaves them to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    String client = v.getText().toString().trim();
                    roomsAdapter.clear();
                    // A filter that is blank after trimming goes back to the current channel's
                    // rooms.
                    if (client.isEmpty()) {
                        presenter.loadDataRooms(presenter.getCurrentAdminChannel());
                    } else {
                        presenter.loadClientRooms(client);
                    }
                    return true;
                }
                return false;
            });
        } else {
            channelsRV.setVisibility(View.GONE);
            clientFilterET.setVisibility(View.GONE);
        }
        // Built for every role and given the client channels; onStart and onBackPressed rely on it
        // existing.
        newChatRFA = new NewChatRFA(getActivity(), view, presenter.getClientChannels(), rol, this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onSubscribe();
        // Cleared before loading, so the list shows only what this load brings.
        roomsAdapter.clear();
        presenter.loadDataRooms();
        newChatRFA.updateChatCounter();
    }

    @Override
    public void onStop() {
        // False marks an ordinary stop, not a forced logout.
        presenter.onUnsubscribe(false);
        super.onStop();
    }

    public boolean onBackPressed() {
        return newChatRFA.onBackPressed();
    }

    @Override
    public boolean mustRegisterNewIssueEvent() {
        return getArguments().getBoolean(ARG_REGISTER_EVENT, false);
    }

    @Override
    public void addRoomInRecycler(Room room) {
        // New and changed rooms both go to the adapter's updateRoom.
        roomsAdapter.updateRoom(room);
    }

    @Override
    public void updateRoomInRecycler(Room room) {
        roomsAdapter.updateRoom(room);
    }

    @Override
    public void removeRoomInRecycler(Room room) {
        roomsAdapter.removeRoom(room);
    }

    public void updateChatCounter() {
        newChatRFA.updateChatCounter();
    }

    public void updateChannelCount(ChannelMVP channel, int count) {
        // Only an admin has a channel adapter, so counts for other roles are dropped.
        if (channelsAdapter != null) {
            channelsAdapter.setCount(channel, count);
        }
    }

    public void updateRoomsAvatar(String uid, String urlAvatar) {
        roomsAdapter.updateRoomsAvatar(uid, urlAvatar);
    }

    /**
     * Opens the room; called from the event bus's thread.
     */
    @Override
    public void goActivityChat(final Bundle bundle) {
        mainHandler.post(() -> {
            // The post may run after the fragment has left its activity; then the request is
            // dropped instead of starting an activity without a context.
            if (getActivity() == null) {
                return;
            }
            // The room's unread count is reset before the room is opened.
            presenter.setCountZero(bundle.getString("key.id.issue"));
            startActivity(new Intent(getActivity(), MessageChatActivity.class).putExtras(bundle));
        });
    }

    @Override
    public void channelSelected(ChannelMVP channel) {
        roomsAdapter.clear();
        presenter.loadDataRooms(channel);
    }

    @Override
    public void onRoomOptionsSelected(View v, Room room) {
        // Room options are not handled here: a RoomEvent is posted on the chat's bus for its
        // subscribers.
        SOSEventBus.getInstance().post(new RoomChatAdapter.RoomEvent(room));
    }

    /** The rooms' list shows no premium offer: nothing sets one. */
    @Override
    public void onGoPremiumSelected(PremiumImage.GoPremiumAction goPremiumAction) {
    }

    @Override
    public void toastShow(int stringRes, int length) {
        Toast.makeText(getActivity(), stringRes, length).show();
    }

    @Override
    public void toastShow(String text, int length) {
        Toast.makeText(getActivity(), text, length).show();
    }
}
