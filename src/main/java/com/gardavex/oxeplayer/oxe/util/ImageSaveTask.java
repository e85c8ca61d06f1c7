/*
 * Writes the bitmap as a JPEG into the shared image collection on a new thread, then hides the
 * preview on the main thread whether or not the save worked. save() first inserts an empty entry,
 * then streams the compressed bitmap into it, and deletes the entry if nothing was written.
 */
package com.gardavex.oxeplayer.oxe.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.gardavex.oxeplayer.oxe.widget.SmartImageView;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a screenshot to the gallery in the background, then takes its preview off the screen.
 */
public class ImageSaveTask {
    private final Context mContext;
    private final SmartImageView mPreview;
    private final Bitmap mBitmap;

    public ImageSaveTask(Context context, SmartImageView preview, Bitmap bitmap) {
        mContext = context.getApplicationContext();
        mPreview = preview;
        mBitmap = bitmap;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mBitmap != null) {
                    try {
                        save();
                    } catch (SecurityException e) {
                        // Before Android 10 the gallery needs the storage permission (permissionRequest).
                    }
                }
                // Views may only be changed on the main thread, so the hiding is posted to the
                // main looper. It runs even when the bitmap is null or the save failed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mPreview.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    private void save() {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        // The name carries the current time in milliseconds, in the form shot_<millis>.jpg.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "shot_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri means no entry was created, so there is nothing to write to and nothing to
        // delete.
        if (uri == null) {
            return;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // Quality is 90 of 100. Only a successful compress returns early and skips the delete;
            // a null stream, a failed compress or an IOException all fall through to it.
            if (out != null && mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return;
            }
        } catch (IOException e) {
        }
        // Nothing was written: take the empty entry out of the gallery again.
        resolver.delete(uri, null, null);
    }
}
