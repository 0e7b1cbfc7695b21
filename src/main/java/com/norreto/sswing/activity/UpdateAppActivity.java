/*
 * Screen with one button that opens the app's page in Google Play and then closes this activity
 * and those below it with the same affinity. If opening the store throws, the error goes to
 * Crashlytics and the log, and a message is shown whose button finishes only this screen.
 */
package com.norreto.sswing.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.sos.escolar.R;

public class UpdateAppActivity extends AppCompatActivity implements View.OnClickListener
{
    private String TAG = "UpdateAppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);

        Button button = (Button) findViewById(R.id.updateBT);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.updateBT:

                try
                {
                    AndroidUtils.startGooglePlayAppInfo(this);

                    // Reached only when no exception was thrown, so the app closes only after the
                    // store was opened.
                    finishAffinity();
                }
                catch (Exception ex)
                {
                    Crashlytics.logException(ex);
                    Log.e(TAG, "Error al iniciar google play", ex);

                    // The user stays on this screen until the dialog button finishes it.
                    AndroidUtils.mostrarMensaje(this, "Acceda a Google Play", "No se pudo encontrar la aplicación", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });
                }

                break;
        }
    }




}
