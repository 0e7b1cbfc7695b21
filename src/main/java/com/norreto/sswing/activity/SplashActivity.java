/*
 * Splash screen that animates the logo over a moving background and then routes the user on. If
 * the intent asks for it or a stored auth cookie exists, it runs GetFormacionTask and opens
 * MainActivity when the task ends. Otherwise it waits TIEMPO_SPLASH milliseconds and opens
 * NewLoginActivity. The timer is posted in onResume and removed in onPause. The task's listener is
 * detached in onStop and restored or replayed in onRestart.
 */
package com.norreto.sswing.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.norreto.sswing.task.GetFormacionTask;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.sos.escolar.R;

public class SplashActivity extends AppCompatActivity
{
    private static final String PARAM_GET_FORMACION = "get_formacion";
    /**
     * Delay in milliseconds before moving to the login screen. It is counted again from zero on
     * each resume.
     */
    private static final int TIEMPO_SPLASH = 5000;

    private KenBurnsView mKenBurns;
    private View mLogo;

    private Handler handler;
    private Runnable runnable;
    private GetFormacionTask getFormacionTask;
    private SOSTaskListener<Resultado<Boolean>> formacionListener;

    public static void start(Context context)
    {
        Intent intent = new Intent(context, SplashActivity.class);
        // SINGLE_TOP reuses a splash already on top instead of stacking another. NEW_TASK allows
        // starting from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startGetFormacion(Context context)
    {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(PARAM_GET_FORMACION, true);
        context.startActivity(intent);
    }






    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mKenBurns = (KenBurnsView) findViewById(R.id.ken_burns_images);
        mLogo = findViewById(R.id.logo);

        mKenBurns.setImageResource(R.drawable.background_splash);

        animateLogo();

        // Only one of the two paths is prepared. In the task path, handler stays null, so onResume
        // and onPause do nothing.
        if(getIntent().getBooleanExtra(PARAM_GET_FORMACION, false) || DB.getAuthCookie(this) != null)
            initGetFormacionTask();
        else
            initSplashHandler();
    }

    private void initSplashHandler()
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(SplashActivity.this, NewLoginActivity.class);
                        // CLEAR_TOP and REORDER_TO_FRONT bring an existing login screen forward
                        // instead of adding a duplicate.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        // Finishing removes the splash, so back from the login screen does not
                        // return here.
                        finish();
                    }
                });
            }
        };

        // Built here but posted only in onResume, so the countdown starts once the screen is
        // visible.
        handler = new Handler();
    }

    private void initGetFormacionTask()
    {
        formacionListener = new SOSTaskListener<Resultado<Boolean>>()
        {
            @Override
            public void onPreExecute()
            {

            }

            @Override
            public void onPostExecute(Resultado<Boolean> resultado)
            {
                // The result is never read, so onRestart can safely call this with null.
                MainActivity.start(SplashActivity.this, true);
                SplashActivity.this.finish();
            }
        };
        getFormacionTask = new GetFormacionTask(this, formacionListener);
        getFormacionTask.execute();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(handler != null)
            handler.postDelayed(runnable, TIEMPO_SPLASH);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if(handler != null)
            handler.removeCallbacks(runnable);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(getFormacionTask != null) {
            // The listener is detached while stopped, so a task that finished meanwhile never
            // called it. Calling onPostExecute directly moves on. A running task just gets its
            // listener back.
            if(getFormacionTask.getStatus() == AsyncTask.Status.FINISHED)
                formacionListener.onPostExecute(null);
            else
                getFormacionTask.setListener(formacionListener);
        }
    }

    @Override
    protected void onStop()
    {
        // Detaching keeps the task from starting MainActivity while this screen is stopped.
        if(getFormacionTask != null)
            getFormacionTask.removeListener();

        super.onStop();
    }

    private void animateLogo()
    {
        // The logo shrinks from five times its size to normal and fades in. All three animations
        // run together for 1200 ms after a 500 ms delay, ending at 1700 ms.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mLogo,
                "scaleX", 5.0f, 1.0f);
        scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleX.setDuration(1200);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mLogo,
                "scaleY", 5.0f, 1.0f);
        scaleY.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleY.setDuration(1200);


        ObjectAnimator alpha = ObjectAnimator.ofFloat(mLogo,
                "alpha", 0.0f, 1.0f);
        alpha.setInterpolator(new AccelerateDecelerateInterpolator());
        alpha.setDuration(1200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleX).with(scaleY).with(alpha);
        animatorSet.setStartDelay(500);
        animatorSet.start();
    }
}
