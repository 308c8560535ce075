/*
 * Lets the user bind the app to one social account, either Sina or Tencent microblog through
 * AuthorizeHelper or QQ through ShareSDK's QZone platform, and later unbind it. Every successful
 * authorization is saved with Preferences.setSnsUserToken and then checked by a LoginTask of type
 * 1001. The task's listener broadcasts ACTION.MMQ.MY.FOCUS and, on failure, clears the token and
 * cached files. initData decides from Preferences whether the login or the logout panel is shown,
 * so it runs again on resume and after each step. With a bindType of "comment" or "share", a
 * successful bind passes the caller's extras on to the reply or share editor and closes this
 * screen.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.share.ShareWeibaoEditActivity;
import com.dravivex.mamaweibao.task.LoginTask;
import com.dravivex.sns.Authorization;
import com.dravivex.sns.AuthorizeHelper;
import com.dravivex.sns.AuthorizeListener;
import com.dravivex.sns.SNSProvider;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tencent.weibo.sdk.android.api.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Serves as the click listener for the three provider buttons and the logout button; the back
 * button has its own listener.
 */
public class NewAccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 微博登陆
     */
    private ImageView btnSinaLogin;
    /**
     * 腾讯微博登陆
     */
    private ImageView btnQqWeiboLogin;
    /**
     * QQ登陆
     */
    private ImageView btnQqLogin;
    /**
     * Only its click is used, so it stays a plain View.
     */
    private View btnLogout;

    /**
     * initData shows llLoginView only when no token is stored and llLogoutView only when one is,
     * so after initData exactly one of the two is visible.
     */
    private LinearLayout llLoginView;
    private LinearLayout llLogoutView;

    /**
     * 用户名
     */
    private TextView tvUserName;
    /**
     * 用户头像
     */
    private ImageView ivUserAvatar;

    /**
     * These tip rows follow the same visibility as the login and logout panels.
     */
    private LinearLayout llLoginTipView;
    private LinearLayout llLogoutTipView;

    /**
     * Holds this activity so the anonymous listeners below can pass it where a Context is needed,
     * since inside them "this" is the listener.
     */
    private Context context;

    /**
     * Shown before the Sina and QQ authorizations; initData dismisses it when it is showing, and
     * loginLinstener dismisses it when the task ends.
     */
    private Dialog loadingDialog;

    /**
     * 新浪微博/腾讯微博授权
     */
    private AuthorizeHelper authorizeHelper;

    /**
     * 任务
     */
    private LoginTask loginTask;

    /**
     * 跳转过来的类型
     */
    private String bindType;

    /**
     * initData sets its icon from the stored SNS type string.
     */
    private ImageView ivUserType;

    /**
     * Only wires up views and listeners and applies colours; the account state is drawn by
     * initData from onResume, which runs after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        context = this;

        // Null when the caller set no extra; the success handler then only broadcasts instead of
        // forwarding.
        bindType = getIntent().getStringExtra("bindType");
        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.label_bind_account));

        ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewAccountActivity.this.finish();
            }
        });
        // Built once here so every click path can show the same dialog.
        loadingDialog = Utility.createLoadingDialog(context, getString(R.string.logining));
        tvUserName = (TextView) findViewById(R.id.tv_username);
        ivUserAvatar = (ImageView) findViewById(R.id.iv_user_avatar);

        llLoginTipView = (LinearLayout) findViewById(R.id.ll_login_tip);
        llLogoutTipView = (LinearLayout) findViewById(R.id.ll_logout_tip);
        llLoginView = (LinearLayout) findViewById(R.id.login_view);
        llLogoutView = (LinearLayout) findViewById(R.id.ll_logout);

        btnSinaLogin = (ImageView) findViewById(R.id.btn_login_sina);
        btnQqWeiboLogin = (ImageView) findViewById(R.id.btn_login_qqweibo);
        btnQqLogin = (ImageView) findViewById(R.id.btn_login_qq);

        ivUserType = (ImageView) findViewById(R.id.iv_user_type);
        btnLogout = findViewById(R.id.btn_logout);

        btnSinaLogin.setOnClickListener(this);
        btnQqLogin.setOnClickListener(this);
        btnQqWeiboLogin.setOnClickListener(this);
        btnLogout.setOnClickListener(this);

        // Must run after tvUserName is looked up, because it sets that view's colour.
        initNightModel();
    }

    /**
     * Rebuilds the screen from Preferences alone, and a bind counts only when both the type and
     * the token are non-null. Dismissing the dialog first lets every login path end by calling
     * this method.
     */
    private void initData() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (Preferences.getSnsType() != null && Preferences.getSnsAccesstoken() != null) {
            llLogoutTipView.setVisibility(View.VISIBLE);
            llLogoutView.setVisibility(View.VISIBLE);
            llLoginTipView.setVisibility(View.GONE);
            llLoginView.setVisibility(View.GONE);

            // "Sina" gets the weibo icon and "Tencent" the qq_weibo icon; any other stored type,
            // as on the QZone path, falls through to the QQ icon.
            if (Preferences.getSnsType().equals("Sina")) {
                ivUserType.setImageResource(R.drawable.ic_weibo);
            } else if (Preferences.getSnsType().equals("Tencent")) {
                ivUserType.setImageResource(R.drawable.ic_qq_weibo);
            } else {
                ivUserType.setImageResource(R.drawable.ic_qq);
            }

            tvUserName.setText(Preferences.getUserName());
            // The avatar is fetched only when a URL is stored; on failure or cancel the current
            // image is left as it is.
            if (!TextUtils.isEmpty(Preferences.getUserAvatar())) {
                ImageLoader.getInstance().loadImage(Preferences.getUserAvatar(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                        // The bitmap is passed through getRoundedCornerBitmap before it is shown.
                        if (loadedBitmap != null) {
                            ivUserAvatar.setImageBitmap(Utility.getRoundedCornerBitmap(loadedBitmap));
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            }
        } else {
            // No stored binding, so the login tips and buttons are shown instead.
            llLogoutTipView.setVisibility(View.GONE);
            llLogoutView.setVisibility(View.GONE);
            llLoginTipView.setVisibility(View.VISIBLE);
            llLoginView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the night flag from Preferences once, from onCreate; a later change of the flag shows
     * only when the activity is created again.
     */
    private void initNightModel() {
        LinearLayout loginLayout = (LinearLayout) findViewById(R.id.account_layout);
        TextView tvLoginTip1 = (TextView) findViewById(R.id.tv_login_tip1);
        TextView tvLoginTip2 = (TextView) findViewById(R.id.tv_login_tip2);
        TextView tvLoginTip3 = (TextView) findViewById(R.id.tv_login_tip3);
        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);

            loginLayout.setBackgroundColor(getResources().getColor(R.color.night_bg));
            tvLoginTip1.setTextColor(getResources().getColor(R.color.night_title));
            tvLoginTip2.setTextColor(getResources().getColor(R.color.night_title));
            tvLoginTip3.setTextColor(getResources().getColor(R.color.night_title));
            tvUserName.setTextColor(getResources().getColor(R.color.night_title));
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);

            loginLayout.setBackgroundResource(R.drawable.bg);
            tvLoginTip1.setTextColor(getResources().getColor(R.color.black));
            tvLoginTip2.setTextColor(getResources().getColor(R.color.black));
            tvLoginTip3.setTextColor(getResources().getColor(R.color.black));
            tvUserName.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * The three provider cases check connectivity first and show a centred toast when offline, so
     * no dialog or authorization starts.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // QQ login goes through ShareSDK's QZone platform instead of AuthorizeHelper, so its
            // result arrives in the PlatformActionListener set below, not in authorizeListener.
            case R.id.btn_login_qq:
                if (!Connectivity.isConnected(this)) {
                    showToastCenter(getString(R.string.no_network_label));
                } else {
                    loadingDialog.show();
                    Platform platform = ShareSDK.getPlatform(context, "QZone");
                    platform.setPlatformActionListener(new PlatformActionListener() {
                        @Override
                        public void onComplete(final Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                            // The success handling touches views, so it is posted to the UI thread
                            // with runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Authorization authorization = new Authorization(SNSProvider.QQ);
                                    // Copies the token, secret and expiry from ShareSDK's
                                    // PlatformDb; the platform user id is used both as OpenID and
                                    // as user id.
                                    PlatformDb db = platform.getDb();
                                    // 设置登录token
                                    authorization.setAccessSecret(db.getTokenSecret());
                                    authorization.setAccessToken(db.getToken());
                                    authorization.setExpiresIn(db.getExpiresIn());
                                    authorization.setOpenID(db.getUserId());
                                    authorization.setUserId(db.getUserId());
                                    authorization.setUserName(db.get("nickname"));

                                    // The token must be saved before initData below, or initData
                                    // would still see no binding and show the login panel.
                                    Preferences.setSnsUserToken(authorization);

                                    llLoginTipView.setVisibility(View.GONE);
                                    llLoginView.setVisibility(View.GONE);
                                    llLogoutTipView.setVisibility(View.VISIBLE);
                                    llLogoutView.setVisibility(View.VISIBLE);

                                    // Same verification task as the Sina and Tencent path, with
                                    // type 1001 and loginLinstener.
                                    TaskParams params = new TaskParams();
                                    params.put("type", 1001);
                                    loginTask = new LoginTask(context);
                                    loginTask.setListener(loginLinstener);
                                    loginTask.execute(params);

                                    // Redraws right away and dismisses the loading dialog;
                                    // loginLinstener redraws again when the task finishes.
                                    initData();

                                    // When the tencent_weibo_logined flag is absent or false, any
                                    // account ShareSDK holds for its TencentWeibo platform is
                                    // removed.
                                    if (!WeibaoApplication.mDefaultPref.getBoolean("tencent_weibo_logined", false)) {
                                        Platform qqweibo = ShareSDK.getPlatform(context, "TencentWeibo");
                                        if (null != qqweibo) {
                                            qqweibo.removeAccount();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable) {
                        }

                        @Override
                        public void onCancel(Platform platform, int i) {
                        }
                    });
                    // Starts the QQ authorization with only the get_simple_userinfo scope; the
                    // outcome arrives in the listener set above.
                    platform.authorize(new String[]{"get_simple_userinfo"});
                }
                break;
            // The Sina result comes back through onActivityResult, which passes it to
            // authorizeHelper.parserSinaCallback, and then to authorizeListener.
            case R.id.btn_login_sina:
                if (!Connectivity.isConnected(this)) {
                    showToastCenter(getString(R.string.no_network_label));
                } else {
                    loadingDialog.show();
                    try {
                        authorizeHelper = new AuthorizeHelper(this, new Authorization(SNSProvider.Sina), authorizeListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    authorizeHelper.requestAccessToken();
                }
                break;
            // Uses the same authorizeListener as Sina, but shows no loading dialog before
            // requesting the token.
            case R.id.btn_login_qqweibo:
                if (!Connectivity.isConnected(this)) {
                    showToastCenter(getString(R.string.no_network_label));
                } else {
                    try {
                        authorizeHelper = new AuthorizeHelper(this, new Authorization(SNSProvider.Tencent), authorizeListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    authorizeHelper.requestAccessToken();
                }
                break;
            // Runs a type 1002 task whose listener clears the stored binding, and deletes the
            // cached avatar file right away without waiting for the task.
            case R.id.btn_logout:
                TaskParams params = new TaskParams();
                params.put("type", 1002);
                loginTask = new LoginTask(context);
                loginTask.setListener(logoutLinstener);
                loginTask.execute(params);

                // 退出登录时删除缓存的用户头像
                if (!TextUtils.isEmpty(Preferences.getUserAvatar())) {
                    // lookFile maps the avatar URL to a cached file path; an empty result means
                    // there is nothing to delete.
                    String url = WeibaoApplication.mImageCacheManager.getImageManager().lookFile(Preferences.getUserAvatar());
                    if (!TextUtils.isEmpty(url)) {
                        File file = new File(url);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 登陆监听
     */
    AuthorizeListener authorizeListener = new AuthorizeListener() {

        /**
         * 版本不匹配
         */
        @Override
        public void onVersionMisMatch() {

        }

        // 未安装相应平台应用
        @Override
        public void onNotInstalled() {

        }

        // 授权失败
        @Override
        public void onFailed(int code, String exception) {
            // Only a centred toast is shown; the stored binding and panels stay as they were.
            showToastCenter("授权失败！");
        }

        // 授权成功
        @Override
        public void onComplete(Authorization auth) {
            // Switches to the logged-in panels before the login task confirms; if the task fails,
            // loginLinstener clears the token and initData switches back.
            llLoginTipView.setVisibility(View.GONE);
            llLoginView.setVisibility(View.GONE);
            llLogoutTipView.setVisibility(View.VISIBLE);
            llLogoutView.setVisibility(View.VISIBLE);

            Preferences.setSnsUserToken(auth);

            TaskParams params = new TaskParams();
            params.put("type", 1001);
            loginTask = new LoginTask(context);
            loginTask.setListener(loginLinstener);
            loginTask.execute(params);

            // Draws the new binding from Preferences and dismisses the loading dialog.
            initData();

            // 保存腾讯微博SDK的授权信息
            Util.saveSharePersistent(context, "ACCESS_TOKEN", auth.getAccessToken());
            Util.saveSharePersistent(context, "EXPIRES_IN", String.valueOf(auth.getExpiresIn()));
            Util.saveSharePersistent(context, "OPEN_ID", auth.getOpenID());
            Util.saveSharePersistent(context, "REFRESH_TOKEN", auth.getRefreshToken());
            Util.saveSharePersistent(context, "CLIENT_ID", "YOUR_CLIENT_ID");
            // AUTHORIZETIME is stored in whole seconds, so a clock of 12345 ms is saved as "12".
            Util.saveSharePersistent(context, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000l));

            // "comment" passes the reply extras on to ReplyCommentActivity; any long extra that is
            // missing is sent as 0.
            if ("comment".equals(bindType)) {
                Intent intent = new Intent(context, ReplyCommentActivity.class);
                intent.putExtra("username", getIntent().getStringExtra("username"));
                intent.putExtra("commenttype", getIntent().getStringExtra("commenttype"));
                intent.putExtra("commentid", getIntent().getLongExtra("commentid", 0));
                intent.putExtra("weiboid", getIntent().getLongExtra("weiboid", 0));
                intent.putExtra("article", getIntent().getSerializableExtra("article"));
                startActivity(intent);
                finish();
            } else if ("share".equals(bindType)) {
                // 重新初始化EditShareActivity
                Intent intent = new Intent(context, ShareWeibaoEditActivity.class);
                // share_type is 2 when the stored type is "Tencent" and 1 for every other type.
                if (Preferences.getSnsType().equals("Tencent")) {
                    intent.putExtra("share_type", 2);
                } else {
                    intent.putExtra("share_type", 1);
                }
                intent.putExtra("share", getIntent().getSerializableExtra("share"));
                intent.putExtra("weiboId", getIntent().getLongExtra("weiboId", 0));
                startActivity(intent);
                finish();
            } else {
                // Without a known bindType the screen stays open and only broadcasts so listeners
                // can refresh; loginLinstener broadcasts again when the task ends.
                sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
            }
        }

        // 用户取消
        @Override
        public void onCancel() {
        }
    };

    /**
     * Ends each login started here. OK only broadcasts and shows a toast, while FAILED and any
     * other result clear the stored token, broadcast and wipe cached files. Each case then
     * dismisses the dialog and redraws, so a failed login goes back to the login panel.
     */
    TaskListener loginLinstener = new TaskAdapter() {
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The adapter's own onPostExecute runs before this listener's handling.
            super.onPostExecute(task, result);
            if (result == TaskResult.OK) {
                // 登录成功
                sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
                showToastCenter("登录成功！");
            } else if (result == TaskResult.FAILED) {
                // 登陆失败
                Preferences.clearSnsUserToken();
                sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
                doClear();
                showToastCenter("登录失败！");
            } else {
                Preferences.clearSnsUserToken();
                sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
                doClear();
                showToastCenter("登录失败！");
            }
            loadingDialog.dismiss();
            initData();
        }

        @Override
        public String getName() {
            // Both task listeners report the same name.
            return "LoginTask";
        }
    };

    /**
     * OK and FAILED both clear the binding and cached files. Any other result clears nothing, so
     * initData still shows the account as bound.
     */
    TaskListener logoutLinstener = new TaskAdapter() {
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                Preferences.clearSnsUserToken();
                sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
                doClear();
            } else if (result == TaskResult.FAILED) {
                // 退出登陆清除数据
                Preferences.clearSnsUserToken();
                sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
                doClear();
            }
            initData();
        }

        @Override
        public String getName() {
            return "LoginTask";
        }
    };

    /**
     * 清除缓存
     */
    private void doClear() {

        // Deletes the article folder under storage and the app cache directory on a background
        // thread; b only records whether an exception was thrown, and onPostExecute adds nothing.
        AsyncTask<String, ProgressDialog, Boolean> clearTask = new AsyncTask<String, ProgressDialog, Boolean>() {
            Boolean b;

            @Override
            protected Boolean doInBackground(String... params) {
                // getStoragePath may return null, for instance when no storage is available, and
                // that folder is then skipped.
                String path = DirUtil.getStoragePath("/dravivex/mmq/article/");
                try {
                    if (path != null) {
                        del(path);
                    }

                    if (context.getCacheDir().getPath() != null) {
                        del(context.getCacheDir().getPath());
                    }

                    b = true;
                } catch (Exception e) {
                    b = false;
                    // A failure is only logged; the caller gets no report and the login or logout
                    // result still stands.
                    Log.e("ClearCache", e.getMessage(), e);
                }

                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        };
        clearTask.execute();
    }

    /**
     * 删除文件
     *
     * @param filepath
     * @throws java.io.IOException
     */
    public void del(String filepath) throws IOException {
        // Deletes a directory's contents recursively. Missing paths and plain files passed in are
        // ignored.
        File f = new File(filepath);//定义文件路径
        if (f.exists() && f.isDirectory()) {//判断是文件还是目录
            // An empty directory is deleted itself.
            if (f.listFiles().length == 0) {//若目录下没有文件则直接删除
                f.delete();
            } else {//若有则把文件放进数组，并判断是否有下级目录
                // Each child is deleted after its own subtree, but the starting directory stays
                // when it had entries. For a/b/c.txt, del("a") recurses into a/b and deletes
                // c.txt, then deletes a/b, and a is kept.
                File delFile[] = f.listFiles();
                int i = f.listFiles().length;
                for (int j = 0; j < i; j++) {
                    if (delFile[j].isDirectory()) {
                        del(delFile[j].getAbsolutePath());//递归调用del方法并取得子目录路径
                    }
                    delFile[j].delete();//删除文件
                }
            }
        }
    }

    /**
     * Redraws on every return to the screen, including coming back from an authorization screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    /**
     * When this screen was opened to bind and the result code is 1005, it forwards to the editor
     * as onComplete does, and for "comment" it also passes replyid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!TextUtils.isEmpty(bindType)) {
            if (resultCode == 1005) {
                if ("comment".equals(bindType)) {
                    Intent intent = new Intent(context, ReplyCommentActivity.class);
                    intent.putExtra("username", getIntent().getStringExtra("username"));
                    intent.putExtra("commenttype", getIntent().getStringExtra("commenttype"));
                    intent.putExtra("replyid", getIntent().getLongExtra("replyid", 0));
                    intent.putExtra("commentid", getIntent().getLongExtra("commentid", 0));
                    intent.putExtra("weiboid", getIntent().getLongExtra("weiboid", 0));
                    startActivity(intent);
                    finish();
                } else if ("share".equals(bindType)) {
                    // 重新初始化EditShareActivity
                    Intent intent = new Intent(context, ShareWeibaoEditActivity.class);
                    if (Preferences.getSnsType().equals("Tencent")) {
                        intent.putExtra("share_type", 2);
                    } else {
                        intent.putExtra("share_type", 1);
                    }
                    intent.putExtra("share", getIntent().getSerializableExtra("share"));
                    intent.putExtra("weiboId", getIntent().getLongExtra("weiboId", 0));
                    startActivity(intent);
                    finish();
                }
            }
        }

        // Null until a Sina or Tencent button has been tapped; after that each result is passed to
        // parserSinaCallback, even once finish has been called above.
        if (authorizeHelper != null) {
            authorizeHelper.parserSinaCallback(requestCode, resultCode, data);
        }
    }
}
