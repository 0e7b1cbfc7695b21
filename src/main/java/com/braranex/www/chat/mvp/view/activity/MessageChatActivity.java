/*
 * Hosts the chat screen for one issue. A static launcher packs the room, issue and user data into
 * intent extras, and onCreate checks them and attaches a single tagged MessageChatFragment. The
 * options menu reads role, room id and lock state from that fragment's presenter. Admin menu
 * actions open confirmation dialogs or a lesson picker, which then call back into the presenter or
 * the shared SOSChat config. Back navigation is first offered to the fragment and then returns
 * RESULT_OK with the issue id, while online status pushed through the two setters is shown as a
 * toolbar subtitle or a fallback label.
 */
package com.braranex.www.chat.mvp.view.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sos.core.utils.CoreUtils;
import com.braranex.www.chat.R;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.mvp.presenter.activity.MessageChatPresenter;
import com.braranex.www.chat.mvp.view.fragment.MessageChatFragment;

public class MessageChatActivity extends SOSActivity {

    /**
     * Taken from the fragment manager or created in onCreate, and reassigned in onAttachFragment;
     * every menu and back handler reaches the presenter through it.
     */
    private MessageChatFragment messageChatFragment;
    protected Toolbar toolbar;
    /**
     * Null means no status has been reported yet, so updateIsOnlineTv leaves subtitle and label
     * untouched until setIsOnline is called.
     */
    private Boolean isOnline = null;
    /**
     * Zero means no last-connection time is known; only positive values produce the
     * last-connection text.
     */
    private long lastOnlineTimestamp = 0;
    private TextView isOnlineTV;

