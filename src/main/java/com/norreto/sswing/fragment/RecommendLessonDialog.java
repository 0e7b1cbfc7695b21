/*
 * Shows a dialog where the user picks syllabus lessons to recommend to a client identified by
 * email, and reports the chosen lesson ids to a listener. onCreate reads the user's admin channels
 * and the syllabus from the local database. It then builds a three-level category/course/lesson
 * tree limited to categories whose support channel the user administers. onCreateDialog wraps that
 * tree in an alert dialog and starts a background request for the lessons the client has viewed;
 * when it finishes, those lessons are marked and the list is redrawn while a title spinner shows
 * progress. The positive button delivers only selected lesson ids, and only when
 * recommendLessonListener has been set.
 */
package com.norreto.sswing.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.model.Categoria;
import com.norreto.sos.core.model.Channel;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sos.core.webservices.ViewedLessonsResponse;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.view.silabustree.MyNodeViewFactory;
import com.braranex.www.chat.SOSChat;
import com.sos.escolar.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.texy.treeview.TreeNode;
import me.texy.treeview.TreeView;

import retrofit2.Response;

public class RecommendLessonDialog extends DialogFragment
        implements DialogInterface.OnClickListener {
    private static final String TAG = "RecommendLessonDialog";
    /**
     * This is the bundle key for the client email, so the email survives fragment recreation
     * through the arguments.
     */
    private static final String ARG_CLIENT_EMAIL = "client_email";
    public SOSChat.RecommendLessonListener recommendLessonListener;
    private List<Channel> adminChannels;
    private List<Categoria> categorias;
    private ProgressBar recommendTitlePB;
    private RelativeLayout lessonsTreeContainer;
    private TreeNode treeNodeRoot;
    private TreeView treeView;
    private String clientEmail;

    /**
     * Use this factory instead of the constructor so the email travels in the arguments bundle. If
     * no arguments exist, onCreate leaves clientEmail null.
     */
    public static RecommendLessonDialog newInstance(String clientEmail) {
        RecommendLessonDialog ret = new RecommendLessonDialog();
        Bundle args = new Bundle();
        args.putString(ARG_CLIENT_EMAIL, clientEmail);
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            clientEmail = getArguments().getString(ARG_CLIENT_EMAIL);
        }

        // The data is read synchronously, and the database is closed before the tree is built from
        // the lists already in memory.
        DB db = DB.newInstance(getContext());
        adminChannels = db.user.getUser().adminChannels;
        categorias = db.categoria.getSilabus();
        db.close();

        // The tree is built once, and its lesson nodes hold the same Leccion objects that the
        // background task later marks as viewed.
        treeNodeRoot = buildTree(categorias);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        treeView = new TreeView(treeNodeRoot, activity, new MyNodeViewFactory());
        View treeRootView = treeView.getView();
        treeRootView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_recommend_lesson, null);

        lessonsTreeContainer = dialogView.findViewById(R.id.lessonsTreeContainer);
        lessonsTreeContainer.addView(treeRootView);

        View dialogTitle = inflater.inflate(R.layout.dialog_recommend_lesson_title, null);
        recommendTitlePB = dialogTitle.findViewById(R.id.recommendTitlePB);
        // The spinner in the custom title starts hidden; the task's onPreExecute shows it and
        // onPostExecute hides it again.
        recommendTitlePB.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(dialogView);
        builder.setCustomTitle(dialogTitle);
        // Both buttons route to onClick in this class, which tells them apart by the which
        // argument.
        builder.setPositiveButton(R.string.create, this);
        builder.setNegativeButton(R.string.cancel, this);

        // The task starts before the dialog is built, and its onPostExecute relies on treeView
        // having been assigned above.
        new TaskViewedLessons().execute();

        return builder.create();
    }

    /**
     * A category matches when any admin channel's name equals its support channel. With no admin
     * channels, every category is excluded.
     */
    private boolean isInChannels(Categoria categoria) {
        for (Channel c : adminChannels) {
            if (c.channel.equals(categoria.supportChannel)) return true;
        }
        return false;
    }

    /**
     * Category nodes are level 0, courses level 1 and lessons level 2. Only lesson nodes carry a
     * Leccion value; the others hold just a display name. A category outside the user's channels
     * is skipped along with all its courses.
     */
    private TreeNode buildTree(List<Categoria> categorias) {
        TreeNode root = TreeNode.root();

        for (Categoria cat : categorias) {
            if (!isInChannels(cat)) continue;

            TreeNode catNode = new TreeNode(cat.nombre_categoria);
            catNode.setLevel(0);
            for (Curso curso : cat.cursos) {
                TreeNode courseNode = new TreeNode(curso.nombre_curso);
                courseNode.setLevel(1);
                for (Leccion leccion : curso.lecciones) {
                    // Any previous viewed flag is cleared, so each lesson starts unmarked until
                    // the server response arrives.
                    leccion.viewed = false;
                    TreeNode leccionNode = new TreeNode(leccion);
                    leccionNode.setLevel(2);
                    courseNode.addChild(leccionNode);
                }
                catNode.addChild(courseNode);
            }
            root.addChild(catNode);
        }

        return root;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Without a listener the selection is dropped.
            if (recommendLessonListener == null) return;

            Collection<TreeNode> selectedNodes = treeView.getSelectedNodes();
            List<Integer> idList = new ArrayList<>();

            for (TreeNode node : selectedNodes) {
                // Category and course nodes hold plain names, so this filter keeps only lesson
                // ids; for example, selecting one course node and two lesson nodes yields two ids.
                if (!(node.getValue() instanceof Leccion)) continue;

                idList.add(((Leccion) node.getValue()).id_leccion);
            }

            recommendLessonListener.recommendLessons(idList.toArray(new Integer[0]));

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
        }
    }

    private void initTreeView() {
    }

    private class TaskViewedLessons extends AsyncTask<Void, Void, ViewedLessonsResponse> {

        @Override
        protected void onPreExecute() {
            recommendTitlePB.setVisibility(View.VISIBLE);
        }

        @Override
        protected ViewedLessonsResponse doInBackground(Void... voids) {
            // A non-success response or any exception returns null, which leaves every lesson with
            // viewed false.
            try {
                Response<ViewedLessonsResponse> response =
                    WebServices.historialViewedLessons(
                        DB.getAuthCookie(getContext()),
                        clientEmail);

                if (response.isSuccess()) {
                    ViewedLessonsResponse viewedLessons = response.body();
                    // The shared Leccion objects are marked on the background thread, before
                    // onPostExecute triggers a redraw on the main thread.
                    updateViewedLessons(categorias, viewedLessons);
                    return viewedLessons;
                } else {
                    return null;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return null;
            }
        }

        /**
         * A lesson counts as viewed only when the response has an entry for its id with a count
         * above zero; a count of 0 or a missing entry leaves viewed false.
         */
        private void updateViewedLessons(List<Categoria> cats, ViewedLessonsResponse viewedLessons) {
            for (Categoria cat : cats) {
                for (Curso curso : cat.cursos) {
                    for (Leccion leccion : curso.lecciones) {
                        ViewedLessonsResponse.ViewedLesson viewedLesson =
                            viewedLessons.get(leccion.id_leccion);

                        leccion.viewed = (viewedLesson != null) && (viewedLesson.count > 0);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(ViewedLessonsResponse viewedLessons) {
            // The whole list is refreshed whatever the result, so a null response just redraws the
            // unmarked tree. The cast relies on the tree's root view being a RecyclerView.
            RecyclerView rv = (RecyclerView) treeView.getView();
            rv.getAdapter().notifyDataSetChanged();

            recommendTitlePB.setVisibility(View.GONE);
        }
    }
}
