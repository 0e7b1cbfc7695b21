/*
 * Stand-in for the image editor (not served by a registry): it hands back the image it was given,
 * saved in the cache folder in the asked format and quality, or a blank board, with no editing.
 */
package com.burhanrashid52.imageeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finishes during onCreate without showing any screen: withText is ignored, a missing uri gives a
 * blank white 480x640 board, a quality not given falls back to 80, and any read or write failure
 * cancels the result.
 */
public class EditImageActivity extends Activity {
    private static final String EXTRA_URI = "uri";
    private static final String EXTRA_CACHE = "cache";
    private static final String EXTRA_FORMAT = "format";
    private static final String EXTRA_QUALITY = "quality";

    public static Intent getEditRequestIntent(Activity activity, Uri uri, String cacheDirectory, boolean withText,
                                              Bitmap.CompressFormat format, int quality) {
        return getBoardRequestIntent(activity, cacheDirectory, withText, format, quality).putExtra(EXTRA_URI, uri);
    }

    public static Intent getBoardRequestIntent(Activity activity, String cacheDirectory, boolean withText,
                                               Bitmap.CompressFormat format, int quality) {
        return new Intent(activity, EditImageActivity.class)
                .putExtra(EXTRA_CACHE, cacheDirectory)
                .putExtra(EXTRA_FORMAT, format.name())
                .putExtra(EXTRA_QUALITY, quality);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getParcelableExtra(EXTRA_URI);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(intent.getStringExtra(EXTRA_FORMAT));
        File out = new File(intent.getStringExtra(EXTRA_CACHE), "edited-" + System.currentTimeMillis() + "." + format.name().toLowerCase());
        try {
            Bitmap bitmap;
            if (uri == null) {
                bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
            } else {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
            out.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(out)) {
                bitmap.compress(format, intent.getIntExtra(EXTRA_QUALITY, 80), os);
            }
            setResult(RESULT_OK, new Intent()
                    .putExtra("returned_file_path", out.getAbsolutePath())
                    .putExtra("returned_text_message", ""));
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
