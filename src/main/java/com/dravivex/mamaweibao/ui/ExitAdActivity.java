/*
 * Shows a full-screen image from the cache directory for three seconds and then finishes, unless
 * the user touches it first. The image name, whether it has a detail page and the page address all
 * come from the default preferences. If the name is empty or the file can't be decoded, the
 * activity finishes without showing anything. A delayed TIME_OUT message drives the timed finish,
 * and every touch cancels it so that the user's choice decides instead.
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.DirUtil;

/**
 * Ad shown while leaving the app (HomeActivity has already finished): the cached start-ad image
 * stays for a few seconds, then the app is left. A tap on the lower half opens the ad's detail
 * page when it has one; any other tap leaves at once.
 */
public class ExitAdActivity extends Activity {

    /**
     * The what value of the single delayed message that ends the screen.
     */
    private static final int TIME_OUT = 0;
    /**
     * Multiplied by 1000 when posted, which gives a 3000 ms delay.
     */
    private static final int TIME_OUT_SECONDS = 3;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TIME_OUT) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_ad);
        SharedPreferences pref = WeibaoApplication.mDefaultPref;
        String imageAdName = pref.getString("imageAdName", "");
        final boolean hasDetail = pref.getBoolean("hasDetail", false);
        final String detailUrl = pref.getString("detailUrl", "");
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;

        ImageView ivAd = (ImageView) findViewById(R.id.iv_ad);
        Drawable drawable = TextUtils.isEmpty(imageAdName) ? null
                : Drawable.createFromPath(DirUtil.getStoragePath("/dravivex/mmq/cache/") + imageAdName);
        if (drawable == null) {
            finish();
            return;
        }
        ivAd.setImageDrawable(drawable);
        ivAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch, even ACTION_DOWN, cancels the timer, so the timeout cannot cut into a
                // detail page the user opens.
                handler.removeMessages(TIME_OUT);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a release below the middle counts. getY is in the image view's
                    // coordinates and is compared with half the screen height: on a 1920 px screen
                    // a release at y 1000 opens the page, while one at 900 finishes.
                    if (hasDetail && !TextUtils.isEmpty(detailUrl) && event.getY() > screenHeight / 2) {
                        Intent intent = new Intent("ACTION.MMQ.BROWSER", Uri.parse(detailUrl));
                        intent.setClass(ExitAdActivity.this, WeibaoWebBrowser.class);
                        // The activity stays open under the browser, and onActivityResult finishes
                        // it when the browser returns.
                        startActivityForResult(intent, 1000);
                    } else {
                        finish();
                    }
                }
                // Returning true consumes the gesture, so the ACTION_UP of the same touch is also
                // delivered here.
                return true;
            }
        });
        handler.sendEmptyMessageDelayed(TIME_OUT, TIME_OUT_SECONDS * 1000);
    }

    /** Back from the detail page leaves the app as well. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending TIME_OUT so that finish is not called on an activity that is already
        // destroyed.
        handler.removeMessages(TIME_OUT);
        super.onDestroy();
    }
}
