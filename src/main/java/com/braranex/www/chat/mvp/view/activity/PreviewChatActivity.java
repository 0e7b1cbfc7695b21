/*
 * Shows one image full-screen in a zoomable PhotoView, loaded with Glide from a URL taken from
 * saved state or the launching intent, with a back icon that acts like the system back.
 */
package com.braranex.www.chat.mvp.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sos.core.android.glide.GlideApp;
import com.github.chrisbanes.photoview.PhotoView;
import com.braranex.www.chat.R;

public class PreviewChatActivity extends SOSActivity {


    private static final String TAG = "PreviewChatActivity";
    private PhotoView previewZoomIV;

    private ImageView backIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_chat);

        // Saved state wins over the intent; with no URL in either, the activity finishes right
        // away.
        if(savedInstanceState!=null && savedInstanceState.getString("key.url.image")!=null){
            this.init(savedInstanceState.getString("key.url.image"));
        }else if(this.getIntent()!=null && this.getIntent().getStringExtra("key.url.image")!=null){
            this.init(this.getIntent().getStringExtra("key.url.image"));
        }else{
            this.finish();
        }
    }

    /**
     * Views are looked up and wired only once a URL exists, so a finished activity never starts an
     * image load.
     */
    private void init(String url){
        this.previewZoomIV = (PhotoView) findViewById(R.id.previewZoomIV);
        this.backIV = (ImageView) findViewById(R.id.backIV);

        GlideApp.with(this).load(url).into(this.previewZoomIV);

        this.backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Both values are copied from the launching intent, so the URL restored in onCreate
        // matches the original extra.
        state.putString("key.url.image", this.getIntent().getStringExtra("key.url.image"));
        state.putString("key.name.image", this.getIntent().getStringExtra("key.name.image"));

        super.onSaveInstanceState(state);
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
