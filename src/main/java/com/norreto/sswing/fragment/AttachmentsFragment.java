/*
 * Shows a lesson's attachments as a vertical list. The lesson travels in the fragment's arguments,
 * and the list is built in code with no layout file.
 */
package com.norreto.sswing.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norreto.sos.core.model.Leccion;
import com.norreto.sswing.adapter.AttachmentsAdapter;

/**
 * The attachments of a lesson: each one downloads and opens.
 */
public class AttachmentsFragment extends Fragment {
    private static final String ARG_LECCION = "leccion";

    public static AttachmentsFragment newInstance(Leccion leccion) {
        AttachmentsFragment fragment = new AttachmentsFragment();
        Bundle args = new Bundle();
        // Putting the lesson in the arguments, rather than a field, means a fragment the system
        // recreates still finds it in onCreateView.
        args.putSerializable(ARG_LECCION, leccion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Leccion leccion = (Leccion) getArguments().getSerializable(ARG_LECCION);
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The adapter gets the lesson's attachment list directly; an empty list gives an empty
        // screen.
        list.setAdapter(new AttachmentsAdapter(leccion.attachments));
        return list;
    }
}
