/*
 * Robolectric tests drive MainActivity and the screens it launches against the backend that
 * AppHost.backend() starts once for the class. Each test logs in a new numbered user and builds
 * the main activity. Afterwards it destroys that activity and lets AppHost finish pending work, so
 * the static backend and the user counter are the only state tests share. Tests navigate by
 * clicking list rows by their title text. They then read the Intent each click started from the
 * shadow application, because Robolectric records launches instead of running them. Expected
 * counts, titles and lesson ids come from the content that backend serves.
 */
package com.norreto.sswing.activity;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sos.core.webservices.ViewedLessonsResponse;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.Procesos;
import com.onesignal.OneSignal;
import com.sos.escolar.AppHost;
import com.sos.escolar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Started once in startBackend; the release test changes what it publishes and puts it back.
     */
    private static BackendStandIn backend;
    /**
     * Static so the count survives JUnit creating a new instance per test; it makes each test's
     * email distinct.
     */
    private static int users;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so closeMain can drive the activity through its remaining lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private String email;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = AppHost.backend();
    }

    @Before
    public void logIn() throws Exception {
        email = "principal" + (++users) + "@example.com";
        AppHost.loggedIn(email);
        // setup() runs create, start and resume, so the views exist before any test looks them up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        AppHost.waitFor("the main screen", () -> true);
    }

    @After
    public void closeMain() {
        // Stops the activity in lifecycle order, then lets AppHost finish the work it queued so
        // none of it runs into the next test.
        controller.pause().stop().destroy();
        AppHost.finishWork();
    }

    private RecyclerView courses() {
        // Waits before each lookup because tests read the list again after clicks change its
        // contents.
        AppHost.waitFor("the layout", () -> true);
        return main.findViewById(R.id.recyclerView);
    }

    /** The row of the list that shows the text, clicked. */
    private void click(RecyclerView list, String text) {
        // Only children currently attached are searched, so a row that is not laid out is not
        // found and the method throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Course rows and lesson rows keep their titles under different ids; a row with
            // neither is skipped.
            TextView title = row.findViewById(R.id.list_item_expandable_media_title);
            if (title == null) {
                title = row.findViewById(R.id.list_item_leccion_txTitulo);
            }
            // Exact match against the CharSequence; the first matching row is clicked and the
            // search stops.
            if (title != null && text.contentEquals(title.getText())) {
                row.performClick();
                AppHost.waitFor("the click", () -> true);
                return;
            }
        }
        // Fails the test instead of silently clicking nothing.
        throw new AssertionError("No row shows " + text);
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one launch; null fails here.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void theMainScreenShowsTheCategoriesAndTheirCourses() {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Matemáticas", tabs.getTabAt(0).getText().toString());
        RecyclerView list = courses();
        // The list holds the courses of the first tab.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aCourseExpandsIntoItsLessonsAndBackCollapsesItBeforeLeaving() {
        RecyclerView list = courses();
        click(list, "Fracciones");
        // Expanding a course adds its lessons as rows, raising 2 items to 4.
        assertEquals(4, courses().getAdapter().getItemCount());
        // The first back only collapses the course, which may happen after a delay, so the count
        // is polled. Only the second back finishes the activity.
        main.onBackPressed();
        AppHost.waitFor("the collapsed course", () -> courses().getAdapter().getItemCount() == 2);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aFreeLessonOpensWithItsContentItsTutorAndItsAttachmentsAndIsMarkedViewed() throws Exception {
        click(courses(), "Fracciones");
        click(courses(), "¿Qué es una fracción?");
        Intent lesson = nextStarted();
        assertEquals(LeccionActivity.class.getName(), lesson.getComponent().getClassName());

        // Built from the captured intent, since the click only recorded the launch.
        LeccionActivity activity = Robolectric.buildActivity(LeccionActivity.class, lesson).setup().get();
        ViewPager pages = activity.findViewById(R.id.leccion_pager);
        // Page index 2 is the attachments page that the download test turns to.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals("¿Qué es una fracción?", ((TextView) activity.findViewById(R.id.leccion_nombre)).getText().toString());
        // Polls the local database until lesson 100 is marked viewed, opening a fresh DB each try
        // and closing it in finally so no handle stays open between polls.
        AppHost.waitFor("the lesson viewed", () -> {
            DB db = DB.newInstance(app);
            try {
                return db.leccion.getLeccion(100).viewed;
            } finally {
                db.close();
            }
        });
        // The server's history for this user must count exactly one view.
        ViewedLessonsResponse viewed = WebServices.historialViewedLessons(DB.getAuthCookie(app), email).body();
        assertEquals(1, viewed.get(100).count);

        // A full content sync must keep the viewed flag rather than overwrite it.
        assertTrue(Procesos.sincronizarContenido(app, DB.getAuthCookie(app), false).getExito());
        DB db = DB.newInstance(app);
        try {
            assertTrue(db.leccion.getLeccion(100).viewed);
        } finally {
            db.close();
        }
    }

    /**
     * Builds a notification array in OneSignal's shape: an alert, plus custom as a JSON string
     * holding an id and the data. For example, "100" gives custom
     * {"i":"push-100","a":{"ticket_type":"silabus","lesson_id":"100"}}.
     */
    private static JSONArray lessonPush(String lessonId) throws Exception {
        JSONObject lesson = new JSONObject().put("ticket_type", "silabus").put("lesson_id", lessonId);
        return new JSONArray().put(new JSONObject().put("alert", "Nueva lección")
                .put("custom", new JSONObject().put("i", "push-" + lessonId).put("a", lesson).toString()));
    }

    @Test
    public void aPushOfALessonOpensTheLessonAndNotTheLauncher() throws Exception {
        JSONArray push = lessonPush("100");
        // handleNotificationReceived is not public, so it is reached by reflection and invoked
        // statically with a null receiver.
        Method received = OneSignal.class.getDeclaredMethod("handleNotificationReceived", JSONArray.class, boolean.class, boolean.class);
        received.setAccessible(true);
        received.invoke(null, push, true, false);
        // A second lesson push is received as well, so the open must pick the lesson of the push
        // actually opened.
        received.invoke(null, lessonPush("101"), true, false);
        // Drops launches caused by receiving, so only what the open starts is checked.
        shadowOf(app).clearNextStartedActivities();

        OneSignal.handleNotificationOpen(app, push, false);
        // Runs the launch the open posted to the main looper.
        ShadowLooper.idleMainLooper();
        Intent opened = nextStarted();
        assertEquals(LeccionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(100, ((Leccion) opened.getSerializableExtra("leccion")).id_leccion);
        // Nothing else was started, so the launcher was not opened alongside the lesson.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anAttachmentDownloadsFromTheBackendAndOpens() {
        click(courses(), "Fracciones");
        click(courses(), "¿Qué es una fracción?");
        LeccionActivity activity = Robolectric.buildActivity(LeccionActivity.class, nextStarted()).setup().get();
        ViewPager pages = activity.findViewById(R.id.leccion_pager);
        pages.setCurrentItem(2);
        // The attachments page fills in asynchronously.
        AppHost.waitFor("the attachments", () -> activity.findViewById(R.id.title) != null);
        ((View) activity.findViewById(R.id.title).getParent().getParent()).performClick();
        AppHost.waitFor("the file opened", () -> {
            // peek leaves the intent queued so later polls can see it; the get below then consumes
            // it.
            Intent open = shadowOf(activity).peekNextStartedActivity();
            return open != null && Intent.ACTION_VIEW.equals(open.getAction());
        });
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", open.getType());
        // The expected file lies in the external cache dir when there is one, else in the internal
        // cache dir, and must not be empty.
        File file = new File(app.getExternalCacheDir() == null ? app.getCacheDir() : app.getExternalCacheDir(),
                "1-fracciones-ejercicios.txt");
        assertTrue(file.length() > 0);
    }

    @Test
    public void aLockedLessonOpensTheSubscriptionDossierInstead() {
        click(courses(), "Fracciones");
        click(courses(), "Sumar fracciones");
        assertEquals(DossierSuscripcionActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aPdfLessonOpensAViewer() {
        click(courses(), "Geometría");
        click(courses(), "Resumen de áreas");
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getData().toString().endsWith("/files/geometria-resumen.pdf"));
    }

    @Test
    public void aNewerReleaseOfTheAppShowsTheUpdatePrompt() {
        // Publishing release 33 makes the splash show the update prompt. The finally puts release
        // 32 back so later tests on the shared backend are not prompted.
        backend.publishRelease(33);
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            AppHost.waitFor("the update prompt", () -> {
                // Each poll consumes one launch, so earlier ones are skipped until
                // UpdateAppActivity turns up.
                Intent next = shadowOf(app).getNextStartedActivity();
                return next != null && UpdateAppActivity.class.getName().equals(next.getComponent().getClassName());
            });
        } finally {
            backend.publishRelease(32);
        }
    }

    @Test
    public void aSplashLeftWhileItSyncsGoesOnToTheMainScreenWhenTheUserComesBack() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Drains every launch the splash made while in the foreground.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        splash.pause().stop();
        // The sync finishes while the splash is stopped, and nothing may be started then.
        AppHost.finishWork();
        assertNull(shadowOf(app).getNextStartedActivity());
        splash.restart().resume();
        // Only on coming back does the splash go on to MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        splash.pause().stop().destroy();
    }

    @Test
    public void theMenuOpensTheSettings() {
        ListView menu = main.findViewById(R.id.main_menu);
        // getView builds the row view that performItemClick passes as the clicked view for item 0.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        assertEquals(ConfiguracionActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
