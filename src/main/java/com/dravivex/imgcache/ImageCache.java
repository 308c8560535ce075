/*
 * Defines the get/put contract for bitmaps keyed by URL, plus three shared placeholders that
 * LazyImageLoader chooses by its type argument. The placeholders are created once, when the
 * interface's fields are first read.
 */
package com.dravivex.imgcache;

import android.graphics.Bitmap;

import com.dravivex.mamaweibao.R;
import com.dravivex.util.Utility;

/**
 * A key/bitmap cache, keyed by the image's URL (or a local path). The placeholders below are drawn
 * from the app's drawables when the interface is first used, which is after the application has
 * started.
 */
public interface ImageCache {

    /** Placeholder for avatars and any image not yet loaded. */
    Bitmap defaultBitmap = Utility.getBitmapResources(R.drawable.default_profile_image);

    /** Placeholder for weibao (news) and post pictures. */
    Bitmap defaultWeibaoBitmap = Utility.getBitmapResources(R.drawable.default_bg);

    /** Placeholder for banner ads and company logos. */
    Bitmap defaultBannerAdBitmap = Utility.getBitmapResources(R.drawable.ic_adbar_bg);

    /**
     * LazyImageLoader takes a null return as a cache miss and starts a load.
     */
    Bitmap get(String url);

    void put(String url, Bitmap bitmap);
}
