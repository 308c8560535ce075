/*
 * Listener that LazyImageLoader calls on the main thread, and only with a non-null bitmap.
 */
package com.dravivex.imgcache;

import android.graphics.Bitmap;

/**
 * Told on the UI thread when an image that was asked for has been loaded.
 */
public interface ImageCacheCallback {
    void refresh(String url, Bitmap bitmap);
}
