/*
 * Shows a list of Curso as expandable groups whose children are its Leccion entries, built on the
 * thoughtbot expandable RecyclerView adapter. newInstance wraps each Curso in an ExpandableCurso
 * that records its index in the list and holds its lessons as ParcelableLeccion children. Binding
 * uses that index to read the matching Curso from the cursos field. This lets update swap cursos
 * without rebuilding the groups, as long as the counts match. Children become section or lesson
 * rows according to their lesson type, and a uiDesign of "gauss" picks alternate layouts. Lesson
 * taps are forwarded to the listener set with setOnLeccionClick.
 */
package com.norreto.sswing.adapter;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sswing.viewholder.CursoExpandableViewHolder;
import com.norreto.sswing.viewholder.LeccionSectionViewHolder;
import com.norreto.sswing.viewholder.LeccionViewHolder;
import com.sos.escolar.R;
import com.thoughtbot.expandablerecyclerview.MultiTypeExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.models.ExpandableListPosition;

import java.util.ArrayList;
import java.util.List;

public class LeccionesRVAdapter extends MultiTypeExpandableRecyclerViewAdapter<CursoExpandableViewHolder, ChildViewHolder>
        implements LeccionViewHolder.OnLeccionClick {

    private static final String TAG = "LeccionesRVAdapter";
    /**
     * isChild recognizes exactly these three values as child rows, so any new child view type must
     * also be added there.
     */
    public static final int VIEW_TYPE_SECTION = 3;
    public static final int VIEW_TYPE_LESSON = 4;
    public static final int VIEW_TYPE_LESSON_GAUSS = 5;
    private LeccionViewHolder.OnLeccionClick onLeccionClick;
    /**
     * Bound rows read their Curso from this list by ExpandableCurso.index, not from the group's
     * own curso field. After update, rows therefore show the new data while the group structure
     * stays as it was built.
     */
    public List<Curso> cursos;
    /**
     * The value "gauss" selects the alternate group and lesson layouts; any other value, including
     * null, selects the default ones.
     */
    private String uiDesign;

    public static LeccionesRVAdapter newInstance(List<Curso> cursos, String uiDesign) {
        List<ExpandableCurso> expandableCursos = toExpandable(cursos);
        return new LeccionesRVAdapter(expandableCursos, cursos, uiDesign);
    }


    /**
     * Index i is stored in each wrapper so that binding can look up position i of cursos; for
     * example, with the list [A, B], B's group gets index 1.
     */
    public static List<ExpandableCurso> toExpandable(List<Curso> cursos) {

        List<ExpandableCurso> expandableCursos = new ArrayList<>(cursos.size());
        for (int i = 0; i < cursos.size(); i++) {
            expandableCursos.add(ExpandableCurso.newInstance(i, cursos.get(i)));
        }
        return expandableCursos;
    }

    public LeccionesRVAdapter(List<? extends ExpandableCurso> groups, List<Curso> data, String uiDesign) {
        super(groups);
        this.cursos = data;
        this.uiDesign = uiDesign;
    }

    /**
     * Accepts the new list only when it has the same number of cursos and each curso has the same
     * lesson count as the one held at that position by the current groups. In that case it
     * replaces cursos, redraws and returns true. Otherwise nothing changes and false is returned,
     * because the group structure itself is never rebuilt here. Example: the groups hold 3 and 5
     * lessons and the update holds 3 and 6, so the check fails at i=1 and the method returns
     * false.
     */
    public boolean update(List<Curso> update) {
        List<? extends ExpandableGroup> expandableCursos = getGroups();
        boolean same = expandableCursos.size() == update.size();
        if (same) {
            // Including same in the loop condition stops the loop at the first mismatch.
            for (int i = 0; same && i < update.size(); i++) {
                Curso updateCurso = update.get(i);
                // The comparison uses the Curso captured when the groups were built, not the
                // current cursos field.
                Curso curso = ((ExpandableCurso) expandableCursos.get(i)).curso;
                same = updateCurso.lecciones.size() == curso.lecciones.size();
            }
        }
        if (same) {
            this.cursos = update;
            this.notifyDataSetChanged();
        }
        return same;

    }

    @Override
    public int getChildViewType(int groupPosition, ExpandableGroup group, int childIndex) {
        ExpandableCurso expandableCurso = (ExpandableCurso) group;
        // VIDEO is the fallback when the lookup throws, for example on an index out of range. Such
        // a row is then drawn as an ordinary lesson instead of crashing the list, and the failure
        // is reported to Crashlytics and logged.
        Leccion.LessonType lessonType = Leccion.LessonType.VIDEO;
        try {
            lessonType = cursos.get(expandableCurso.index).lecciones.get(childIndex).getLessonType();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getMessage(), ex);
        }
        // Only SECTION lessons get the section row; every other type gets a lesson row, in the
        // gauss variant when uiDesign equals "gauss".
        switch (lessonType) {
            case SECTION:
                return VIEW_TYPE_SECTION;
            default:
                if ("gauss".equals(uiDesign))
                    return VIEW_TYPE_LESSON_GAUSS;
                else
                    return VIEW_TYPE_LESSON;
        }
    }

    @Override
    public boolean isChild(int viewType) {
        return viewType == VIEW_TYPE_LESSON || viewType == VIEW_TYPE_SECTION || viewType == VIEW_TYPE_LESSON_GAUSS;
    }

    @Override
    public CursoExpandableViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View cursoView;

        if ("gauss".equalsIgnoreCase(uiDesign))
            cursoView = inflater.inflate(R.layout.list_item_curso_expandable_gauss, parent, false);
        else
            cursoView = inflater.inflate(R.layout.list_item_curso_expandable, parent, false);

        CursoExpandableViewHolder cursoViewHolder = new CursoExpandableViewHolder(cursoView);
        // Each group holder reports clicks to this adapter, and the base adapter responds by
        // expanding or collapsing that group.
        cursoViewHolder.setOnGroupClickListener(this);

        return cursoViewHolder;
    }


    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View leccionView;

        // Any view type other than SECTION or LESSON falls to the gauss lesson layout, which
        // covers VIEW_TYPE_LESSON_GAUSS.
        if (viewType == VIEW_TYPE_SECTION) {
            leccionView = inflater.inflate(R.layout.list_item_leccion_section, parent, false);
            return new LeccionSectionViewHolder(leccionView);
        } else if (viewType == VIEW_TYPE_LESSON) {
            leccionView = inflater.inflate(R.layout.list_item_leccion, parent, false);
            LeccionViewHolder leccionViewHolder = new LeccionViewHolder(leccionView);
            // Lesson holders report taps to this adapter, which forwards them in onLeccion;
            // section holders get no tap listener.
            leccionViewHolder.setOnLeccionClick(this);
            return leccionViewHolder;
        } else {
            leccionView = inflater.inflate(R.layout.list_item_leccion_gauss, parent, false);
            LeccionViewHolder leccionViewHolder = new LeccionViewHolder(leccionView);
            leccionViewHolder.setOnLeccionClick(this);
            return leccionViewHolder;
        }
    }

    @Override
    public void onBindGroupViewHolder(CursoExpandableViewHolder holder, int flatPosition, ExpandableGroup group) {
        int cursoIndex = ((ExpandableCurso) group).index;
        // A group whose index lies past the end of cursos is bound with a null Curso instead of
        // throwing, together with whether the group is currently expanded.
        holder.update(cursoIndex < cursos.size() ? cursos.get(cursoIndex) : null, isGroupExpanded(flatPosition));
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        int cursoIndex = ((ExpandableCurso) group).index;
        // Unlike group binding, this step has no bounds check. Both the group's index and
        // childIndex must be valid in the current cursos, which update guards by requiring
        // matching counts.
        Curso currentCurso = cursos.get(cursoIndex);
        Leccion leccion = currentCurso.lecciones.get(childIndex);
        // The row type is read back from getItemViewType, so the cast matches the holder that
        // onCreateChildViewHolder built for that type.
        if (getItemViewType(flatPosition) == VIEW_TYPE_SECTION) {
            final LeccionSectionViewHolder leccionViewHolder = (LeccionSectionViewHolder) holder;
            leccionViewHolder.update(currentCurso, leccion, false);
        } else {
            final LeccionViewHolder leccionViewHolder = (LeccionViewHolder) holder;
            leccionViewHolder.update(currentCurso, leccion, false);
        }
    }


    @Override
    public void onLeccion(Curso curso, Leccion leccion) {
        if (onLeccionClick != null)
            onLeccionClick.onLeccion(curso, leccion);
    }


    public void setOnLeccionClick(LeccionViewHolder.OnLeccionClick onLeccionClick) {
        this.onLeccionClick = onLeccionClick;
    }

    /**
     * Wraps a Leccion so it can be a child item of ExpandableGroup, whose items must be
     * Parcelable. The lesson is written and read back as a Serializable, so Leccion must be
     * Serializable for this to compile and run.
     */
    public static class ParcelableLeccion implements Parcelable {
        public Leccion leccion;

        protected ParcelableLeccion(Leccion leccion) {
            this.leccion = leccion;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(leccion);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ParcelableLeccion> CREATOR = new Creator<ParcelableLeccion>() {
            @Override
            public ParcelableLeccion createFromParcel(Parcel in) {
                Leccion leccion = (Leccion) in.readSerializable();
                return new ParcelableLeccion(leccion);
            }

            @Override
            public ParcelableLeccion[] newArray(int size) {
                return new ParcelableLeccion[size];
            }
        };
    }

    /**
     * One group per Curso: the group title is nombre_curso and the children are its lessons, in
     * their original order.
     */
    public static class ExpandableCurso extends ExpandableGroup<ParcelableLeccion> {
        public int index;
        public Curso curso;


        public static ExpandableCurso newInstance(int index, Curso curso) {
            List<ParcelableLeccion> parcelableLecciones = new ArrayList<>(curso.lecciones.size());
            for (int i = 0; i < curso.lecciones.size(); i++) {
                Leccion leccion = curso.lecciones.get(i);
                parcelableLecciones.add(new ParcelableLeccion(leccion));
            }
            return new ExpandableCurso(index, curso, parcelableLecciones);
        }

        public ExpandableCurso(int index, Curso curso, List<ParcelableLeccion> items) {
            super(curso.nombre_curso, items);
            this.index = index;
            this.curso = curso;
        }
    }

    /**
     * Closes every expanded group and returns whether any was open. A group whose header holder is
     * on screen is closed by clicking its view, which follows the same path as a user tap. A group
     * with no visible holder is toggled directly. The loop bound is cursos.size(), which update
     * keeps equal to the group count.
     */
    public boolean collapseAll(RecyclerView recyclerView) {
        boolean anyExpanded = false;
        for (int i = 0; i < cursos.size(); i++) {
            // Converts group i to its flat adapter position, which depends on how many children of
            // earlier groups are currently shown.
            int flatPosition = expandableList.getFlattenedGroupIndex(ExpandableListPosition.obtain(ExpandableListPosition.GROUP, i, -1, -1));
            if (isGroupExpanded(flatPosition)) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(flatPosition);
                if (vh == null) {
                    // Sin vista visible: se cierra el grupo directamente
                    toggleGroup(flatPosition);
                } else
                    ((CursoExpandableViewHolder) vh).itemView.performClick();
                anyExpanded = true;
            }

        }
        return anyExpanded;
    }
}
