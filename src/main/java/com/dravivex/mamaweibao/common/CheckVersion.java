/*
 * Compares version codes two ways. writeVersionCode and isNewVersion compare the installed code
 * with the one stored in preferences. check asks the server on a background thread and posts the
 * reply to the main thread. onResult then either toasts, when showResult is set, or shows the
 * update dialog. Every path that is not cut short by a finishing activity ends in done, and done
 * is what moves the launch screen on to the home screen.
 */
package com.dravivex.mamaweibao.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dravivex.http.HttpClientPro;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Records the installed version code and asks the server for the newest release
 * (GET HttpRequestHelper.getAppUpdateUrl(), READ_URL "release/a?keys=.."). The
 * reply is {"result":true,"data":{"version_code":int,"version_name":"..","url":"..","description":".."}}
 * (the same fields at the root are accepted too). A newer version_code offers an update dialog
 * whose button opens url.
 */
public class CheckVersion {

    private static final String TAG = "CheckVersion";

    private final Context mContext;
    /**
     * Main-looper handler, so onResult can show toasts and dialogs.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public CheckVersion(Context context) {
        mContext = context;
    }

    /**
     * Falls back to 0 when the package lookup fails. In that case isNewVersion is false, and any
     * server version_code above 0 counts as newer.
     */
    private int currentVersionCode() {
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Stores the installed version code under "versionCode". */
    public void writeVersionCode() {
        WeibaoApplication.mDefaultPref.edit().putInt(Preferences.VER_CODE, currentVersionCode()).commit();
    }

    /** True when the installed version is newer than the one stored by writeVersionCode. */
    public boolean isNewVersion() {
        // Example: nothing stored yet (0) and installed 12 gives true; after writeVersionCode it
        // is false until the next upgrade.
        return WeibaoApplication.mDefaultPref.getInt(Preferences.VER_CODE, 0) < currentVersionCode();
    }

    /** Checks quietly: only a newer release shows anything. */
    public void check() {
        check(null, false);
    }

    /** showResult also reports "no new version" and failures. */
    public void check(boolean showResult) {
        check(null, showResult);
    }

    /**
     * packageName (from the server's action 11) is passed on to the server. When this runs on the
     * launch screen, that screen waits for the outcome and then goes on to the home screen.
     */
    public void check(final String packageName, final boolean showResult) {
        // Each call starts its own thread so the network runs off the UI thread; two calls can run
        // at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject release = null;
                try {
                    String url = HttpRequestHelper.getInstance(mContext).getAppUpdateUrl();
                    if (!TextUtils.isEmpty(packageName)) {
                        // The extra parameter is joined with '&' because the update URL already
                        // has a query string.
                        url += "&package=" + URLEncoder.encode(packageName, "UTF-8");
                    }
                    // The HTTP status is not checked, so any reply body is parsed. A body that is
                    // not JSON throws, and the catch below turns that into the failure path.
                    JSONObject root = new HttpClientPro().get(url).asJSONObject();
                    JSONObject data = root.optJSONObject("data");
                    // Example: {"data":{"version_code":13}} uses the inner object, while
                    // {"version_code":13} uses the root. The "result" flag is never read.
                    release = data != null ? data : root;
                } catch (Exception e) {
                    Log.w(TAG, "Version check failed: " + e);
                }
                final JSONObject result = release;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResult(result, showResult);
                    }
                });
            }
        }, TAG).start();
    }

    private void onResult(JSONObject release, boolean showResult) {
        // When the activity is already finishing, nothing is shown and done is skipped, because
        // the screen is going away.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        if (release == null) {
            if (showResult) Toast.makeText(mContext, "检查更新失败", Toast.LENGTH_SHORT).show();
            done();
            return;
        }
        final String url = release.optString("url", "");
        // Example: installed 12. A server version_code of 13 with a url shows the dialog. A code
        // of 12, a missing code (read as 0) or an empty url leads to "up to date".
        if (release.optInt("version_code", 0) <= currentVersionCode() || TextUtils.isEmpty(url)) {
            if (showResult) Toast.makeText(mContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
            done();
            return;
        }
        String name = release.optString("version_name", "");
        String desc = release.optString("description", "");
        // Either button or the back key dismisses the dialog, and the dismiss listener calls done.
        // The launch screen therefore continues only after the user has chosen.
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本" + (TextUtils.isEmpty(name) ? "" : " " + name))
                .setMessage(desc)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // When no app can open the url, the ActivityNotFoundException is
                            // caught and logged; the dialog still dismisses.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            Log.w(TAG, "No activity for " + url);
                        }
                    }
                })
                .setNegativeButton("以后再说", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        done();
                    }
                })
                .show();
    }

    /** The launch screen waits on this check; once it is settled it goes on to the home screen. */
    private void done() {
        // Only a launch screen that is still alive moves on; for any other context this does
        // nothing.
        if (mContext instanceof SplashActivity && !((Activity) mContext).isFinishing()) {
            Activity splash = (Activity) mContext;
            splash.startActivity(new Intent(splash, HomeActivity.class));
            splash.finish();
        }
    }
}
