/*
 * AsyncTask base that names its worker thread with the given tag, hands the work to inBackground,
 * and forwards start, progress and result to optional listeners. Each listener is checked for null
 * before use, so a task runs with none set, and removeListener stops the result from being
 * delivered.
 */
package com.norreto.sos.core.android.task;

import android.os.AsyncTask;

public abstract class SOSTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected SOSTaskListener<Result> listener;
    protected OnProgressUpdate<Progress> onProgressListener;

    private final String tag;

    public SOSTask(String tag) {
        this.tag = tag;
    }

    public SOSTask(String tag, SOSTaskListener<Result> listener) {
        this.tag = tag;
        this.listener = listener;
    }

    public void setListener(SOSTaskListener<Result> listener) {
        this.listener = listener;
    }

    public void setOnProgressListener(OnProgressUpdate<Progress> onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    public void removeListener() {
        listener = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onPreExecute();
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        // The pooled worker thread keeps this name after the task ends, until something renames
        // it.
        Thread.currentThread().setName(tag);
        return inBackground(params);
    }

    protected abstract Result inBackground(Params... params);

    @Override
    protected void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
        // Values published from inBackground arrive here on the UI thread; with no progress
        // listener set they are dropped.
        if (onProgressListener != null) {
            onProgressListener.onProgressUpdate(values);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onPostExecute(result);
        }
    }

}
