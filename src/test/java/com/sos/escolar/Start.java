package com.sos.escolar;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.norreto.sos.core.webservices.Nonce;
import com.norreto.sos.core.webservices.WebServices;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: `mvn test -Dtest=Start`. It starts the backend
 * stand-in, creates the app, launches the manifest's launcher, lets it go on to the next screen,
 * and saves a picture of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final File SCREENS = new File("target/screens");
    private static final String STUDENT = "ana.ruiz@example.com";
    private static final String PASSWORD = "secreta1";

    @BeforeClass
    public static void startBackend() throws IOException {
        AppHost.backend();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = launch(launcher);
        save(screen, "1-" + screen.getClass().getSimpleName());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(app).getNextStartedActivity();
        screen = launch(next);
        AppHost.waitFor("the next screen", () -> true);
        save(screen, "2-" + screen.getClass().getSimpleName());

        // A student who registered before logs in, and the app goes on to the main screen.
        Nonce nonce = WebServices.getRegisterNonce().body();
        WebServices.register(nonce, "Ana Ruiz", STUDENT, "Ana Ruiz", PASSWORD, "Ana", "Ruiz");
        ((EditText) screen.findViewById(R.id.act_login_email)).setText(STUDENT);
        screen.findViewById(R.id.act_login_btSiguiente).performClick();
        ViewPager pages = screen.findViewById(R.id.act_login_pager);
        AppHost.waitFor("the password page", () -> pages.getCurrentItem() == 1);
        View password = pages.getChildAt(1);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).findViewById(R.id.act_login_txPassword) != null) {
                password = pages.getChildAt(i);
            }
        }
        ((EditText) password.findViewById(R.id.act_login_txPassword)).setText(PASSWORD);
        save(screen, "3-" + screen.getClass().getSimpleName() + "-password");
        password.findViewById(R.id.act_login_btSiguiente).performClick();
        AppHost.waitFor("the main screen", () -> {
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null && started.getComponent() != null
                    && started.getComponent().getClassName().endsWith("MainActivity");
        });
        screen = launch(shadowOf(app).getNextStartedActivity());
        AppHost.waitFor("the main screen's pages", () -> true);
        save(screen, "4-" + screen.getClass().getSimpleName());
        System.out.println("Reached " + screen.getClass().getName() + "; pictures in " + SCREENS.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Draws the screen as a phone of 360x640 dp would show it. */
    static void save(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        int width = 720;
        int height = 1280;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
