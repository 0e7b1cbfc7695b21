/*
 * Callback that receives progress values forwarded by a running SOSTask.
 */
package com.norreto.sos.core.android.task;

public interface OnProgressUpdate<Progress> {
    void onProgressUpdate(Progress... values);
}
