package com.gardavex.oxeplayer.oxe.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the page's pictures from the app's assets under the page's base url, and keeps the scale
 * mode the player was given.
 */
public class AssetUtil {
    private static final AssetUtil INSTANCE = new AssetUtil();
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private Context mContext;
    private String mBaseUrl = "";
    private int mScaleMode;

    public static AssetUtil getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    /** An asset folder such as "apps/X/www", or the same as a file:///android_asset/ url. */
    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl.startsWith(ASSET_PREFIX) ? baseUrl.substring(ASSET_PREFIX.length()) : baseUrl;
    }

    public void setScaleMode(int scaleMode) {
        mScaleMode = scaleMode;
    }

    public int getScaleMode() {
        return mScaleMode;
    }

    /**
     * The picture at path (relative to the base url; a leading "/" or "./" is dropped), or null when
     * it is missing or not an image.
     */
    public Bitmap getBitmap(String path) {
        if (mContext == null || path == null || path.isEmpty()) {
            return null;
        }
        String name = path.replaceFirst("^\\.?/+", "");
        if (!mBaseUrl.isEmpty()) {
            name = mBaseUrl + "/" + name;
        }
        try (InputStream in = mContext.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
