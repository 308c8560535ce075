/*
 * A call to get first checks the ImageManager cache under its lock. On a miss, load records the
 * caller's callback in mPending and queues one task per URL on a three-thread pool. The task
 * fetches the image, stores it in ImageManager, and hands the result to deliver. deliver runs on
 * the main looper, removes the URL's pending entry and calls every waiting callback. Because the
 * pending entry lives until deliver, two get calls for the same URL never start two downloads.
 */
package com.dravivex.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images off the UI thread through {@link ImageManager} (memory, then the cache folder, then
 * the network). get(..) returns what is cached now, or a placeholder, and starts a load; the
 * callbacks of every caller waiting for that URL are told on the UI thread when it arrives.
 * Calls into ImageManager are made while holding it, because its MD5 digest is shared.
 */
public class LazyImageLoader {

    private static final String TAG = "LazyImageLoader";

    private final ImageManager mImageManager;
    /**
     * Three daemon threads: at most three images load at once, and the pool never keeps the
     * process alive. Further tasks wait in the pool's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever worker finished.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a URL to the callbacks waiting for it; an entry means a load is in flight. It is
     * guarded by synchronized(mPending), filled in load and emptied in deliver.
     */
    private final Map<String, List<ImageCacheCallback>> mPending = new HashMap<String, List<ImageCacheCallback>>();

    public LazyImageLoader(Context context) {
        mImageManager = ImageManager.getInstanceOfImageManager(context);
    }

    public ImageManager getImageManager() {
        return mImageManager;
    }

    public Bitmap get(String url, ImageCacheCallback callback) {
        return get(url, callback, "0");
    }

    /**
     * type only picks the placeholder: "1" pictures, "3" banners/logos, anything else avatars.
     */
    public Bitmap get(String url, ImageCacheCallback callback, String type) {
        // An empty or null URL, or the literal text "null", returns the placeholder without
        // starting any load.
        if (!isUrl(url)) {
            return placeholder(type);
        }
        Bitmap bitmap = cached(url);
        if (bitmap != null) {
            return bitmap;
        }
        // The load starts even with a null callback, which only warms the cache.
        load(url, null, type, callback);
        return placeholder(type);
    }

    /**
     * Asks for url; until it is loaded the cached fallbackUrl (a smaller copy) is shown, and if url
     * cannot be loaded the fallback is loaded in its place.
     */
    public Bitmap get(String url, String fallbackUrl, ImageCacheCallback callback) {
        if (!isUrl(url)) {
            // Without a usable main URL, this behaves like the single-URL get on the fallback,
            // with the picture placeholder.
            return get(fallbackUrl, callback, "1");
        }
        Bitmap bitmap = cached(url);
        if (bitmap != null) {
            return bitmap;
        }
        load(url, isUrl(fallbackUrl) ? fallbackUrl : null, "1", callback);
        Bitmap small = isUrl(fallbackUrl) ? cached(fallbackUrl) : null;
        // Example: url is not cached but fallbackUrl is. The small copy is returned now, and the
        // callbacks later receive the full image under url.
        return small != null ? small : placeholder("1");
    }

    private static boolean isUrl(String url) {
        return !TextUtils.isEmpty(url) && !"null".equals(url);
    }

    private Bitmap cached(String url) {
        // Locks the same object as the put in fetch, so reads and writes of ImageManager's cache
        // do not interleave.
        synchronized (mImageManager) {
            return mImageManager.get(url);
        }
    }

    private static Bitmap placeholder(String type) {
        if ("1".equals(type)) return ImageCache.defaultWeibaoBitmap;
        if ("3".equals(type)) return ImageCache.defaultBannerAdBitmap;
        return ImageCache.defaultBitmap;
    }

    private void load(final String url, final String fallbackUrl, final String type, ImageCacheCallback callback) {
        synchronized (mPending) {
            List<ImageCacheCallback> waiting = mPending.get(url);
            if (waiting != null) {
                // A later request for a URL already in flight only adds its callback, skipping
                // duplicates. Its fallbackUrl and type are ignored, because the first request's
                // task already carries them.
                if (callback != null && !waiting.contains(callback)) waiting.add(callback);
                return;
            }
            waiting = new ArrayList<ImageCacheCallback>();
            if (callback != null) waiting.add(callback);
            mPending.put(url, waiting);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = fetch(url, type);
                // When the main image fails, the cached fallback is tried first and then the
                // network. Either result is delivered under the main url, but it is not stored
                // under that key.
                if (bitmap == null && fallbackUrl != null) {
                    bitmap = cached(fallbackUrl);
                    if (bitmap == null) bitmap = fetch(fallbackUrl, type);
                }
                // deliver is called even with null, so the pending entry is cleared and a later
                // get can retry the URL.
                deliver(url, bitmap);
            }
        });
    }

    private Bitmap fetch(String url, String type) {
        try {
            Bitmap bitmap = mImageManager.fetchImage(url, type);
            if (bitmap != null) {
                synchronized (mImageManager) {
                    mImageManager.put(url, bitmap);
                }
            }
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "Could not load " + url + ": " + e);
            return null;
        }
    }

    private void deliver(final String url, final Bitmap bitmap) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ImageCacheCallback> waiting;
                synchronized (mPending) {
                    // The entry is removed before the callbacks run, so a request that arrives
                    // afterwards starts a new load.
                    waiting = mPending.remove(url);
                }
                // When the load failed, the waiting callbacks are dropped without being called.
                if (bitmap == null || waiting == null) return;
                for (ImageCacheCallback cb : waiting) {
                    cb.refresh(url, bitmap);
                }
            }
        });
    }
}
