/*
 * Receives the course and lesson as Serializable extras from the start helpers and builds a tabbed
 * pager over three fragments. The attachments page is null when the lesson has none. onCreate
 * reports RESULT_OK up front, then hands the lesson to a background task that writes the viewed
 * flag to the local database before calling the backend. A notification launch is remembered in an
 * extra that onBackPressed reads.
 */
package com.norreto.sswing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.braranex.www.chat.mvp.view.fragment.IssuesFragment;
import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.fragment.LeccionFragment;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.Categoria;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.adapter.LeccionDudasAdapter;
import com.norreto.sswing.fragment.AttachmentsFragment;
import com.norreto.sswing.service.SwingIntentService;
import com.sos.escolar.R;

/**
 * A lesson: its content, its tutor chat and its attachments, one page each. Opening it marks it
 * viewed, here and on the backend.
 */
public class LeccionActivity extends SOSActivity {
    private static final String TAG = "LeccionActivity";
    private static final String EXTRA_CATEGORIA = "categoria";
    private static final String EXTRA_CURSO = "curso";
    private static final String EXTRA_LECCION = "leccion";
    private static final String EXTRA_FROM_NOTIFICATION = "from_notification";

    /**
     * Common intent for all start variants. The notification flag and intent flags are added only
     * by the Context overload.
     */
    private static Intent getIntent(Context context, Categoria categoria, Curso curso, Leccion leccion) {
        return new Intent(context, LeccionActivity.class)
                .putExtra(EXTRA_CATEGORIA, categoria)
                .putExtra(EXTRA_CURSO, curso)
                .putExtra(EXTRA_LECCION, leccion);
    }

    public static void start(Context context, Categoria categoria, Curso curso, Leccion leccion) {
        // Defaults to a normal in-app launch, with no notification back behaviour and no extra
        // intent flags.
        start(context, categoria, curso, leccion, false, 0);
    }

    /**
     * @param fromNotification true when a notification opens it: back goes to the main screen.
     */
    public static void start(Context context, Categoria categoria, Curso curso, Leccion leccion, boolean fromNotification, int flags) {
        context.startActivity(getIntent(context, categoria, curso, leccion)
                .putExtra(EXTRA_FROM_NOTIFICATION, fromNotification).addFlags(flags));
    }

    /**
     * Started through the fragment, so startForResult below delivers the result to the fragment's
     * onActivityResult. Neither fragment overload sets EXTRA_FROM_NOTIFICATION, so it reads as
     * false.
     */
    public static void start(Fragment fragment, Categoria categoria, Curso curso, Leccion leccion) {
        fragment.startActivity(getIntent(fragment.getContext(), categoria, curso, leccion));
    }

    public static void startForResult(Fragment fragment, Categoria categoria, Curso curso, Leccion leccion, int requestCode) {
        fragment.startActivityForResult(getIntent(fragment.getContext(), categoria, curso, leccion), requestCode);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leccion);
        final Curso curso = (Curso) getIntent().getSerializableExtra(EXTRA_CURSO);
        final Leccion leccion = (Leccion) getIntent().getSerializableExtra(EXTRA_LECCION);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(leccion.nombre_leccion);

        User user = authCookie.user;
        // A null list and an empty list both mean no attachments, and the adapter then gets null
        // for the third page.
        boolean hasAttachments = leccion.attachments != null && !leccion.attachments.isEmpty();
        ViewPager pager = findViewById(R.id.leccion_pager);
        pager.setAdapter(new LeccionDudasAdapter(getSupportFragmentManager(), LeccionFragment.newInstance(leccion),
                IssuesFragment.newInstanceClient(user.email, user.firstname, user.firstname, user.id, true, SwingIntentService.class),
                hasAttachments ? AttachmentsFragment.newInstance(leccion) : null));
        TabLayout tabs = findViewById(R.id.leccion_tabs);
        tabs.setupWithViewPager(pager);

        // Set before the task starts, so the caller sees RESULT_OK once the lesson is opened,
        // whether or not marking it viewed succeeds.
        setResult(RESULT_OK);
        new MarkViewedTask(this, authCookie, curso.id_curso).execute(leccion);
    }

    @Override
    public void onBackPressed() {
        // Starts the main screen first only when opened from a notification with nothing below in
        // the task, so back doesn't leave the app.
        if (getIntent().getBooleanExtra(EXTRA_FROM_NOTIFICATION, false) && isTaskRoot()) {
            MainActivity.start(this, false);
        }
        super.onBackPressed();
    }

    private static class MarkViewedTask extends AsyncTask<Leccion, Void, Void> {
        private final Context context;
        private final AuthCookie authCookie;
        private final int idCurso;

        MarkViewedTask(Context context, AuthCookie authCookie, int idCurso) {
            // The application context is kept, so the task holds no reference to the activity if
            // the screen closes while it runs.
            this.context = context.getApplicationContext();
            this.authCookie = authCookie;
            this.idCurso = idCurso;
        }

        @Override
        protected Void doInBackground(Leccion... lecciones) {
            Leccion leccion = lecciones[0];
            leccion.viewed = true;
            DB db = DB.newInstance(context);
            // The database update runs before the web call, so a backend failure still leaves the
            // lesson marked viewed locally. Any exception is only logged, and finally closes the
            // database either way.
            try {
                db.leccion.updateLeccionViewed(idCurso, leccion);
                WebServices.markLessonAsViewed(authCookie, leccion.id_leccion);
            } catch (Exception e) {
                Log.e(TAG, "markLessonAsViewed", e);
            } finally {
                db.close();
            }
            return null;
        }
    }
}
