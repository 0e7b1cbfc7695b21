/*
 * Start and result callbacks of a SOSTask, run on the UI thread.
 */
package com.norreto.sos.core.android.task;

public abstract class SOSTaskListener<Result> {

    public abstract void onPreExecute();

    public abstract void onPostExecute(Result result);

}
