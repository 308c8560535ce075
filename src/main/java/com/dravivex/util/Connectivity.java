/*
 * Static helpers that read the active network from ConnectivityManager and report whether it is
 * connected and what kind it is.
 */
package com.dravivex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

/**
 * The device's network state.
 */
public class Connectivity {

    private static NetworkInfo active(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and the absence of an active network both yield null, which both
        // callers treat as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isConnected();
    }

    /**
     * "WiFi" on wifi; on a mobile network its kind (e.g. "LTE", or "mobile"); "none" when offline.
     */
    public static String getConnectionMode(Context context) {
        NetworkInfo info = active(context);
        // A network that is active but still connecting also counts as "none".
        if (info == null || !info.isConnected()) return "none";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WiFi";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // On mobile the subtype name is used, e.g. "LTE" or "HSPA"; an empty one falls back to
            // "mobile".
            return TextUtils.isEmpty(info.getSubtypeName()) ? "mobile" : info.getSubtypeName();
        }
        // Other types, such as ethernet, report their type name, or "other" when that name is
        // empty.
        return TextUtils.isEmpty(info.getTypeName()) ? "other" : info.getTypeName();
    }
}
