package com.braranex.www.chat.mvp.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norreto.sos.core.android.activity.SOSActivity;
import com.braranex.www.chat.R;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.mvp.view.fragment.IssuesFragment;
import com.braranex.www.chat.mvp.view.fragment.MessageChatFragment;

public class MainChatActivity extends SOSActivity {

    private static final String TAG = MainChatActivity.class.getCanonicalName();

    @Override
    protected String getTag() {
        return TAG;
    }

    private IssuesFragment issuesFragment;
    private String rol;

    /**
     * Llamado a la activity Room como Administrador
     *
     * @param activity       activity desde donde se llama.
     * @param userDestiny    email de el destinatario.
     * @param userDestinyName nombre del email de el destinatario.
     * @param userDestinyId   id del destinatario.
     */
    public static void showAdmin(AppCompatActivity activity,
                                 String userDestiny,
                                 String userDestinyName,
                                 long userDestinyId) {

        Bundle bundle = new Bundle();
        bundle.putString("key.rol", "admin");
        bundle.putString("key.current.user.email", StringUtil.convertPointToPercentage(userDestiny));
        bundle.putString("key.email", userDestiny);
        bundle.putString("key.name.user", userDestinyName);
        bundle.putLong("key.user.id", userDestinyId);

        Intent intent = new Intent(activity, MainChatActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Llamado a la activity Room como Cliente
     *
     * @param activity         activity desde donde se llama.
     * @param accountUserEmail  email del usuario conectado al servicio.
     * @param adminGoogleEmail  email del destinatario.
     * @param userName         nombre del email de el usuario conectado al servicio.
     * @param userId           id del usuario conectado al servicio.
     * @param serviceClass     servicio encargado de recibir las notificaciones push.
     */
    public static void showClient(AppCompatActivity activity,
                                  String accountUserEmail,
                                  String adminGoogleEmail,
                                  String userName,
                                  long userId,
                                  Class serviceClass) {

        Intent intent = new Intent(activity, MainChatActivity.class);
        intent.putExtras(IssuesFragment.clientArguments(accountUserEmail, adminGoogleEmail, userName, userId, serviceClass));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarChat);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        MessageChatFragment.current_issue_id_opened = null;
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("IssuesFragment");
        if (fragment instanceof IssuesFragment) {
            this.issuesFragment = (IssuesFragment) fragment;
        } else {
            this.issuesFragment = IssuesFragment.newInstance(this.getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.issues_container, this.issuesFragment, "IssuesFragment");
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        boolean canBack = this.issuesFragment.onBackPressed();
        if (canBack) {
            super.onBackPressed();
        }
    }
}
