/*
 * Base screen for the app's activities. On creation it installs a default uncaught-exception
 * handler, it holds shared request, result and dialog codes, and it builds four prompt dialogs
 * through the showDialog/onCreateDialog flow. Two dialogs follow the app's account on Sina Weibo
 * or Tencent Weibo using the token stored in Preferences. The other two send the user to
 * NewAccountActivity to sign in again. checkToken lets subclasses test the stored token before
 * calling the Sina API.
 */
package com.dravivex.mamaweibao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.ui.NewAccountActivity;
import com.dravivex.util.UncaughtExceptionHandler;
import com.tencent.weibo.sdk.android.api.FriendAPI;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default handler is process-wide, so each newly created activity replaces it with a
        // handler bound to itself. The most recently created activity is the one the handler
        // holds.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
    }

    public static final String DRAVIVEX_URI = "mamaweibao://";
    public static final int LOGIN = 1001;
    public static final int LOGOUT = 1002;// 注销
    public static final int OAUTH_QQ = 1003;// QQ帐号授权
    public static final int OAUTH_SINA = 1004;// 新浪帐号授权
    public static final int OAUTH_EDITOR = 1005;// 编辑帐号授权信息

    protected static final int TOAST_TYPE_NORMAL = 1;// 提示消息常规
    protected static final int TOAST_TYPE_CENTER = 2;// 提示消息居中

    protected static final int DIALOG_FOLLOW_WEIBO = 5001;// 关注新浪微博
    protected static final int DIALOG_FOLLOW_QWEIBO = 5002;// 关注腾讯微博
    protected static final int DIALOG_REBIND_WEIBO = 5003;// 重新绑定新浪微博
    protected static final int DIALOG_REBIND_QWEIBO = 5004;// 重新绑定腾讯微博

    /**
     * Shows the message for the long duration, centred on screen instead of at the toast's default
     * bottom position.
     */
    protected void showToastCenter(String toastMsg) {
        Toast toast = Toast.makeText(this, toastMsg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** 文章(评论)请求代号 **/
    public static final int ARTICLE_REQUEST_CODE = 101;
    /** 文章(评论)-返回代号 **/
    public static final int ARTICLE_RESULT_CODE = 102;

    /** 微薄(评论)请求代号 **/
    public static final int WEIBAO_REQUEST_CODE = 201;
    /** 微薄(评论)-返回代号 **/
    public static final int WEIBAO_RESULT_CODE = 202;

    /** 专栏作家(评论互动发布)请求代号 **/
    public static final int AUTHOR_REQUEST_CODE = 301;
    /** 专栏作家(互动发布)-返回代号 **/
    public static final int AUTHOR_RESULT_CODE = 302;

    /** 话题列表(评论互动发布)请求代号 **/
    public static final int TOPIC_REQUEST_CODE = 401;
    /** 话题列表(互动发布)-返回代号 **/
    public static final int TOPIC_RESULT_CODE = 402;

    /**
     * Receives the outcome of the Sina follow request started from the DIALOG_FOLLOW_WEIBO dialog.
     */
    RequestListener followSinaListener = new RequestListener() {

        @Override
        public void onIOException(IOException arg0) {

        }

        @Override
        public void onError(WeiboException arg0) {

        }

        @Override
        public void onComplete(String arg0) {

        }
    };
    /**
     * Receives the result of the Tencent addFriend call started from the DIALOG_FOLLOW_QWEIBO
     * dialog.
     */
    HttpCallback mCallback = new HttpCallback() {

        @Override
        public void onResult(Object object) {

        }
    };

    /**
     * The framework calls this through showDialog(id) and keeps the dialog it returns. Later
     * showDialog calls with the same id reuse that dialog, so each case is built once unless the
     * dialog is removed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog sublimeDialog;
        switch (id) {
            case DIALOG_FOLLOW_WEIBO:
                sublimeDialog =
                        new AlertDialog.Builder(this).setTitle("提醒").setMessage("关注妈妈圈微报新浪微博")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // The Sina SDK token is rebuilt on every click from
                                            // the stored token and expiry, so it reflects whatever
                                            // Preferences holds at that moment.
                                            String oauth_token = Preferences.getSnsAccesstoken();
                                            long expires_in = Preferences.getSnsExpiresIn();
                                            Oauth2AccessToken accessToken =
                                                    new Oauth2AccessToken(oauth_token, String.valueOf(expires_in));
                                            FriendshipsAPI api = new FriendshipsAPI(accessToken);
                                            // Follows the account whose id is stored in
                                            // Preferences. Any exception is printed, and the
                                            // dialog closes as AlertDialog does on any button
                                            // click.
                                            api.create(Preferences.getSinaWeiboId(), followSinaListener);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }

                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    // Cancel needs no action because the AlertDialog dismisses
                                    // itself on the click.
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create();
                break;
            case DIALOG_FOLLOW_QWEIBO:
                sublimeDialog =
                        new AlertDialog.Builder(this).setTitle("提醒").setMessage("关注妈妈圈微报腾讯微博")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // The Tencent account model is built from the same
                                            // stored token that the Sina case uses.
                                            String oauth_token = Preferences.getSnsAccesstoken();
                                            AccountModel access = new AccountModel(oauth_token);
                                            FriendAPI t = new FriendAPI(access);
                                            // Sends the request with "json" format and the QQ
                                            // Weibo id from Preferences, and the reply goes to
                                            // mCallback.
                                            t.addFriend(BaseActivity.this, "json", Preferences.getQQWeiboId(), null,
                                                    mCallback, null, 4);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }

                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create();
                break;
            case DIALOG_REBIND_WEIBO:
                sublimeDialog =
                        new AlertDialog.Builder(this).setTitle("提醒").setMessage("\n账号授权可能已过期，您的新浪微博帐号需要重新登录。\n")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Opens the account screen so the user can authorise the
                                        // Sina account again.
                                        startActivity(new Intent(BaseActivity.this, NewAccountActivity.class));
                                    }

                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create();
                break;
            case DIALOG_REBIND_QWEIBO:
                sublimeDialog =
                        new AlertDialog.Builder(this).setTitle("提醒").setMessage("\n账号授权可能已过期，您的腾讯微博帐号需要重新登录。\n")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The Tencent re-login uses the same account screen as the
                                        // Sina case.
                                        startActivity(new Intent(BaseActivity.this, NewAccountActivity.class));
                                    }

                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create();
                break;
            default:
                // Unknown ids go to the framework, which returns null when it has no dialog for
                // them.
                sublimeDialog = super.onCreateDialog(id);
                break;
        }
        return sublimeDialog;
    }

    /**
     * Returns true only when a token is stored and the SDK reports the session as still valid,
     * given the seconds left of its lifetime. Any exception counts as invalid.
     */
    protected boolean checkToken() {
        boolean bool = false;
        try {
            String oauth_token = Preferences.getSnsAccesstoken();
            long expires_in = Preferences.getSnsExpiresLeft();
            if (!TextUtils.isEmpty(oauth_token)) {
                Oauth2AccessToken accessToken = new Oauth2AccessToken(oauth_token, String.valueOf(expires_in));
                if (accessToken.isSessionValid()) {
                    bool = true;
                }
            }
        } catch (Exception e) {

        }
        return bool;
    }
}
