/*
 * Swaps a screen between its content view and a loading view, keeping one visible and the other
 * gone, and can set the loading message from a string resource first.
 */
package com.norreto.sswing.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.sos.escolar.R;

public class ContentLoading {

    private View mFormView;
    private View mLoadingFormView;
    private View mProgressView;
    private TextView loadingText;
    private View loadingButton;

    public ContentLoading(Activity activity, View mFormView, View mLoadingFormView) {
        this.mFormView = mFormView;
        this.mLoadingFormView = mLoadingFormView;
        mProgressView = activity.findViewById(R.id.loading_progressBar);
        loadingText = (TextView) activity.findViewById(R.id.loading_text);
        loadingButton= activity.findViewById(R.id.loading_button);
    }

    /**
     * The text is set before switching so the message is already in place when the loading view
     * appears; loading_text must exist in the activity's layout or setText fails on null.
     */
    public void showProgress(int textResource){
        loadingText.setText(textResource);
        showProgress(true);
    }

    public void showProgress(final boolean show) {
        mLoadingFormView.setVisibility(show ? View.VISIBLE : View.GONE);
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

}
