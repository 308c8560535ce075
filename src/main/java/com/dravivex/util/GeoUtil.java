/*
 * Gets one location fix and reports it once through a LocationResult. getLocation first takes the
 * newest last-known fix from the GPS, network and passive providers and returns it at once when it
 * is under ten minutes old. Otherwise it asks the network provider, or GPS when network is off,
 * for a single update on the main looper, and posts a 20-second timeout to that same looper.
 * Whichever of the update or the timeout comes first is delivered, because finish ignores every
 * call after the first through the shared mDone flag. Once an instance has delivered a result,
 * later getLocation calls on it deliver nothing.
 */
package com.dravivex.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Finds the device's location once: a recent last-known fix at once, else a single update from
 * an enabled provider, giving up after a timeout with the last-known fix (which may be null).
 */
public class GeoUtil {

    private static final String TAG = "GeoUtil";
    /**
     * 600,000 ms, ten minutes: a last-known fix younger than this is returned without asking for a
     * new one.
     */
    private static final long FRESH_MS = 10 * 60 * 1000L;
    /**
     * 20,000 ms to wait for the live update before falling back to the last-known fix, which may
     * be stale or null.
     */
    private static final long TIMEOUT_MS = 20 * 1000L;

    /** Told once, on the UI thread, with the location or null when there is none. */
    public static abstract class LocationResult {
        public abstract void getLocation(Location location);
    }

    private LocationResult mResult;
    /**
     * Set by the first finish call, so the callback runs once even when both the update and the
     * timeout fire.
     */
    private boolean mDone;

    public GeoUtil() {
    }

    @SuppressWarnings("deprecation")
    public void getLocation(Context context, LocationResult result) {
        mResult = result;
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            finish(null);
            return;
        }
        final Location last = lastKnown(lm);
        // Example: a fix stamped 4 minutes ago gives 240,000 < 600,000 and is returned at once;
        // one 15 minutes old leads to a live request, but it is still kept as the fallback.
        if (last != null && System.currentTimeMillis() - last.getTime() < FRESH_MS) {
            finish(last);
            return;
        }
        // Network is tried first and GPS only when network is disabled; an exception from either
        // check counts as having no provider.
        String provider = null;
        try {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) provider = LocationManager.NETWORK_PROVIDER;
            else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) provider = LocationManager.GPS_PROVIDER;
        } catch (Exception e) {
            provider = null;
        }
        if (provider == null) {
            finish(last);
            return;
        }
        // The timeout runs on the main looper, where the single update is also delivered, so both
        // callbacks run on one thread and mDone needs no locking.
        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Drops the pending timeout so it does not later call removeUpdates and finish;
                // this handler carries nothing else.
                handler.removeCallbacksAndMessages(null);
                finish(location);
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        };
        try {
            lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        } catch (Exception e) {
            Log.w(TAG, "No location update: " + e);
            finish(last);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancels the single request so a late fix cannot reach the listener; errors
                    // are ignored because the fallback is delivered regardless.
                    lm.removeUpdates(listener);
                } catch (Exception ignored) {
                }
                finish(last);
            }
        }, TIMEOUT_MS);
    }

    /**
     * Keeps the fix with the largest getTime across the three providers; a provider that throws
     * (absent, or not permitted) is skipped, and null comes back when none has a fix.
     */
    private static Location lastKnown(LocationManager lm) {
        Location best = null;
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String p : providers) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (Exception ignored) {
                // provider missing or not permitted
            }
        }
        return best;
    }

    /**
     * mResult must already be set; getLocation assigns it before any path can reach here.
     */
    private void finish(Location location) {
        if (mDone) return;
        mDone = true;
        mResult.getLocation(location);
    }
}
