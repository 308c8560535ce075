/*
 * Reads device identifiers, build facts and screen metrics through one Context. Each identifier
 * getter catches every exception and turns failure or null into "". A caller therefore never has
 * to handle a missing permission or service. Screen metrics are read fresh on every call.
 */
package com.dravivex.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Facts about the device that the server is told at sign-up and login. Ids the app is not allowed
 * to read come back as "".
 */
public class DeviceUtil {

    private final Context mContext;

    public DeviceUtil(Context context) {
        mContext = context;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Every string getter passes its value through this, so none of them returns null.
     */
    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public String getAndroidId() {
        try {
            // ANDROID_ID comes from the content resolver; any failure still yields "".
            return orEmpty(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reading the device id needs the phone-state permission; without it the SecurityException is
     * caught and "" is returned, as in getSubscriberId.
     */
    @SuppressWarnings("deprecation")
    public String getDeviceId() {
        try {
            return orEmpty(telephony().getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public String getSubscriberId() {
        try {
            return orEmpty(telephony().getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * With no SIM or network the name can be "", which a caller cannot tell apart from a failed
     * read.
     */
    public String getNetworkOperatorName() {
        try {
            return orEmpty(telephony().getNetworkOperatorName());
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public String getLocalMacAddress() {
        try {
            // WifiManager is reached through the application context; a null service throws inside
            // the try, and the result is "".
            WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            return info == null ? "" : orEmpty(info.getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public String getModel() {
        return orEmpty(Build.MODEL);
    }

    public String getManufacturer() {
        return orEmpty(Build.MANUFACTURER);
    }

    public String getReleaseVersion() {
        return orEmpty(Build.VERSION.RELEASE);
    }

    private DisplayMetrics metrics() {
        return mContext.getResources().getDisplayMetrics();
    }

    /**
     * Width and height follow the current orientation, so they swap when the screen rotates.
     */
    public int getDisplayWidth() {
        return metrics().widthPixels;
    }

    public int getDisplayHeight() {
        return metrics().heightPixels;
    }

    /**
     * densityDpi is the density bucket (e.g. 480 on an xxhdpi screen), not the measured dpi.
     */
    public int getDpi() {
        return metrics().densityDpi;
    }
}
