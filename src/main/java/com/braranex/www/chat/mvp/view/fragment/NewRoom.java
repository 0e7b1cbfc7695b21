/*
 * A dialog that reads a channel and a flag from its arguments, asks for a title, and on OK runs
 * the chat config's createNewIssue task with that title. When the task succeeds,
 * MessageChatActivity is opened for the new room with the task's result; otherwise the error's
 * title and message are shown. An empty title or no signed-in Firebase user stops before any task
 * starts, with a toast. onDismissListener, a public field the caller may set, is told when the
 * dialog goes away.
 */
package com.braranex.www.chat.mvp.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.task.SOSTask;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.braranex.www.chat.R;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.braranex.www.chat.mvp.view.activity.MessageChatActivity;

/**
 * Asks for the question's title, opens a new room of the channel with it and shows the room.
 */
public class NewRoom extends DialogFragment {
    private static final String ARG_CHANNEL = "channel";
    private static final String ARG_REGISTER_EVENT = "register_event";

    public DialogInterface.OnDismissListener onDismissListener;

    /**
     * @param mustRegisterNewIssueEvent true where the app's tap steps for a new room are shown.
     */
    public static NewRoom newInstance(ChannelMVP channel, boolean mustRegisterNewIssueEvent) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CHANNEL, channel);
        args.putBoolean(ARG_REGISTER_EVENT, mustRegisterNewIssueEvent);
        NewRoom newRoom = new NewRoom();
        newRoom.setArguments(args);
        return newRoom;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The channel must be in the arguments, as newInstance puts it; its description is the
        // dialog title.
        final ChannelMVP channel = getArguments().getParcelable(ARG_CHANNEL);
        final EditText titleET = new EditText(getContext());
        titleET.setHint(R.string.new_room_title);
        return new AlertDialog.Builder(getContext())
                .setTitle(channel.description)
                .setView(titleET)
                .setPositiveButton(R.string.ok, (dialog, which) -> createRoom(channel, titleET.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void createRoom(final ChannelMVP channel, final String title) {
        // Kept in a local, so the task's callback, which can run after the dialog has closed, does
        // not depend on the fragment still having a context.
        final Context context = getContext();
        if (StringUtil.empty(title)) {
            // The title hint doubles as the message asking for a title.
            Toast.makeText(context, R.string.new_room_title, Toast.LENGTH_SHORT).show();
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(context, R.string.an_error_occurred, Toast.LENGTH_SHORT).show();
            return;
        }
        // Read now, while the arguments are at hand, for use in the callback.
        final boolean showConocete = getArguments().getBoolean(ARG_REGISTER_EVENT);
        SOSTask<String, Void, Resultado<String>> task = SOSChat.getConfig().createNewIssue(context, channel, user);
        task.setListener(new SOSTaskListener<Resultado<String>>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Resultado<String> res) {
                if (res.getExito()) {
                    // The task's result string res.respuesta is passed on with the typed title and
                    // the channel's firebaseId.
                    MessageChatActivity.newInstance(context, SOSChat.getConfig().getUserEmail(), title, res.respuesta,
                            0, null, channel.firebaseId, true, showConocete);
                } else {
                    AndroidUtils.mostrarMensaje(context, res.titleError, res.msgError);
                }
            }
        });
        // The title is the task's only input.
        task.execute(title);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after super, so the fragment's own dismiss handling is done before the caller is
        // told.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
