/*
 * Starts the push service when a connectivity or signal-strength broadcast arrives. This happens
 * only if the hour is outside the quiet window and the user has push enabled. pushStatus then
 * starts PushService only when the device reports a network connection.
 */
package com.dravivex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.util.Connectivity;

import java.util.Calendar;

/**
 * 接收网络状态的变化
 */

@SuppressWarnings("ALL") public class PushReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (!isDisturb()) {
                if (Preferences.isEnablePush()) {
                    pushStatus(context);
                }
            }
        } else if ("android.intent.action.SIG_STR".equals(action)) {
            if (!isDisturb()) {
                if (Preferences.isEnablePush()) {
                    pushStatus(context);
                }
            }
        }
    }

    private void pushStatus(Context ctx) {
        if (Connectivity.isConnected(ctx)) {
            PushService.actionStart(ctx);
        }
    }

    /**
     * Quiet hours use the device's local clock. Any hour from 0 through 7 returns true, so a
     * broadcast at 07:59 is ignored and one at 08:00 starts the service.
     */
    private boolean isDisturb() {
        Calendar mCalendar = Calendar.getInstance();
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY); // 24小时制
        if (hour > 23 || hour <= 7) {
            return true;
        } else {
            return false;
        }
    }
}
