/*
 * Sets up process-wide state in onCreate, before any activity runs, and keeps it in static fields
 * that other classes read directly. Examples are the preferences that CheckVersion reads and the
 * LazyImageLoader the adapters call. The order is: context, the three preference files, storage
 * folders, the in-app image loader, the library image loader, and then ShareSDK. The static fields
 * stay null until onCreate has run.
 */
package com.dravivex.mamaweibao;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.sharesdk.framework.ShareSDK;

import com.dravivex.imgcache.LazyImageLoader;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.push.PushPreferences;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the shared preferences, the image loader and the list of screens that
 * a subscription flow finishes together, and sets up storage folders, the image loader and
 * ShareSDK at start.
 */
public class WeibaoApplication extends Application {

    /** Default preferences: keys, account fields, settings, cached config versions. */
    public static SharedPreferences mDefaultPref;
    /** "checkupdate": the tabs' new-item badges. */
    public static SharedPreferences mCheckUpdatePref;
    /** The push service's preferences (topics, broker host). */
    public static SharedPreferences mPushPref;
    /**
     * The application context, not an activity, so holding it statically keeps no screen alive.
     */
    public static Context mContext;
    /**
     * The loader that every adapter calls through a static field.
     */
    public static LazyImageLoader mImageCacheManager;
    /** Screens of the subscribe flow, finished together when it completes. */
    public static List<Activity> activities = new ArrayList<Activity>();

    private boolean autoLoadMore = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // The list is static, so it is emptied in case screens from an earlier application
        // instance in the same process are still listed.
        activities.clear();
        mDefaultPref = PreferenceManager.getDefaultSharedPreferences(this);
        mCheckUpdatePref = getSharedPreferences(Preferences.PREF_CHECK_UPDATE, Context.MODE_PRIVATE);
        mPushPref = getSharedPreferences(PushPreferences.PREF_PUSH_SERVICE, Context.MODE_PRIVATE);

        DirUtil.isCreateDir();
        // LazyImageLoader gets its ImageManager instance from this context.
        mImageCacheManager = new LazyImageLoader(this);

        // These defaults apply to every display call that gives no options of its own: images are
        // cached both in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // UnlimitedDiscCache evicts nothing by size, so the cache folder grows with every distinct
        // image URL.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .discCache(new UnlimitedDiscCache(StorageUtils.getCacheDirectory(this)))
                .defaultDisplayImageOptions(options)
                .build();
        // The loader is a process-wide singleton; a new application (as under test) re-inits it.
        if (ImageLoader.getInstance().isInited()) {
            // destroy stops the old loader's work, so the init below applies the new
            // configuration.
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(config);

        // ShareSDK is initialized last, with the application as its context.
        ShareSDK.initSDK(this);
    }

    /** Whether lists load their next page by themselves when scrolled to the end. */
    public boolean isAutoLoadMore() {
        return autoLoadMore;
    }
}
