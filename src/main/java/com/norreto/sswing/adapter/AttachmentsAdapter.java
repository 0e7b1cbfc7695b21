/*
 * Feeds a RecyclerView from a list of Attachment objects, one row per element. Rows are created by
 * AttachmentViewHolder.newInstance and filled by passing the element at the row's position to
 * bind. The constructor keeps a reference to the caller's list, so a caller that changes the list
 * must notify the adapter itself.
 */
package com.norreto.sswing.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.norreto.sos.core.model.Attachment;
import com.norreto.sswing.viewholder.AttachmentViewHolder;

import java.util.List;

public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentViewHolder> {

    private final List<Attachment> attachments;

    /**
     * The list must not be null, because getItemCount calls size on it.
     */
    public AttachmentsAdapter(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @NonNull
    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return AttachmentViewHolder.newInstance(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
        holder.bind(attachments.get(position));
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Adds nothing to the base behaviour; it only defers to the superclass.
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
