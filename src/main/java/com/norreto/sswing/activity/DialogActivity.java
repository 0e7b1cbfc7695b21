/*
 * Shows a single alert dialog inside its own activity, so any Context, not only an Activity, can
 * raise a message. The static start methods pack the title, the message, optional button labels
 * and an optional Intent into extras. onCreate reads them back and builds the dialog, with this
 * activity as both its click listener and its dismiss listener. However the dialog closes, the
 * activity finishes, and the positive button first launches the stored Intent when one was given.
 */
package com.norreto.sswing.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.sos.escolar.R;

public class DialogActivity extends AppCompatActivity
        implements DialogInterface.OnClickListener, AlertDialog.OnDismissListener {
    /**
     * Extra keys shared by both start overloads and onCreate; renaming one on only one side makes
     * onCreate read null.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_POSITIVE_BUTTON = "positive_button";
    private static final String EXTRA_NEGATIVE_BUTTON = "negative_button";
    private static final String EXTRA_ACTION = "action";

    /**
     * Intent launched from the positive button; it stays null when the short start overload was
     * used.
     */
    private Intent action;

    public static void start(Context context, String title, String message) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Needed because the caller may be a non-Activity Context, such as a service or a
        // receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Labels may be null: a null positive label falls back to the app string resource, and a null
     * negative label leaves that button out.
     */
    public static void start(Context context, String title, String message, String positiveButton, String negativeButton, Intent action) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_POSITIVE_BUTTON, positiveButton);
        intent.putExtra(EXTRA_NEGATIVE_BUTTON, negativeButton);
        intent.putExtra(EXTRA_ACTION, action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        String positiveButton = getIntent().getStringExtra(EXTRA_POSITIVE_BUTTON);
        String negativeButton = getIntent().getStringExtra(EXTRA_NEGATIVE_BUTTON);
        action = getIntent().getParcelableExtra(EXTRA_ACTION);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        if (title != null)
            builder.setTitle(title);
        // The positive button always exists, so the dialog can always be answered, and it is the
        // only button wired to onClick.
        if(positiveButton == null)
            builder.setPositiveButton(R.string.aceptar, this);
        else
            builder.setPositiveButton(positiveButton, this);
        // With a null listener a negative click only dismisses the dialog, which reaches onDismiss
        // and finishes without starting action.
        if(negativeButton != null)
            builder.setNegativeButton(negativeButton, null);
        builder.setOnDismissListener(this);
        // The dialog is kept so onDestroy can dismiss it, since a dialog still showing when its
        // activity is destroyed leaks its window.
        dialog = builder.show();
    }


    @Override
    protected void onDestroy() {
        if(dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(action != null)
            startActivity(action);
        finish();
    }
}
