/*
 * Shows the courses of one category as an expandable list whose lessons open either in an external
 * PDF viewer or in a lesson screen, gated by free access or a premium user. The category id and UI
 * design travel through fragment arguments and saved state, and the category is always reloaded
 * from the database by id. onCreate loads the category, onViewCreated builds the RecyclerView and
 * adapter through cargarCursos, and onResume applies any saved scroll state once. Results from the
 * payment and lesson screens reload the category so access changes show up, and returning from a
 * lesson arms a flag that onResume consumes to show a tap-target hint. The inner
 * ExpandableListener remembers the clicked group's position so that, after the group expands, it
 * can scroll its first lesson into view and offer the first-lesson hint.
 */
package com.norreto.sswing.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.tapsteps.TapEvents;
import com.norreto.sos.core.android.tapsteps.TapStep;
import com.norreto.sos.core.model.Attachment;
import com.norreto.sos.core.model.Categoria;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sos.core.model.User;
import com.norreto.sswing.CommonSOSApp;
import com.norreto.sswing.Preferencias;
import com.norreto.sswing.activity.DossierSuscripcionActivity;
import com.norreto.sswing.activity.LeccionActivity;
import com.norreto.sswing.activity.MainActivity;
import com.norreto.sswing.adapter.LeccionesRVAdapter;
import com.norreto.sswing.viewholder.CursoExpandableViewHolder;
import com.norreto.sswing.viewholder.LeccionViewHolder;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.sos.escolar.R;
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class LeccionesFragment extends AbstractLeccionesFragment implements LeccionViewHolder.OnLeccionClick {
    private static final String TAG = "LeccionesFragment";
    /**
     * Request codes tell onActivityResult which launched screen returned: both reload the list on
     * RESULT_OK, but only REQUEST_CODE_LECCION arms the back-from-lesson hint.
     */
    private static final int REQUEST_CODE_PAGO = 1; //Pago
    private static final int REQUEST_CODE_LECCION = 2; //Leccion
    private static final String EXTRA_ID_CATEGORIA = "id_categoria";
    private static final String EXTRA_UI_DESIGN = "ui_design";

    LinearLayoutManager layoutManager;
    public Categoria categoria;
    public String uiDesign;
    RecyclerView mRecyclerView;

    private static final String LIST_STATE_KEY = "list_state";
    /**
     * Layout manager state held from onCreate or onViewStateRestored until onResume applies it and
     * clears it, so later resumes do not jump back to the old scroll position.
     */
    private Parcelable recyclerViewlayoutState;
    private LeccionesRVAdapter leccionesAdapter;
    private ExpandableListener expandableListener;

    /**
     * Set in onActivityResult when a lesson returns and reset in onResume before posting the hint,
     * so the hint appears once per return.
     */
    private boolean showOnBackFromLessonTapTarget = false;

    /**
     * Only the category id is stored, not the object; onCreate reloads the category from the
     * database by that id, so the category must be present there when the fragment is created.
     */
    public static LeccionesFragment newInstance(@NonNull Categoria categoria, @NonNull String uiDesign) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ID_CATEGORIA, categoria.id_categoria);
        bundle.putString(EXTRA_UI_DESIGN, uiDesign);
        LeccionesFragment fragment = new LeccionesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments is used without a null check, so the fragment has to be created through
        // newInstance.
        categoria = getCategoria(args.getInt(EXTRA_ID_CATEGORIA));
        uiDesign = args.getString(EXTRA_UI_DESIGN);

        // Saved values override the arguments; onSaveInstanceState writes the same id and design
        // keys, so both sources describe the same category.
        if (savedInstanceState != null) {
            recyclerViewlayoutState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            categoria = getCategoria(savedInstanceState.getInt(EXTRA_ID_CATEGORIA));
            uiDesign = savedInstanceState.getString(EXTRA_UI_DESIGN);
        }
    }

    /**
     * Opens a database instance for this one lookup and closes it before returning whatever the
     * categoria table gives for the id.
     */
    private Categoria getCategoria(int id_categoria) {
        DB db = DB.newInstance(getContext());
        Categoria categoria = db.categoria.getCategoria(id_categoria);
        db.close();
        return categoria;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lecciones, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        // Needs categoria from onCreate and mRecyclerView from the lines above, because
        // cargarCursos attaches the listener and adapter to this RecyclerView.
        cargarCursos(categoria.cursos);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after onViewCreated, so the adapter keeps the courses loaded in onCreate;
            // only the fields are refreshed here.
            recyclerViewlayoutState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            uiDesign = savedInstanceState.getString(EXTRA_UI_DESIGN);
            categoria = getCategoria(savedInstanceState.getInt(EXTRA_ID_CATEGORIA));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the state from the RecyclerView's layout manager, so it depends on onViewCreated
        // having set mRecyclerView.
        outState.putParcelable(LIST_STATE_KEY, mRecyclerView.getLayoutManager().onSaveInstanceState());
        outState.putString(EXTRA_UI_DESIGN, uiDesign);
        outState.putInt(EXTRA_ID_CATEGORIA, categoria.id_categoria);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (recyclerViewlayoutState != null) {
            // Applied in onResume, after the adapter was set in onViewCreated, so the layout
            // manager has items to position against.
            mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewlayoutState);
            recyclerViewlayoutState = null;
        }

        if (showOnBackFromLessonTapTarget) {
            showOnBackFromLessonTapTarget = false;
            // The hint is posted 500 ms later on the RecyclerView; getMainActivity is checked
            // again when the runnable fires, and a null result skips the hint.
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = getMainActivity();
                    if (activity != null) {
                        activity.showOnBackFromLessonTapTargetView();
                    }
                }
            }, 500);
        } else {
            if (getUserVisibleHint()) {

            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_LECCION) {
            //cuando vuelva de presentar la leccion, tiene que mostrar un onback
            //tap target
            showOnBackFromLessonTapTarget = true;
        }

        // Any other result code leaves the list as it is; on RESULT_OK the category is fetched
        // again by its current id and cargarCursos first tries to update the existing adapter in
        // place.
        if (requestCode == REQUEST_CODE_PAGO || requestCode == REQUEST_CODE_LECCION) {
            if (resultCode == Activity.RESULT_OK) {
                //volvio bien, se recargan los cursos por si cambio el acceso
                DB db = DB.newInstance(getContext());
                categoria = db.categoria.getCategoria(categoria.id_categoria);
                cargarCursos(categoria.cursos);
                db.close();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            MainActivity mainActivity = getMainActivity();
        }
    }

    /**
     * Shows the first-lesson hint at most once, using the tap step's id as a boolean preference
     * key. It returns early when there is no MainActivity, no tap step for ON_EXPAND_COURSE with
     * "lesson", or no bound lesson row. Tapping the target opens that lesson through onLeccion,
     * with the same access checks as a normal tap.
     */
    private void showLessonTapTargetView() {
        final MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) {
            return;
        }

        CommonSOSApp commonSOSApp = (CommonSOSApp) getActivity().getApplication();
        final TapStep step = commonSOSApp.findTapStep(TapEvents.EVENTS.ON_EXPAND_COURSE, "lesson");
        if (step == null) {
            return;
        }

        Preferencias preferencias = new Preferencias(mainActivity);
        if (!preferencias.getBoolean(step.getId(), false)) {
            // The step is marked as shown before the lesson row lookup, so if no lesson row is
            // bound at that moment the hint still counts as shown.
            preferencias.setBoolean(step.getId(), true);

            final LeccionViewHolder viewLesson = getFirstLessonViewHolder();

            if (viewLesson == null || viewLesson.itemView == null) {
                return;
            }

            TapTargetView.showFor(mainActivity,
                    TapTarget.forView(viewLesson.itemView.findViewById(R.id.list_item_leccion_txTitulo), step.title, step.description)
                            .cancelable(false)
                            .transparentTarget(true)
                            .targetRadius(100)
                            .outerCircleColor(R.color.wizard_circle)
                            .drawShadow(true)
                            .dimColor(R.color.black),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView tapTargetView) {
                            super.onTargetClick(tapTargetView);
                            Log.e(TAG, "onTargetClick");
                            onLeccion(viewLesson.curso, viewLesson.leccion);
                        }
                    }
            );
        }
    }

    /**
     * Creates the expand listener once and reuses it. If update returns true the current adapter
     * keeps its listeners; otherwise a new adapter is built and wired. For example, the first call
     * has no adapter and builds one, while a reload after a payment can reuse it when update
     * succeeds.
     */
    private void cargarCursos(List<Curso> cursos) {
        if (expandableListener == null) {
            expandableListener = new ExpandableListener(mRecyclerView);
        }
        boolean actualizado = leccionesAdapter != null && leccionesAdapter.update(cursos);
        if (!actualizado) {
            //si no existia o no se pudo actualizar, se crea un adaptador nuevo
            leccionesAdapter = LeccionesRVAdapter.newInstance(cursos, uiDesign);
            leccionesAdapter.setOnLeccionClick(this);
            leccionesAdapter.setOnGroupExpandCollapseListener(expandableListener);
            leccionesAdapter.setOnGroupClickListener(expandableListener);
            mRecyclerView.setAdapter(leccionesAdapter);
        }
    }

    @Override
    public void onLeccion(Curso curso, Leccion leccion) {
        Context context = getContext();
        if (leccion.acceso_libre) {
            startLeccion(categoria, curso, leccion);
        } else {
            User user = DB.getUser(context);
            if (user == null) {
                RuntimeException e = new RuntimeException("No hay información del usuario");
                Crashlytics.logException(e);
                Log.e(TAG, e.getMessage(), e);
                Toast.makeText(getContext(), "No hay información del usuario", Toast.LENGTH_SHORT).show();
            } else {
                if (user.isPremium()) {
                    startLeccion(categoria, curso, leccion);
                } else {
                    Intent intent = new Intent(context, DossierSuscripcionActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PAGO);
                }
            }
        }
    }

    private void startLeccion(Categoria categoria, Curso curso, Leccion leccion) {
        // A PDF lesson with at least one attachment opens its first attachment's link in an
        // external viewer, and NO_HISTORY keeps that viewer off the back stack. If no app handles
        // application/pdf, the exception is logged and control falls through to LeccionActivity,
        // as it does for a PDF lesson with no attachments.
        if (leccion.getLessonType() == Leccion.LessonType.PDF && leccion.attachments != null && !leccion.attachments.isEmpty()) {
            Attachment attachment = leccion.attachments.get(0);
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(Uri.parse(attachment.link), "application/pdf");
            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                startActivity(target);
                return;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "startLeccion", e);
            }
        }
        // Started for a result so that returning from the lesson arms the hint flag and, on
        // RESULT_OK, reloads the courses.
        LeccionActivity.startForResult(this, categoria, curso, leccion, REQUEST_CODE_LECCION);
    }

    @Override
    public RecyclerView.ViewHolder getFirstCursoView() {
        for (int index = 0; index < leccionesAdapter.getItemCount(); index++) {
            RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(index);
            if (viewHolder instanceof CursoExpandableViewHolder) {
                return (CursoExpandableViewHolder) viewHolder;
            }
        }

        return null;
    }

    /**
     * Lesson rows exist only under an expanded course, so this returns null when all courses are
     * collapsed or no lesson row is laid out.
     */
    public LeccionViewHolder getFirstLessonViewHolder() {
        for (int index = 0; index < leccionesAdapter.getItemCount(); index++) {
            RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(index);
            if (viewHolder instanceof LeccionViewHolder) {
                return (LeccionViewHolder) viewHolder;
            }
        }

        return null;
    }

    @Override
    public boolean onBackPressed() {
        //si pudo colapsar los cursos, no tiene que dejarlo irse para atras
        return !leccionesAdapter.collapseAll(mRecyclerView);
    }

    /**
     * One object serves as the click, expand and collapse listener and as the Runnable posted
     * after an expansion; flatPos carries the clicked group's position from onGroupClick to run.
     */
    private final class ExpandableListener implements GroupExpandCollapseListener, OnGroupClickListener, Runnable {
        private RecyclerView mRecyclerView;
        private int flatPos;

        public ExpandableListener(RecyclerView mRecyclerView) {
            this.mRecyclerView = mRecyclerView;
        }

        @Override
        public boolean onGroupClick(int flatPos) {
            this.flatPos = flatPos;
            return false;
        }

        @Override
        public void onGroupExpanded(ExpandableGroup group) {
            // Posting defers the scroll check until after the expanded group's lesson rows have
            // been laid out.
            mRecyclerView.post(this);
        }

        @Override
        public void onGroupCollapsed(ExpandableGroup group) {

        }

        @Override
        public void run() {
            LinearLayoutManager layoutManager =
                    (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            // Example: a group clicked at flat position 3, with item 3 the last fully visible row,
            // scrolls to position 4, its first lesson; if item 6 is fully visible, nothing
            // scrolls.
            if (lastCompletelyVisibleItemPosition <= flatPos) {
                mRecyclerView.smoothScrollToPosition(flatPos + 1);
            }

            // Called after every expansion; the preference check inside showLessonTapTargetView
            // keeps the hint to a single showing.
            showLessonTapTargetView();
        }
    }
}
