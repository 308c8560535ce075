/*
 * Splash screen that decides where the app goes after launch. onCreate reads an optional push
 * message, sends legacy credentials for old installs, clears old data and starts LoginTask when a
 * network is available. The login listener may fetch share settings, run a version check and start
 * AdThread. The Handler, driven by message codes 0 to 3, then opens HomeActivity, the push target
 * or FullScreenAdActivity. AdThread and the Handler share the fields result, ad and imageAdName:
 * the thread writes them and the Handler reads them to choose the screen.
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.CheckVersion;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Account;
import com.dravivex.mamaweibao.entity.Action;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.ShareConfigWraper;
import com.dravivex.mamaweibao.task.DownloadAdTask;
import com.dravivex.mamaweibao.task.LoginTask;
import com.dravivex.mamaweibao.task.ShareConfigTask;
import com.dravivex.push.PushIntentParser;
import com.dravivex.push.PushMessage;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.DataCleanManager;
import com.dravivex.util.DownloadImageUtil;
import com.dravivex.util.Utility;

public class SplashActivity extends Activity {

    /**
     * Set by AdThread. It is true once the start-ad image is in the cache, either found there or
     * just downloaded. Handler cases 1 and 2 read it to decide between the full-screen ad and the
     * home screen.
     */
    private boolean result = false;
    private Ad ad;
    /**
     * Cache file name of the current start ad, in the form "start_ad_<id>". It is stored in
     * preferences only when the ad is shown or its download task finishes.
     */
    private String imageAdName;
    /**
     * Stays empty unless a push message started the activity, in which case it is "push".
     * LoginTask receives it as the "source" parameter.
     */
    private String source = "";
    private PushMessage push;
    /**
     * Created once by doRequestAd. Handler case 2 interrupts it when the ad times out.
     */
    private AdThread mAdthread;
    DownloadAdTask mDownloadAdTask;
    private SharedPreferences mPreferences;
    private Account account;
    private SplashActivity self;
    /**
     * Handles the LoginTask result. On success it schedules message 3, syncs share settings, and
     * either defers to a version prompt or queues navigation. On failure it sends message 0 at
     * once.
     */
    private TaskListener mLoginListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (TaskResult.OK == result) {
                // Message 3 fires ten seconds after a successful login and runs getDownloadAds.
                handler.sendEmptyMessageDelayed(3, 10000);
                // 登录之后从后台获取配置信息 判断是否有版本更新
                LoginTask lt = (LoginTask) task;
                account = lt.getAccount();

                // The stored version defaults to 0, so a first run always fetches. Example: stored
                // 0 and account 5 starts ShareConfigTask, and its listener then stores 5, so the
                // next launch with 5 skips the fetch.
                long configVer = mPreferences.getLong("mconfig_ver", 0);
                // 如果版本一样则没有变化，直接用本地的
                if(configVer != account.getConfig_ver()){
                    ShareConfigTask shareConfigTask = new ShareConfigTask(self);
                    shareConfigTask.setListener(mShareConfigListener);
                    shareConfigTask.execute();
                }

                // Stays true unless an action with code 11 appears. In that case no navigation
                // message is queued here, and leaving the screen depends on the version check.
                boolean isContinue = true;
                Action action = account.getAction();
                if(action != null){
                    for (int i = 0; i < action.getActions().size(); i++) {
                        Action a = action.getActions().get(i);
                        if (a.getAction() == 11) {
                            CheckVersion cv = new CheckVersion(self);
                            String packageName = a.getTarget();
                            cv.check(packageName, true);
                            // 需要等到用户选择操作之后再加载广告
                            isContinue = false;
                        }
                    }
                }

                if (isContinue) {
                    if (account.isNeedCallLoadAd()) {// 判断是否命令获取广告
                        doRequestAd();
                        // The ad thread gets 3000 ms. Message 2 then shows the ad if result is
                        // true, or stops the thread and goes home.
                        handler.sendEmptyMessageDelayed(2, 3000);
                    } else {
                        // With no ad requested, message 0 moves on after 1.5 s.
                        handler.sendEmptyMessageDelayed(0, 1500);
                    }
                }
            } else {
                // 終止操作
                handler.sendEmptyMessage(0);
            }
        }

        @Override
        public String getName() {
            return "ShareConfigTask";
        }

    };

    /**
     * Runs only after a config-version mismatch. On success it caches the settings object under
     * "shareConfig" and then records the new version. A failed fetch leaves the old version, so
     * the next launch tries again.
     */
    private TaskListener mShareConfigListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (TaskResult.OK == result) {
                ShareConfigTask sct = (ShareConfigTask) task;
                ShareConfigWraper wraper = sct.getWraper();
                Utility.saveObj(wraper, "shareConfig", SplashActivity.this);

                mPreferences.edit().putLong("mconfig_ver", account.getConfig_ver()).commit();
            }

        }

        @Override
        public String getName() {
            return "ShareConfigTask";
        }

    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 0:

                // Cancels the pending timeout so it cannot start a second activity after this one
                // finishes.
                handler.removeMessages(2);
                if (push == null) {
                    Intent i = new Intent(SplashActivity.this, HomeActivity.class);
                    // Clears the ad name because no ad is shown on this path.
                    mPreferences.edit().putString("imageAdName", "").commit();
                    startActivity(i);
                } else {
                    startActivity(PushIntentParser.handlePushMessage(self, push));
                }
                finish();
                break;
            case 1:
                // The image is ready. The ad screen gets the ad, its optional detail URL and the
                // push message, so it can route onward afterward.
                if (result) {

                    handler.removeMessages(2);
                    Intent intent = new Intent(SplashActivity.this, FullScreenAdActivity.class);
                    mPreferences.edit().putString("imageAdName", imageAdName).commit();
                    String url = ad.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        intent.putExtra("hasDetail", true);
                        intent.putExtra("detailUrl", url);

                        mPreferences.edit().putBoolean("hasDetail", true).commit();
                        mPreferences.edit().putString("detailUrl", url).commit();

                    } else {
                        mPreferences.edit().putBoolean("hasDetail", false).commit();
                        intent.putExtra("hasDetail", false);
                    }
                    if (push != null) {
                        intent.putExtra("push", push);
                    }
                    intent.putExtra("downloadComplete", result);
                    intent.putExtra("ad", ad);
                    startActivity(intent);
                    finish();
                } else {
                    // 下载全屏广告
                    if (ad != null) {
                        // The image was not ready in time. The download is started anyway for a
                        // later launch, and navigation does not wait for it.
                        downloadAd(ad);
                    }
                    if (push == null) {
                        Intent i = new Intent(SplashActivity.this, HomeActivity.class);
                        startActivity(i);
                    } else {
                        startActivity(PushIntentParser.handlePushMessage(self, push));
                    }
                    finish();
                }
                break;
            case 2:
                // Runs 3000 ms after the ad request. Messages 0 and 1 are removed first so that
                // only one path starts an activity.
                if (!result) {
                    // 设置一个过期时间，如果超时，则停止当前线程
                    handler.removeMessages(1);
                    handler.removeMessages(0);
                    // Interrupts the fetch thread, whose results are not used on this path.
                    mAdthread.interrupt();

                    // 下载全屏广告
                    if (ad != null) {
                        downloadAd(ad);
                    }

                    if (push == null) {
                        Intent i = new Intent(SplashActivity.this, HomeActivity.class);
                        startActivity(i);
                    } else {
                        startActivity(PushIntentParser.handlePushMessage(self, push));
                    }
                    finish();
                } else {
                    // The image arrived in time, so the case 1 path shows it.
                    handler.sendEmptyMessage(1);
                }

                break;
            case 3:
                getDownloadAds();
                break;
            default:
                break;
            }
        };
    };
    /**
     * Records the downloaded ad's cache name and detail link in preferences. It does this for any
     * task result.
     */
    private TaskListener adDownloadTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            mPreferences.edit().putString("imageAdName", imageAdName).commit();
            String url = ad.getUrl();
            if (!TextUtils.isEmpty(url)) {
                mPreferences.edit().putBoolean("hasDetail", true).commit();
                mPreferences.edit().putString("detailUrl", url).commit();
            } else {
                mPreferences.edit().putBoolean("hasDetail", false).commit();
            }

        }

        @Override
        public String getName() {
            return "adDownloadTask";
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        push = null;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A push is accepted only when the intent has the push action, carries extras and the
        // device is online. Otherwise push stays null and navigation goes home.
        if ("ACTION.MMQ.PUSH".equals(intent.getAction()) && extras != null) {// 被push激活启动
            if (Connectivity.isConnected(this)) {// 被激活
                push = (PushMessage) extras.getSerializable("push");
                if (push != null) {
                    source = "push";
                }
            }
        }
        mPreferences = WeibaoApplication.mDefaultPref;
        TaskParams params = new TaskParams();
        params.put("source", source);

        // 如果当前软件版本小于300
        if (mPreferences.getInt("versionCode", 0) < 300) {
            // Installs below version code 300 also send the old key, the old version and the
            // stored uid and token, so the login can carry the old account over.
            SharedPreferences oldPreferences = getSharedPreferences("MamaWeibao_preference",
                    Context.MODE_PRIVATE);
            String oldKey = oldPreferences.getString("keys", "");
            int old_ver = mPreferences.getInt("versionCode", 0);

            String old_account_id = mPreferences.getString("uid", "");
            String old_account_token = mPreferences.getString("access_token", "");
            params.put("oldKey", oldKey);
            params.put("old_ver", old_ver);
            params.put("old_account_id", old_account_id);
            params.put("old_account_token", old_account_token);
        }

        // Runs after the legacy parameters are read, because this method calls writeVersionCode on
        // both branches.
        clearOldUserData();

        if (Connectivity.isConnected(self))// 有网络才登录
        {
            LoginTask lt = new LoginTask(this);
            lt.setListener(mLoginListener);
            lt.execute(params);
        } else {
            // Offline, login is skipped and message 0 leaves the splash after 3 s.
            handler.sendEmptyMessageDelayed(0, 3000);
        }

    }

    /**
     * 清理旧版本数据
     */
    private void clearOldUserData() {
        // Below stored version code 300, data under the files directory is wiped only when
        // CheckVersion reports a new version. The version code is written in every case.
        CheckVersion checkVersion = new CheckVersion(this);
        // 如果当前软件版本大于等于300，则不处理
        if (mPreferences.getInt("versionCode", 0) >= 300) {
            checkVersion.writeVersionCode();
        } else {
            boolean isNewVersion = checkVersion.isNewVersion();
            if (isNewVersion) {
                DataCleanManager.cleanApplicationData(self, self.getFilesDir().getPath());
            }
            checkVersion.writeVersionCode();
        }
    }

    /**
     * Starts the ad thread only if none exists or the existing one is not alive, so repeated calls
     * do not run two fetches at once.
     */
    private void doRequestAd() {
        if (mAdthread == null) {
            mAdthread = new AdThread();
            mAdthread.start();
        } else {
            if (!mAdthread.isAlive()) {
                mAdthread.start();
            }
        }

    }

    /**
     * Fetches the start-ad description and makes sure its image is cached, leaving result true
     * when the image can be shown.
     */
    class AdThread extends Thread {

        public AdThread() {
            super();
        }

        @Override
        public void run() {
            super.run();
            // 获取最新的广告状态信息
            try {
                // Blocking network call, which is why it runs off the main thread.
                com.dravivex.mamaweibao.entity.Message msg = HttpRequestHelper.getInstance(self).getStartAd();
                ad = new Ad(msg.getData());
                if (ad != null) {
                    String imgUrl = ad.getImg();
                    if (!TextUtils.isEmpty(imgUrl)) {
                        // Clears the saved ad name before a new image is checked, so an older name
                        // is not used for this ad.
                        mPreferences.edit().putString("imageAdName", "").commit();
                        // Example: an ad with id 42 gives "start_ad_42", which is looked for in
                        // the cache directory.
                        imageAdName = "start_ad_" + ad.getId();
                        String cachePath = DirUtil.getStoragePath("/dravivex/mmq/cache/");
                        // A cached file counts as success. Only a missing file triggers the
                        // download.
                        result = DownloadImageUtil.isImageAdExit(cachePath + imageAdName);
                        if (!result) {
                            result = DownloadImageUtil.writeImageAdFile(imgUrl,
                                    SplashActivity.this, imageAdName);
                        }

                    } else {
                        mPreferences.edit().putString("imageAdName", "").commit();

                    }
                } else {
                    mPreferences.edit().putString("imageAdName", "").commit();

                }
            } catch (Exception e) {
                // Any failure in the fetch or parse leaves result false, so the Handler goes home.
                mPreferences.edit().putString("imageAdName", "").commit();
                result = false;
                e.printStackTrace();
            }
        };
    }

    // 下载全屏启动广告
    private void downloadAd(Ad ad) {
        // Uses its own local ad name rather than the field.
        String imgUrl = ad.getImg();
        String imageAdName = "start_ad_" + ad.getId();
        String cachePath = DirUtil.getStoragePath("/dravivex/mmq/cache/");
        DownloadImageUtil.isImageAdExit(cachePath + imageAdName);
        // A new DownloadAdTask starts only when no earlier one is still RUNNING, so duplicate
        // downloads are avoided.
        if (mDownloadAdTask == null || mDownloadAdTask.getStatus() != AsyncTask.Status.RUNNING) {
            mDownloadAdTask = new DownloadAdTask(SplashActivity.this);
            TaskParams adParams = new TaskParams();
            adParams.put("image_url", imgUrl);
            adParams.put("image_name", imageAdName);
            mDownloadAdTask.setListener(adDownloadTaskListener);
            mDownloadAdTask.execute(adParams);
        }
    }

    /**
     * Runs a DownloadAdTask with empty parameters and no listener, so its outcome is not reported
     * back to this activity.
     */
    private void getDownloadAds() {
        DownloadAdTask mGetDownloadAdsTask = new DownloadAdTask(SplashActivity.this);
        TaskParams params = new TaskParams();
        mGetDownloadAdsTask.execute(params);
    }
}
