/*
 * Collects feedback text and an optional contact, checks them and posts them on a worker thread
 * while a loading dialog is shown. The header's first button closes the screen, and its second
 * button, relabelled as send, calls send(). The worker never touches views; it reports success or
 * failure through the handler. The handler runs on the main thread, dismisses the dialog, shows a
 * toast and finishes only after a successful post. Colours follow the night-mode preference, read
 * once at creation.
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;

/**
 * Feedback to the editors (Settings > feedback): a content box and an optional contact, posted
 * with HttpRequestHelper.userFeedBack off the UI thread.
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    private EditText etContent;
    private EditText etContact;
    private Dialog loadingDialog;

    /** what 0: sent, otherwise failed. */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Any exception from dismissing the dialog is swallowed, so the toast and, on success,
            // finish still run.
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
            if (msg.what == 0) {
                showToastCenter("提交成功，谢谢您的反馈！");
                finish();
            } else {
                // On failure the screen stays open with the typed text kept, so the user can send
                // again.
                showToastCenter("提交失败！");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_back);

        ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        ((TextView) findViewById(R.id.header_title)).setText(R.string.feedback);
        Button btnSend = (Button) findViewById(R.id.header_btn_second);
        btnSend.setText(R.string.send);
        btnSend.setVisibility(View.VISIBLE);
        btnSend.setOnClickListener(this);

        etContent = (EditText) findViewById(R.id.feed_back_et);
        etContact = (EditText) findViewById(R.id.feed_back_email_et);
        // The contact is optional: send() never checks it, so an empty contact is posted as an
        // empty string.
        etContact.setHint(R.string.label_feed_back_contact_hint);
        ((TextView) findViewById(R.id.feed_back_et_tip)).setText(R.string.label_feed_back_contact);
        // Created once and reused by every send; each show is paired with a dismiss in the
        // handler.
        loadingDialog = Utility.createLoadingDialog(this, "提交中..");

        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
            findViewById(R.id.feed_back_layout).setBackgroundColor(getResources().getColor(R.color.night_bg));
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
            findViewById(R.id.feed_back_layout).setBackgroundResource(R.drawable.bg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_frist:
                finish();
                break;
            case R.id.header_btn_second:
                send();
                break;
            default:
                break;
        }
    }

    private void send() {
        // Both values are trimmed first, so content made only of spaces counts as empty and is
        // refused before any request is made.
        final String content = etContent.getText().toString().trim();
        final String contact = etContact.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToastCenter("请输入反馈内容！");
            return;
        }
        // Connectivity is checked before the dialog appears, so a tap while offline only shows a
        // toast.
        if (!Connectivity.isConnected(this)) {
            showToastCenter(getString(R.string.no_network_label));
            return;
        }
        loadingDialog.show();
        new Thread(new Runnable() {
            public void run() {
                // Stays false when the request throws, so an exception and a false result flag
                // both end as message 1.
                boolean ok = false;
                try {
                    Message result = HttpRequestHelper.getInstance(FeedBackActivity.this)
                            .userFeedBack(contact, content);
                    ok = result.isResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is the only way back to the main thread, and every run posts exactly one
                // message, so the dialog is always dismissed.
                handler.sendEmptyMessage(ok ? 0 : 1);
            }
        }).start();
    }
}
