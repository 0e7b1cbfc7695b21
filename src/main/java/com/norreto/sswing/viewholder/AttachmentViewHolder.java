/*
 * Shows one Attachment in a RecyclerView row, with title, subtitle and an icon loaded through
 * Glide, and downloads and opens it on tap. bind replaces the current attachment and first calls
 * removeListener on any DownloadTask started earlier from this row. onClick builds a cache file
 * name from the attachment id and the link's file name, shows a blocking progress dialog and runs
 * a new DownloadTask. The task's result either opens the file with the attachment's file_type or
 * shows its error.
 */
package com.norreto.sswing.viewholder;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.glide.GlideApp;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.Attachment;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.task.DownloadTask;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.FileUtil;
import com.sos.escolar.R;

import java.io.File;

public class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final String TAG = "AttachmentViewHolder";
    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;
    private Attachment attachment;
    private DownloadTask downloadTask;

    public static AttachmentViewHolder newInstance(ViewGroup parent) {
        // Inflated with attachToRoot false, because RecyclerView adds the row view to the parent
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_attachment, parent, false);
        return new AttachmentViewHolder(view);
    }

    public AttachmentViewHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.icon);
        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);

        itemView.setOnClickListener(this);
    }

    public void bind(Attachment attachment) {

        // The earlier task is told to drop its listener before the attachment is replaced, so its
        // callbacks are no longer tied to this binding.
        if (downloadTask != null) {
            downloadTask.removeListener();
        }

        this.attachment = attachment;

        title.setText(attachment.title);
        subtitle.setText(attachment.subtitle);

        GlideApp.with(icon)
                .load(attachment.icon)
                .into(icon);
    }

    @Override
    public void onClick(View v) {

        Uri uri = Uri.parse(attachment.link);
        // Prefixing the id keeps apart attachments whose links end in the same name: if
        // getFileNameFromUri yields guia.pdf, id 7 gives 7-guia.pdf.
        String fileName = attachment.id + "-" + FileUtil.getFileNameFromUri(uri);
        final Context context = v.getContext();

        File file = new File(SOSChat.getConfig().getCacheDirectory(), fileName);

        if (file.exists()) {
            file.delete();
        }
        if (!file.exists()) {

            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            final ProgressDialog progressDialog = ProgressDialog.show(context, null, "Descargando...", true, false);

            downloadTask = new DownloadTask(v.getContext(), attachment.link, file, new SOSTaskListener<Resultado<Boolean>>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onPostExecute(Resultado<Boolean> resultado) {

                    // Dismissed before the result is checked, so the dialog closes on both success
                    // and failure.
                    progressDialog.dismiss();

                    if (resultado.getExito()) {
                        AndroidUtils.openFile(context, file.getAbsolutePath(), attachment.file_type);
                    }
                    else {
                        // With an empty error title only the message is shown; otherwise the title
                        // and message are shown together.
                        if (CoreUtils.empty(resultado.titleError))
                            AndroidUtils.mostrarError(context, resultado.msgError);
                        else
                            AndroidUtils.mostrarMensaje(context, resultado.titleError, resultado.msgError);
                    }
                }
            });
            downloadTask.execute();
        }
        else {
            AndroidUtils.openFile(context, file.getAbsolutePath(), attachment.file_type);
        }
    }
}
