/*
 * Shows a cached full-screen ad image and, after five seconds or on a tap, moves on to the home
 * screen or to the screen for a pushed message. Optional "push" and "ad" extras come from the
 * starting intent, and the image, countdown and touch handling are set up only when
 * "downloadComplete" is true. A release in the lower half of the screen with "hasDetail" set opens
 * the ad's detail or its URL; every other release goes home. Returning from the opened browser
 * also goes home.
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
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.push.PushIntentParser;
import com.dravivex.push.PushMessage;
import com.dravivex.util.UncaughtExceptionHandler;
import com.dravivex.widget.ad.AdUtil;

public class FullScreenAdActivity extends Activity {

    /**
     * Countdown length in seconds.
     */
    private int timeOut = 5;
    /**
     * Message code for the countdown, not a duration.
     */
    private static int TIME_OUT = 0;
    private PushMessage push;
    private Ad ad;
    private SharedPreferences mPreferences;
    private String imageAdName;
    private boolean hasDetail;
    private int screenHeightDip;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TIME_OUT) {
                goHomeActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        Intent intent=getIntent();
        Bundle b = intent.getExtras();
        if (b != null) {
            // Stays null without a push extra, which makes goHomeActivity open HomeActivity.
            push = (PushMessage) b.getSerializable("push");
        }
        ad = (Ad)getIntent().getSerializableExtra("ad");

        this.initFullScreenAd();
    }

    private void initFullScreenAd() {
        this.setContentView(R.layout.activity_fullscreen_ad);
        final Intent intent = getIntent();
        mPreferences = WeibaoApplication.mDefaultPref;
        // File name of the cached ad image, appended to the cache directory below.
        imageAdName = mPreferences.getString("imageAdName", "");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Holds heightPixels, a pixel count, which matches the pixel units of MotionEvent.getY.
        screenHeightDip = dm.heightPixels;
        ImageView ivAd = (ImageView) findViewById(R.id.iv_ad);
        boolean downloadComplete = intent.getBooleanExtra("downloadComplete",false);
        if (downloadComplete) {
            hasDetail = intent.getBooleanExtra("hasDetail", false);
            Drawable drawable = Drawable.createFromPath(DirUtil.getStoragePath("/dravivex/mmq/cache/") + imageAdName);
            ivAd.setImageDrawable(drawable);
            // 5 seconds times 1000 gives a 5000 ms delay before the handler goes home.
            handler.sendEmptyMessageDelayed(TIME_OUT, timeOut * 1000);
            ivAd.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    //按下页面,解除倒计时跳入主页面
                    handler.removeMessages(TIME_OUT);
                    // Down and move events only cancel the countdown; the decision is made when
                    // the finger lifts.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        double y = motionEvent.getY();
                        if (hasDetail) {
                            //若有详情页面,判断触摸点在何区域
                            if (y > screenHeightDip / 2) {
                                // Type 9 ads are handed to AdUtil, and this screen then moves on
                                // at once instead of waiting for a result.
                                if(ad.getType()==9){
                                    //查看活动详情
                                    AdUtil.adImageClick(ad, FullScreenAdActivity.this);
                                    goHomeActivity();
                                }else{
                                    //图片指向的网页
                                    String detailUrl = intent.getStringExtra("detailUrl");
                                    // A missing or empty URL falls back to going home.
                                    if (TextUtils.isEmpty(detailUrl))
                                        goHomeActivity();
                                    else
                                        openUrl(detailUrl);
                                }

                            } else {
                                goHomeActivity();
                            }
                        } else {
                            goHomeActivity();
                        }
                    }
                    // Consuming every event keeps the gesture's later events, including ACTION_UP,
                    // coming to this listener.
                    return true;
                }
            });
        }
    }

    /**
     * Any result from the browser started with request 1000 leads home.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        goHomeActivity();
    }

    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        // The custom action only labels the intent; setClass makes it explicit, so
        // WeibaoWebBrowser handles the URI.
        Intent intent = new Intent("ACTION.MMQ.BROWSER", uri);
        intent.setClass(FullScreenAdActivity.this, WeibaoWebBrowser.class);
        startActivityForResult(intent, 1000);
    }

    private void goHomeActivity() {
        if (push == null) {
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            startActivity(PushIntentParser.handlePushMessage(this,push));
        }
        // Finishing removes the ad from the back stack, so back from the next screen does not
        // return here.
        FullScreenAdActivity.this.finish();
    }
}
