/*
 * Every resume and every finished action run refresh, which reads the login platform from
 * Preferences and each platform's bound state from ShareSDK, then redraws the rows. A tap on a row
 * goes to toggle, which either confirms and removes the account or, when online, starts ShareSDK
 * authorization. Its callbacks arrive in authorizeListener and pass through done back to the UI
 * thread, where the loading dialog is closed and refresh runs again.
 */
package com.dravivex.mamaweibao.share;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;

import java.util.HashMap;

/**
 * Share-account management: binds (Platform.authorize) or unbinds (Platform.removeAccount) the
 * ShareSDK platforms SinaWeibo, TencentWeibo and QZone and shows each bound nickname. The weibo
 * account the user logged in with is shown in the "login" section instead of its bind row,
 * because its token is the app login and is managed in NewAccountActivity.
 */
public class ShareBindActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These are the platform names handed to ShareSDK.getPlatform, both for showing state and for
     * toggling.
     */
    private static final String SINA = "SinaWeibo";
    private static final String TENCENT = "TencentWeibo";
    private static final String QZONE = "QZone";

    /**
     * Name labels of the three bind rows, written by showState.
     */
    private TextView tvSinaName, tvQweiboName, tvQzoneName;
    private Dialog loadingDialog;
    private Dialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_authorize);

        ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        ((TextView) findViewById(R.id.header_title)).setText(R.string.share_manager);

        tvSinaName = (TextView) findViewById(R.id.share_sina_name);
        tvQweiboName = (TextView) findViewById(R.id.share_qweibo_name);
        tvQzoneName = (TextView) findViewById(R.id.share_qzone_name);
        findViewById(R.id.ll_sina_bind).setOnClickListener(this);
        findViewById(R.id.ll_qq_bind).setOnClickListener(this);
        findViewById(R.id.btn_bind_qzone).setOnClickListener(this);
        // Created once and reused for every authorization, so done can dismiss the same dialog
        // that toggle showed.
        loadingDialog = Utility.createLoadingDialog(this, "授权中...");

        // The theme is chosen only here, so a later night mode switch does not restyle this screen
        // until it is created again.
        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
            findViewById(R.id.share_authorize_layout).setBackgroundColor(getResources().getColor(R.color.night_bg));
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
            findViewById(R.id.share_authorize_layout).setBackgroundResource(R.drawable.bg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running refresh on every resume picks up changes made while the screen was hidden, such
        // as a new login account in Preferences.
        refresh();
    }

    private void refresh() {
        // Only the strings Sina and Tencent mark a weibo login; any other value, including null,
        // hides the login section and shows all bind rows.
        String snsType = Preferences.getSnsType();
        boolean sinaLogin = "Sina".equals(snsType);
        boolean tencentLogin = "Tencent".equals(snsType);
        findViewById(R.id.share_login).setVisibility(sinaLogin || tencentLogin ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_line).setVisibility(sinaLogin && tencentLogin ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_sina_logined).setVisibility(sinaLogin ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_qq_logined).setVisibility(tencentLogin ? View.VISIBLE : View.GONE);
        // A platform used for login gets no bind row, so its account cannot be removed from this
        // screen.
        findViewById(R.id.ll_sina_bind).setVisibility(sinaLogin ? View.GONE : View.VISIBLE);
        findViewById(R.id.sina_weibo_line).setVisibility(sinaLogin ? View.GONE : View.VISIBLE);
        findViewById(R.id.ll_qq_bind).setVisibility(tencentLogin ? View.GONE : View.VISIBLE);
        findViewById(R.id.qweibo_line).setVisibility(tencentLogin ? View.GONE : View.VISIBLE);
        if (sinaLogin) {
            ((TextView) findViewById(R.id.login_sinaweibo_name)).setText(Preferences.getSnsUserName());
        }
        if (tencentLogin) {
            ((TextView) findViewById(R.id.login_qweibo_name)).setText(Preferences.getSnsUserName());
        }
        // The Sina and Tencent rows show their state only in their labels, while QZone also
        // switches its button text between unbind and bind based on showState's result.
        showState(tvSinaName, SINA);
        showState(tvQweiboName, TENCENT);
        ((TextView) findViewById(R.id.btn_bind_qzone)).setText(showState(tvQzoneName, QZONE) ? R.string.unbind : R.string.bind);
    }

    /** Nickname (已绑定 if none, 未绑定 when unbound) plus the binded/unbinded mark on the right; true when bound. */
    private boolean showState(TextView tv, String name) {
        Platform platform = ShareSDK.getPlatform(this, name);
        boolean bound = platform != null && platform.isValid();
        String nickname = bound ? platform.getDb().get("nickname") : null;
        tv.setText(bound ? (TextUtils.isEmpty(nickname) ? "已绑定" : nickname) : "未绑定");
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(bound ? R.drawable.binded : R.drawable.unbinded), null);
        return bound;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_frist:
                finish();
                break;
            case R.id.ll_sina_bind:
                toggle(SINA);
                break;
            case R.id.ll_qq_bind:
                toggle(TENCENT);
                break;
            case R.id.btn_bind_qzone:
                toggle(QZONE);
                break;
            default:
                break;
        }
    }

    private void toggle(String name) {
        final Platform platform = ShareSDK.getPlatform(this, name);
        if (platform == null) {
            return;
        }
        // A valid platform means the tap unbinds after a confirmation; otherwise it binds.
        if (platform.isValid()) {
            // The listener reads the confirmDialog field, which already holds the returned dialog
            // by the time the user can tap. removeAccount is followed by refresh so the row shows
            // unbound at once.
            confirmDialog = Utility.createConfirmDialog(this, "确认解除绑定?", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDialog.dismiss();
                    platform.removeAccount();
                    refresh();
                }
            });
        } else if (!Connectivity.isConnected(this)) {
            // Without a network, binding is refused with a toast and no loading dialog is shown.
            showToastCenter(getString(R.string.no_network_label));
        } else {
            loadingDialog.show();
            // The listener is set before authorize so that this attempt's result reaches
            // authorizeListener; the loading dialog shown just before is closed only in done.
            platform.setPlatformActionListener(authorizeListener);
            platform.authorize(null);
        }
    }

    /** ShareSDK may call back off the main thread, so results hop to the UI thread. */
    private final PlatformActionListener authorizeListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            done("绑定成功！");
        }

        @Override
        public void onError(Platform platform, int action, Throwable t) {
            done("授权失败！");
        }

        @Override
        public void onCancel(Platform platform, int action) {
            // A cancel shows no toast but still closes the loading dialog and refreshes.
            done(null);
        }
    };

    private void done(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception thrown by dismiss is swallowed so the toast and refresh still run.
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                }
                if (toast != null) {
                    showToastCenter(toast);
                }
                // Refreshing after the attempt shows the new nickname or the unchanged unbound
                // state.
                refresh();
            }
        });
    }
}
