package com.norreto.sos.core.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.model.AuthCookie;

/**
 * Base of the activities that work for the logged-in user: it loads the session's cookie, with
 * its user, when it is created.
 */
public abstract class SOSActivity extends AppCompatActivity {
    public AuthCookie authCookie;

    protected abstract String getTag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        reloadAuthCookie();
        super.onCreate(savedInstanceState);
    }

    protected void reloadAuthCookie() {
        authCookie = DB.getAuthCookie(this);
    }
}