    /**
     * When false in the extras, the go-to-lesson item is removed or disabled; when absent, the
     * menu code treats it as true.
     */
    public static final String ARG_SHOW_GO_TO_LESSON = "show_go_to_lesson";
    /**
     * Only forwarded to the fragment inside the intent extras; this class does not read it.
     */
    public static final String SHOW_CONOCETE_TAP_TARGET = "show_conocete_tap_target";
    private static final String TAG = "MessageChatActivity";

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Builds the extras for a client session and starts the activity. The user email comes from
     * SOSChat and is stored under both email keys, and the role is fixed to client. onCreate
     * finishes at once if account, issueId, roomTitle or that email is null, because those keys
     * are required there.
     */
    public static void newInstance(Context context,
                                   String account,
                                   String roomTitle,
                                   String issueId,
                                   long currentUserId,
                                   String roomId,
                                   String channel,
                                   boolean showGoToLesson,
                                   boolean showConoceteTapTarget) {

        Bundle bundle = new Bundle();
        String userEmail = SOSChat.getUserEmail();
        bundle.putString("key.email", userEmail);
        bundle.putString("key.user.email", userEmail);
        bundle.putString("key.username", account);
        bundle.putString("key.id.issue", issueId);
        bundle.putString("key.name.room", roomTitle);
        bundle.putLong("key.user.id", currentUserId);
        bundle.putString("key.room.id", roomId);
        bundle.putString("key.rol", "client");
        bundle.putString("key.channel", channel);
        bundle.putBoolean(ARG_SHOW_GO_TO_LESSON, showGoToLesson);
        bundle.putBoolean(SHOW_CONOCETE_TAP_TARGET, showConoceteTapTarget);

        Intent intent = new Intent(context, MessageChatActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging_chat);

        // Required extras; any missing one ends the activity before any view or fragment is set
        // up.
        if (getIntent() == null ||
                getIntent().getStringExtra("key.rol") == null ||
                getIntent().getStringExtra("key.id.issue") == null ||
                getIntent().getStringExtra("key.name.room") == null ||
                getIntent().getStringExtra("key.email") == null ||
                getIntent().getStringExtra("key.username") == null) {
            finish();
            return;
        }

        // A separate check on the configured user email: an empty value shows a toast and closes
        // the screen.
        if (StringUtil.empty(SOSChat.getConfig().getUserEmail())) {
            Toast.makeText(this, "Falta email del usuario", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        this.toolbar = (Toolbar) findViewById(R.id.toolbarChat);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The room title from the extras becomes the toolbar title; the subtitle is left for
        // online status.
        getSupportActionBar().setTitle(getIntent().getStringExtra("key.name.room"));

        this.isOnlineTV = (TextView) findViewById(R.id.is_online_tv);
        // Hidden until a status arrives; it only becomes visible in the branch that has no action
        // bar.
        this.isOnlineTV.setVisibility(View.GONE);

        // After a configuration change the framework restores the tagged fragment, so reusing it
        // avoids stacking a second copy in the container.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("MessageChatFragment");
        if (fragment instanceof MessageChatFragment) {
            this.messageChatFragment = (MessageChatFragment) fragment;
        } else {
            Bundle args = this.getIntent().getExtras();
            // The fragment receives all launch extras plus this flag set to true.
            args.putBoolean("show_send_message_tap_target", true);
            this.messageChatFragment = MessageChatFragment.newInstance(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.messaging_chat_container, this.messageChatFragment, "MessageChatFragment");
            transaction.commit();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Keeps the field pointing at the live fragment when the framework attaches a restored
        // instance, which can happen inside super.onCreate before the tag lookup runs.
        if (fragment instanceof MessageChatFragment) {
            this.messageChatFragment = (MessageChatFragment) fragment;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.onCreateOptionsMenu(menu, getMenuInflater());
        // Always true so the menu is shown, even when nothing was inflated because the presenter
        // was not yet available.
        return true;
    }

    private void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.e(TAG, "onCreateOptionsMenu");
        // Any failure, such as a null fragment or a missing menu item, is logged to Crashlytics
        // and leaves the menu as built so far.
        try {
            MessageChatPresenter presenter =
                    messageChatFragment.getPresenter();
            if (presenter != null) {
                boolean isAdmin = "admin".equals(presenter.getRol());
                if (isAdmin) {
                    inflater.inflate(R.menu.room_admin, menu);
                } else {
                    inflater.inflate(R.menu.room_client, menu);
                }
                // Hidden when the launch flag is false or the config does not treat the room id as
                // a lesson; for example, flag true with isLeccion false still hides it. Admins
                // keep a disabled item, clients lose it.
                if (!getIntent().getBooleanExtra(ARG_SHOW_GO_TO_LESSON, true) || !SOSChat.getConfig().isLeccion(presenter.getRoomId())) {
                    if (isAdmin) {
                        menu.findItem(R.id.action_goToLesson).setEnabled(false);
                    } else {
                        menu.removeItem(R.id.action_goToLesson);
                    }

                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }


    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the close/open title and the enabled state of
        // propose-date and recommend-lesson follow the presenter's current lock state. Only the
        // admin menu has the close item; a null lookup skips all changes.
        try {
            MessageChatPresenter presenter =
                    messageChatFragment.getPresenter();

            if (presenter != null && "admin".equals(presenter.getRol())) {
                MenuItem item = menu.findItem(R.id.action_closeRoom);
                if (item != null) {

                    // While locked, the close item offers reopening, and date proposals and lesson
                    // recommendations are disabled.
                    if (presenter.isLocked()) {
                        item.setTitle(R.string.open_room);
                        menu.findItem(R.id.action_proposeDate).setEnabled(false);
                        menu.findItem(R.id.action_recommendLesson).setEnabled(false);
                    } else {
                        item.setTitle(R.string.close_room);
                        menu.findItem(R.id.action_proposeDate).setEnabled(true);
                        menu.findItem(R.id.action_recommendLesson).setEnabled(true);
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            final MessageChatPresenter presenter = messageChatFragment.getPresenter();
            if ("admin".equals(presenter.getRol())) {
                int itemId = item.getItemId();
                // Propose-date gets no handling here and falls through to the superclass.
                if (itemId != R.id.action_proposeDate) {
                    if (itemId == R.id.action_closeRoom) {
                        // Consumed here, so none of the later branches run for the close item.
                        this.showCloseOpenIssueDialog();
                        return true;
                    }
                    if (itemId == R.id.action_recommendLesson) {
                        // The presenter's destination id goes through convertPercentageToPoint
                        // before the config receives it.
                        final String destinationId = StringUtil.convertPercentageToPoint(presenter.getDestinationUserId());
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // The config shows its lesson picker in this fragment manager; each
                        // returned id is sent as its own lesson message, so picking three lessons
                        // sends three messages.
                        SOSChat.getConfig().recommendLesson(fragmentManager, destinationId, new SOSChat.RecommendLessonListener() {
                            @Override
                            public void recommendLessons(Integer[] list) {
                                for (int leccionId : list) {
                                    presenter.sendMessageLesson(Integer.toString(leccionId));
                                }
                            }
                        });
                    } else if (itemId == R.id.action_recommendApp) {
                        this.showRecommendAppDialog();
                    }
                }
            }
            // Checked for every role, so clients reach the lesson through the same config call as
            // admins.
            if (item.getItemId() == R.id.action_goToLesson) {
                SOSChat.getConfig().goLeccion(this, presenter.getRoomId());
            }
            // Items handled above, apart from close-room, still return the superclass result.
            return super.onOptionsItemSelected(item);
        }
    }

    private void showCloseOpenIssueDialog() {
        final MessageChatPresenter presenter = messageChatFragment.getPresenter();
        // Captured when the dialog is built and passed unchanged to setRoomAvailable: a locked
        // room passes true under the reopen wording, an open room passes false under the close
        // wording.
        final boolean locked = presenter.isLocked();

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        presenter.setRoomAvailable(locked);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel
                        break;
                }
            }
        };

        AlertDialog.Builder dialogClose = new AlertDialog.Builder(this);
        if (locked) {
            dialogClose.setTitle("¿Re-abrir la sala?");
            dialogClose.setMessage("Acción contemplada sólo para casos excepcionales");
            dialogClose.setPositiveButton("Abrir", dialogClickListener);
        } else {
            dialogClose.setTitle("¿Desea cerrar la sala?");
            dialogClose.setMessage("El cliente no podrá enviar más mensajes. Además se le solicitará una valoración de la conversación.");
            dialogClose.setPositiveButton("Cerrar", dialogClickListener);
        }
        dialogClose.setNegativeButton("Cancelar", dialogClickListener);
        dialogClose.show();
    }

    private void showRecommendAppDialog() {
        final MessageChatPresenter presenter = messageChatFragment.getPresenter();
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The destination id is read only when the user confirms, not when the
                        // dialog opens.
                        final String destinationId = StringUtil.convertPercentageToPoint(presenter.getDestinationUserId());
                        SOSChat.getConfig().recommendApp(destinationId);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel
                        break;
                }
            }
        };

        AlertDialog.Builder dialogClose = new AlertDialog.Builder(this);
        dialogClose.setTitle("¿Desea solicitar una recomendación?");
        dialogClose.setMessage("Se enviará una notificación del cliente para solicitarle que recomiende la aplicación");
        dialogClose.setPositiveButton("Enviar", dialogClickListener);
        dialogClose.setNegativeButton("Cancelar", dialogClickListener);
        dialogClose.show();
    }

    @Override
    public void onBackPressed() {
        // A missing fragment lets back proceed; otherwise the fragment can consume the press by
        // returning false.
        boolean onBackPressed = messageChatFragment == null ||
                messageChatFragment.onBackPressed();

        if (onBackPressed) {
            Bundle bundle = new Bundle();
            // Only the issue id is returned to the caller.
            bundle.putString("key.id.issue", getIntent().getStringExtra("key.id.issue"));
            onBackPressed(bundle);
        }
    }

    /**
     * The result must be set before super.onBackPressed finishes the activity; setting it
     * afterwards would not reach the caller.
     */
    private void onBackPressed(Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Either setter re-renders the status, so their order does not matter; nothing is shown until
     * setIsOnline has run at least once.
     */
    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
        updateIsOnlineTv();
    }

    public void setLastOnlineTimestamp(long lastOnlineTimestamp) {
        this.lastOnlineTimestamp = lastOnlineTimestamp;
        updateIsOnlineTv();
    }

    private void updateIsOnlineTv() {
        if (this.isOnline == null) {
            return;
        }
        // With an action bar the status goes into its subtitle; without one, the fallback label in
        // the layout is used instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Online wins over any timestamp; for example, isOnline false with timestamp 0 clears
            // the subtitle, while a positive timestamp shows the formatted last-connection time.
            if (this.isOnline) {
                actionBar.setSubtitle("Conectado");
            } else if (this.lastOnlineTimestamp > 0) {
                actionBar.setSubtitle("Última conexión: " + CoreUtils.getTimestampFormat(this.lastOnlineTimestamp));
            } else {
                actionBar.setSubtitle(null);
            }
        } else {
            if (this.isOnline) {
                this.isOnlineTV.setVisibility(View.VISIBLE);
                this.isOnlineTV.setText("Conectado");
            } else if (this.lastOnlineTimestamp > 0) {
                this.isOnlineTV.setVisibility(View.VISIBLE);
                this.isOnlineTV.setText("Última conexión: " + CoreUtils.getTimestampFormat(this.lastOnlineTimestamp));
            } else {
                // No status to show, so the fallback label is hidden again.
                this.isOnlineTV.setVisibility(View.GONE);
            }
        }
    }
}
