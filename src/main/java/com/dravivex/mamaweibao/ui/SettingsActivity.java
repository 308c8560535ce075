/*
 * Runs the settings screen. onCreate binds the views, paints the night or day palette, wires the
 * listeners, selects the stored font size, then fills in the cache size and the new-item dots; the
 * order matters because later steps read fields that updateViews assigns. Switches and radio
 * buttons write straight to Preferences, and the night switch also broadcasts and restarts the
 * screen so it is repainted. Cache clearing runs from a confirm dialog to a progress dialog to
 * deletion on a background task, then a toast and a size refresh on the main thread. Recommending
 * the app opens a share popup whose item clicks report the share to the server and pick a
 * per-platform share from cached Share data.
 */
package com.dravivex.mamaweibao.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.CheckVersion;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.mamaweibao.entity.ShowShare;
import com.dravivex.mamaweibao.share.ShareBindActivity;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.util.Utility;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the one click listener for every row and switch registered in setListeners; onClick
 * tells them apart by view id, so a new row needs both a registration there and a case there.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {


    private RadioGroup switchFontsizeRadioGroup;
    private RelativeLayout rlClearCache;
    private ImageView btnVoiceSwitch;
    private ImageView btnNightMode;
    private RelativeLayout rlFeedback;
    private RelativeLayout rlShareManager;
    private RelativeLayout rlUpdateCheck;
    private RelativeLayout rlBeginnersGuide;
    private RelativeLayout rlRecommendApp;
    private RelativeLayout rlAbout;


    private TextView tvVersion;
    private TextView tvCacheSize;
    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;


    private PopupWindow popupWindow;
    /**
     * Maps a popup row to a platform through the ShowShare type code: 1 Sina, 2 Tencent Weibo, 3
     * WeChat, 4 WeChat Moments, 5 email, 10 QQ, 11 QZone. Any other code skips the share but is
     * still counted, and the popup is still closed.
     */
    AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes shareItems, so the list must be the same one the popup was
            // built from in onClick.
            ShowShare ss = shareItems.get(position);
            // The count is sent before the platform share starts and does not wait for it, so a
            // share that later fails or is cancelled is still counted.
            doShareCount(ss.getType());
            switch (ss.getType()) {
                case 1:
                    shareToSina();
                    break;
                case 2:
                    shareToQWeibo();
                    break;
                case 3:
                    shareToWeichat();
                    break;
                case 4:
                    shareToWeichatMoments();
                    break;
                case 5:
                    shareToEmail();
                    break;
                case 10:
                    shareToQQ();
                    break;
                case 11:
                    shareToQZone();
                    break;
            }
            dismissPopupWindow();
        }
    };


    /**
     * Created with no looper argument while the activity is built, so it handles messages on the
     * main thread. That lets the share callbacks, which may arrive on another thread, show a
     * toast. what 0 means success and any other value means failure.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                showToastCenter("发布成功！");
            } else {
                showToastCenter("发布失败！");
            }
        }
    };

    PlatformActionListener platformActionListener = new PlatformActionListener() {
        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            // The throwable rides along in obj, but handleMessage only looks at what, so every
            // error shows the same failure toast.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = throwable;
            handler.sendMessage(msg);
        }

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            // A cancelled share sends no message, so the user sees no toast either way.
            handler.sendEmptyMessage(0);
        }

        @Override
        public void onCancel(Platform platform, int i) {

        }
    };


    //数据
    private Map<String, Share> shares;
    /**
     * Rebuilt on each recommend click, while shares is loaded only once and then reused. The share
     * methods look up shares by fixed keys such as "sinaweibo" and "weixintimeline".
     */
    private ArrayList<ShowShare> shareItems;

    //////////////////新消息提醒
    private ImageView newVersion;
    private ImageView newHelp;
    private ImageView newAbout;
    /**
     * Holds the new-item flags under the keys below. A row click writes false for its key and
     * refreshNewMessage turns the flags into dot visibility. A missing key reads as false, so no
     * dot.
     */
    private SharedPreferences prefCheck;
    private final String CheckUpdateNewVersion = "53";
    private final String CheckUpdateNewHelp = "54";
    private final String CheckUpdateNewAbout = "55";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // updateViews must run first: initNightModel reads tvVersion, setListeners and initValues
        // use the radio group, and refreshCacheSize and refreshNewMessage write to views that it
        // looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        prefCheck = WeibaoApplication.mCheckUpdatePref;

        updateViews();
        initNightModel();
        setListeners();
        initValues();
        refreshCacheSize();

        refreshNewMessage();


    }


    /**
     * UI初始化
     */
    private void updateViews() {
        TextView tvTitle = (TextView) findViewById(R.id.header_title);
        tvTitle.setText(getString(R.string.setting));
        ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        switchFontsizeRadioGroup = (RadioGroup)
                this.findViewById(R.id.rg_switch_fontsize);

        rlClearCache = (RelativeLayout) this.findViewById(R.id.rl_clear_cache);
        btnVoiceSwitch = (ImageView) this.findViewById(R.id.btn_voice_switch);
        btnNightMode = (ImageView) this.findViewById(R.id.btn_night_mode);
        // Each switch image is set from the stored flag here, and onClick keeps image and flag in
        // step after that.
        if (Preferences.isVoiceOpen()) {
            btnVoiceSwitch.setImageResource(R.drawable.switch_open);
        } else {
            btnVoiceSwitch.setImageResource(R.drawable.switch_close);
        }
        if (Preferences.isNightModel()) {
            btnNightMode.setImageResource(R.drawable.switch_open);
        } else {
            btnNightMode.setImageResource(R.drawable.switch_close);
        }

        rlFeedback = (RelativeLayout) this.findViewById(R.id.rl_feedback);
        rlShareManager = (RelativeLayout) this.findViewById(R.id.rl_share_manager);
        rlUpdateCheck = (RelativeLayout) this.findViewById(R.id.rl_update_check);
        rlBeginnersGuide = (RelativeLayout) this.findViewById(R.id.rl_beginners_guide);
        rlRecommendApp = (RelativeLayout) this.findViewById(R.id.rl_recommend_app);
        rlAbout = (RelativeLayout) this.findViewById(R.id.rl_about);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvCacheSize = (TextView) findViewById(R.id.tv_cache_size);

        // The test-mode toggle is hidden, but its state and listener are still set up below.
        findViewById(R.id.tb_test_mode).setVisibility(View.GONE);
        ToggleButton toggleMode = (ToggleButton) findViewById(R.id.tb_test_mode);
        toggleMode.setChecked(Preferences.isTestMode());
        toggleMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toast reads the mode back from Preferences rather than using isChecked. The
                // screen then closes, so the next visit starts fresh.
                Preferences.setTestMode(isChecked);
                if (Preferences.isTestMode()) {
                    Toast.makeText(SettingsActivity.this, "当前为【测试环境】", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SettingsActivity.this, "当前为【正式环境】", Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });

        newVersion = (ImageView) findViewById(R.id.iv_update_new);
        newHelp = (ImageView) findViewById(R.id.iv_help_new);
        newAbout = (ImageView) findViewById(R.id.iv_about_new);
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        this.switchFontsizeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Radio ids map to stored sizes as text: big "18", middle "16", small "14". Any
                // other id writes nothing.
                switch (checkedId) {
                    case R.id.rb_big:
                        Preferences.setFontSize("18");
                        break;
                    case R.id.rb_middle:
                        Preferences.setFontSize("16");
                        break;
                    case R.id.rb_small:
                        Preferences.setFontSize("14");
                        break;
                }
            }
        });

        // Every row and both switch images go to this activity's onClick.
        this.rlClearCache.setOnClickListener(this);
        this.rlFeedback.setOnClickListener(this);
        this.rlShareManager.setOnClickListener(this);
        this.rlUpdateCheck.setOnClickListener(this);
        this.rlBeginnersGuide.setOnClickListener(this);
        this.rlRecommendApp.setOnClickListener(this);
        this.rlAbout.setOnClickListener(this);
        this.btnVoiceSwitch.setOnClickListener(this);
        this.btnNightMode.setOnClickListener(this);
    }

    /**
     * 夜间模式
     */
    private void initNightModel() {
        Resources res = getResources();
        LinearLayout settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
        LinearLayout appSettingLayout = (LinearLayout) findViewById(R.id.app_setting_layout);
        LinearLayout otherLayout = (LinearLayout) findViewById(R.id.other_setting_layout);

        TextView tvFont = (TextView) findViewById(R.id.tv_font);
        TextView tvVoice = (TextView) findViewById(R.id.tv_voice_switch);
        TextView tvNight = (TextView) findViewById(R.id.tv_night_mode);

        TextView tvClearCache = (TextView) findViewById(R.id.tv_clear_cache);
        TextView tvShareManager = (TextView) findViewById(R.id.tv_share_manager);
        TextView tvFeedback = (TextView) findViewById(R.id.tv_feedback);
        TextView tvCheckUpdate = (TextView) findViewById(R.id.tv_check_update);
        TextView tvHelp = (TextView) findViewById(R.id.tv_help);
        TextView tvRecommentApp = (TextView) findViewById(R.id.tv_recommend_app);
        TextView tvAbout = (TextView) findViewById(R.id.tv_about);

        View lineRecommend = findViewById(R.id.v_recomment_line);
        View lineHelp = findViewById(R.id.v_help_line);
        View lineCheckUpdate = findViewById(R.id.v_check_update_line);
        View lineFeedback = findViewById(R.id.v_feedback_line);
        View lineShare = findViewById(R.id.v_share_line);
        View lineNight = findViewById(R.id.v_night_mode_line);
        View lineVoice = findViewById(R.id.v_voice_line);
        View lineFont = findViewById(R.id.v_font_line);

        // Both branches style the same title bar, three layouts, eight divider lines and eleven
        // texts, so switching modes leaves nothing in the old palette. A new row added to the
        // layout needs a line in each branch.
        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
            settingLayout.setBackgroundResource(R.color.night_bg);
            appSettingLayout.setBackgroundResource(R.drawable.panel_bg_night);
            otherLayout.setBackgroundResource(R.drawable.panel_bg_night);
            lineRecommend.setBackgroundResource(R.drawable.divider_line_night);
            lineHelp.setBackgroundResource(R.drawable.divider_line_night);
            lineCheckUpdate.setBackgroundResource(R.drawable.divider_line_night);
            lineFeedback.setBackgroundResource(R.drawable.divider_line_night);
            lineShare.setBackgroundResource(R.drawable.divider_line_night);
            lineNight.setBackgroundResource(R.drawable.divider_line_night);
            lineVoice.setBackgroundResource(R.drawable.divider_line_night);
            lineFont.setBackgroundResource(R.drawable.divider_line_night);

            tvFont.setTextColor(res.getColor(R.color.night_title));
            tvVoice.setTextColor(res.getColor(R.color.night_title));
            tvNight.setTextColor(res.getColor(R.color.night_title));

            tvClearCache.setTextColor(res.getColor(R.color.night_title));
            tvShareManager.setTextColor(res.getColor(R.color.night_title));
            tvFeedback.setTextColor(res.getColor(R.color.night_title));
            tvCheckUpdate.setTextColor(res.getColor(R.color.night_title));
            tvHelp.setTextColor(res.getColor(R.color.night_title));
            tvRecommentApp.setTextColor(res.getColor(R.color.night_title));
            tvAbout.setTextColor(res.getColor(R.color.night_title));
            tvVersion.setTextColor(res.getColor(R.color.night_title));
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
            settingLayout.setBackgroundResource(R.drawable.bg);
            appSettingLayout.setBackgroundResource(R.drawable.panel_bg);
            otherLayout.setBackgroundResource(R.drawable.panel_bg);
            lineRecommend.setBackgroundResource(R.drawable.divider_line);
            lineHelp.setBackgroundResource(R.drawable.divider_line);
            lineCheckUpdate.setBackgroundResource(R.drawable.divider_line);
            lineFeedback.setBackgroundResource(R.drawable.divider_line);
            lineShare.setBackgroundResource(R.drawable.divider_line);
            lineNight.setBackgroundResource(R.drawable.divider_line);
            lineVoice.setBackgroundResource(R.drawable.divider_line);
            lineFont.setBackgroundResource(R.drawable.divider_line);

            tvFont.setTextColor(res.getColor(R.color.black));
            tvVoice.setTextColor(res.getColor(R.color.black));
            tvNight.setTextColor(res.getColor(R.color.black));

            tvClearCache.setTextColor(res.getColor(R.color.black));
            tvShareManager.setTextColor(res.getColor(R.color.black));
            tvFeedback.setTextColor(res.getColor(R.color.black));
            tvCheckUpdate.setTextColor(res.getColor(R.color.black));
            tvHelp.setTextColor(res.getColor(R.color.black));
            tvRecommentApp.setTextColor(res.getColor(R.color.black));
            tvAbout.setTextColor(res.getColor(R.color.black));
            tvVersion.setTextColor(res.getColor(R.color.black));
        }
    }

    /**
     * 设置初始值
     */
    private void initValues() {

        // The index is the radio's position in the group: 0 for "18", 2 for "14", and 1 for
        // anything else, including no stored value. This only holds while the group's children
        // stay in big, middle, small order.
        int index;
        String fontsize = Preferences.getFontSize();

        if ("18".equals(fontsize)) {
            index = 0;
        } else if ("14".equals(fontsize)) {
            index = 2;
        } else {
            // setListeners has already run, so checking a button here can fire the font listener.
            // A stored value such as "15" ends up rewritten as whatever the middle child stores,
            // which is "16" if it is rb_middle.
            index = 1;
        }

        ((RadioButton) this.switchFontsizeRadioGroup.getChildAt(index)).setChecked(true);

        // Prefixes the version name with "v", so a version name of 2.3 is shown as "v2.3".
        tvVersion.setText("v" + Utility.getAppVersionName(this));
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_voice_switch:
                // Flips the stored voice flag and swaps the switch image to match in the same
                // step.
                if (Preferences.isVoiceOpen()) {
                    Preferences.setVoiceSwitch(false);
                    btnVoiceSwitch.setImageResource(R.drawable.switch_close);
                } else {
                    Preferences.setVoiceSwitch(true);
                    btnVoiceSwitch.setImageResource(R.drawable.switch_open);
                }
                break;
            case R.id.btn_night_mode:
                if (Preferences.isNightModel()) {
                    // The image is updated even though the screen is about to be replaced, because
                    // the replacement only starts after this handler returns.
                    Preferences.setNightMode(false);
                    btnNightMode.setImageResource(R.drawable.switch_close);
                } else {
                    Preferences.setNightMode(true);
                    btnNightMode.setImageResource(R.drawable.switch_open);
                }
                // The broadcast lets other screens that listen for this action restyle. This
                // screen restarts itself and finishes, so the new instance runs initNightModel
                // with the new flag.
                sendBroadcast(new Intent("ACTION.MMQ.NIGHT.MODEL"));
                startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
                finish();
                break;
            case R.id.rl_clear_cache:
                // The dialog is kept in a field so showToast can close it if it is still showing
                // when clearing ends.
                mAlertDialog = createDialog();
                mAlertDialog.show();
                break;
            case R.id.rl_feedback:
                startActivity(new Intent(SettingsActivity.this, FeedBackActivity.class));
                break;
            case R.id.rl_share_manager:
                startActivity(new Intent(SettingsActivity.this, ShareBindActivity.class));
                break;
            case R.id.rl_update_check:
                // The flag is cleared and committed before refreshNewMessage reads it back, so the
                // dot hides right away, before the version check starts.
                prefCheck.edit().putBoolean(CheckUpdateNewVersion, false).commit();
                refreshNewMessage();
                CheckVersion cv = new CheckVersion(this);
                cv.check(true);
                break;
            case R.id.rl_beginners_guide:
                prefCheck.edit().putBoolean(CheckUpdateNewHelp, false).commit();
                refreshNewMessage();
                Intent intent = new Intent(this, WeibaoWebBrowser.class);
                intent.setAction("ACTION.MMQ.ABOUT");
                // Builds the help address from READ_URL, the help path and the app version. With a
                // version name of 2.3 the query ends in "?v=2.3".
                intent.setData(Uri.parse(HttpRequestHelper.READ_URL + "page/help/?v=" + Utility.getAppVersionName(this)));
                startActivity(intent);
                break;
            case R.id.rl_recommend_app:
                // Recommend data is fetched on the first click only and reused after that. The
                // popup list is rebuilt each time.
                if (shares == null) {
                    shares = ShareUtil.getRecommendShareInfo();
                }
                shareItems = ShareUtil.getShowShareItemAppRecommend(this);
                // The popup is kept in a field so dismissPopupWindow can close it after a row is
                // picked.
                popupWindow = ShareUtil.doShare(SettingsActivity.this, shareItemClickListener, shareItems);
                popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.rl_about:
                // Same as the help row: clear the about flag, hide its dot, then open the page
                // with the version in the query.
                prefCheck.edit().putBoolean(CheckUpdateNewAbout, false).commit();
                refreshNewMessage();
                Intent aboutIntent = new Intent(SettingsActivity.this, WeibaoWebBrowser.class);
                aboutIntent.setData(Uri.parse(HttpRequestHelper.READ_URL + "page/about/?v=" + Utility.getAppVersionName(this)));
                aboutIntent.setAction("ACTION.MMQ.ABOUT");
                startActivity(aboutIntent);
                break;
        }
    }

    /**
     * Reports the chosen share type on a new plain thread so the network call stays off the main
     * thread. Any exception is only printed, and nothing is reported back to the user.
     */
    private void doShareCount(final int shareTo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequestHelper.getInstance(SettingsActivity.this).shareApp(shareTo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Checks for null and for showing, so it is harmless if no popup has been opened or it has
     * already closed.
     */
    private void dismissPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    @Override
    protected void showToastCenter(String msg) {
        // Centres the toast, unlike showToast, which uses the default position and only shows
        // while the progress dialog is up.
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void shareToQZone() {
        // Each share method looks up its own key in shares, which is only filled once the
        // recommend row has been clicked.
        Share share = shares.get("qzone");
        ShareUtil.shareToQzone(share.getSubject(), share.getShareLink(), "", share.getBody(), share.getImageUrl(), platformActionListener);
    }

    private void shareToSina() {
        Share share = shares.get("sinaweibo");
        ShareUtil.shareToWeibo(share.getBody(), share.getImageUrl(), "SinaWeibo", platformActionListener);
    }

    private void shareToQWeibo() {
        Share share = shares.get("qweibo");
        ShareUtil.shareToWeibo(share.getBody(), share.getImageUrl(), "TencentWeibo", platformActionListener);
    }

    private void shareToEmail() {
        Share share = shares.get("email");
        // The new-task flag and chooser-free ACTION_SEND hand the mail straight to whatever app
        // handles the type.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("message/rfc822");
        // The second setType replaces the first, so the intent goes out with the type text/html.
        intent.setType("text/html");

        intent.putExtra(Intent.EXTRA_SUBJECT, share.getSubject());

        // The body is HTML, so Html.fromHtml turns it into styled text before it goes into
        // EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(share.getBody()));
        startActivity(intent);
    }

    private void shareToQQ() {
        Share share = shares.get("qq");
        ShareUtil.shareToQQ(share.getSubject(), share.getShareLink(), share.getBody(), "");
    }

    private void shareToWeichat() {
        Share share = shares.get("weixin");
        ShareUtil.shareToWechat(share.getSubject(), share.getBody(), share.getShareLink(), "");
    }

    private void shareToWeichatMoments() {
        Share share = shares.get("weixintimeline");
        ShareUtil.shareWechatMoments(share.getBody(), share.getBody(), share.getShareLink(), "");
    }


    /**
     * Only the positive button continues to clearing. The negative button does nothing beyond the
     * dialog's own dismissal.
     */
    private AlertDialog createDialog() {
        return new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您需要清理缓存吗？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showClearingCacheDialog();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
    }

    /**
     * The dialog is shown before the task starts and stays open until showToast closes it.
     */
    private void showClearingCacheDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("正在清理...");
        mProgressDialog.setIndeterminate(true);
        // The dialog can be cancelled by the user. Clearing goes on anyway, but showToast then
        // finds no showing dialog and shows no toast.
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        doClearCache();
    }


    /**
     * doInBackground deletes the files off the main thread. onPostExecute runs back on the main
     * thread, so it may touch dialogs and views.
     */
    private void doClearCache() {
        AsyncTask<String, ProgressDialog, Boolean> clearTask = new AsyncTask<String, ProgressDialog, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                // Each storage path may be null, and a null path is skipped rather than passed to
                // del.
                String cachePath = DirUtil.getStoragePath("/dravivex/mmq/cache/");
                String logPath = DirUtil.getStoragePath("/dravivex/mmq/log/");
                String tempPath = DirUtil.getStoragePath("/dravivex/mmq/tmp/");
                String articlePath = DirUtil.getStoragePath("/dravivex/mmq/article/");
                Boolean cleared;
                try {
                    if (cachePath != null) {
                        del(cachePath);
                    }

                    if (logPath != null) {
                        del(logPath);
                    }

                    if (tempPath != null) {
                        del(tempPath);
                    }

                    // The article folder is cleared here, but refreshCacheSize does not count it,
                    // so it never adds to the shown size.
                    if (articlePath != null) {
                        del(articlePath);
                    }

                    //删除应用缓存目录
                    if (getCacheDir().getPath() != null) {
                        del(getCacheDir().getPath());
                    }
                    // Success only means no exception was thrown; del ignores the results of
                    // File.delete, so files that could not be removed still count as cleared.
                    cleared = true;
                } catch (Exception e) {
                    Log.e("ClearCache", e.getMessage(), e);
                    cleared = false;
                }
                return cleared;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    showToast("清理完成");
                } else {
                    showToast("清理失败");
                }
                // The size is read again from disk after the toast, so the label shows what is
                // really left.
                refreshCacheSize();
            }
        };
        clearTask.execute();
    }

    /**
     * Closes the confirm dialog if it is still open. The toast only appears while the progress
     * dialog is still showing, so both close together with the message.
     */
    private void showToast(String msg) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the contents of a directory, depth first, but keeps the directory itself unless it
     * was empty to begin with. A path that does not exist, or a plain file, is left alone.
     */
    public void del(String filepath) throws IOException {
        File f = new File(filepath);

        if (f.exists() && f.isDirectory()) {
            // An empty directory is deleted outright, which is how the inner folders disappear
            // during the recursion below.
            if (f.listFiles().length == 0) {
                f.delete();
            } else {
                // The list is read once into delFile, and its length is read again for the loop
                // bound.
                File delFile[] = f.listFiles();
                int i = f.listFiles().length;
                for (int j = 0; j < i; j++) {
                    if (delFile[j].isDirectory()) {
                        del(delFile[j].getAbsolutePath());
                    }
                    delFile[j].delete();
                }
            }
        }
    }


    /**
     * Adds up the cache, log and tmp folders and the app cache dir, then formats the total. The
     * article folder is left out.
     */
    private void refreshCacheSize() {
        String strCacheSize;
        long cacheSize = 0;
        try {
            String path = DirUtil.getStoragePath("/dravivex/mmq/cache/");
            cacheSize = getFileSize(new File(path));

            path = DirUtil.getStoragePath("/dravivex/mmq/log/");
            cacheSize += getFileSize(new File(path));

            path = DirUtil.getStoragePath("/dravivex/mmq/tmp/");
            cacheSize += getFileSize(new File(path));

            //应用缓存目录
            cacheSize += getFileSize(getCacheDir());
        } catch (Exception e) {
            // Any exception, such as a folder that cannot be listed, stops the summing. The total
            // up to that point is still shown below.
            e.printStackTrace();
        }

        // A total of zero is formatted as an empty string, so the label goes blank rather than
        // showing "0B".
        strCacheSize = formetFileSize(cacheSize);
        tvCacheSize.setText(strCacheSize);
    }

    //取得文件夹大小
    private long getFileSize(File f) throws Exception {
        // Adds file lengths, recursing into subfolders, so a folder counts only for the bytes it
        // holds. f must be a listable directory, or listFiles gives null and the loop throws to
        // the caller.
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            File file = flist[i];
            if (file.isDirectory()) {
                size = size + getFileSize(file);
            } else {
                size = size + file.length();
            }
        }
        return size;
    }

    //转换文件大小,转换成 B K M G的格式
    private String formetFileSize(long fileS) {
        // "#.00" always keeps two decimals and drops a leading zero: 1536 bytes gives 1536/1024 =
        // 1.5, shown as "1.50K", and 512 gives "512.00B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        // Units step by 1024: below 1024 shows B, below 1048576 shows K, below 1073741824 shows M,
        // and anything larger shows G.
        if (fileS == 0) {

        } else if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /////////////新消息提醒
    private void refreshNewMessage() {
        // Keys never written read as false, so a dot shows only when something else has stored
        // true under its key. INVISIBLE keeps each row's layout space whether or not its dot
        // shows.
        boolean upNewVersion = prefCheck.getBoolean(CheckUpdateNewVersion, false);
        boolean upNewHelp = prefCheck.getBoolean(CheckUpdateNewHelp, false);
        boolean upNewAbout = prefCheck.getBoolean(CheckUpdateNewAbout, false);

        if (upNewVersion) {
            newVersion.setVisibility(View.VISIBLE);
        } else {
            newVersion.setVisibility(View.INVISIBLE);
        }

        if (upNewHelp) {
            newHelp.setVisibility(View.VISIBLE);
        } else {
            newHelp.setVisibility(View.INVISIBLE);
        }

        if (upNewAbout) {
            newAbout.setVisibility(View.VISIBLE);
        } else {
            newAbout.setVisibility(View.INVISIBLE);
        }
    }


}
