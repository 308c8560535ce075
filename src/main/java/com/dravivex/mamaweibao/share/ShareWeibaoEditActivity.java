/*
 * Lets the user edit a text and share it to Sina Weibo, Tencent Weibo or QZone, based on the Share
 * object that the launching intent carries under "share". onCreate reads the share's target and
 * source, sets the title and picks the ShareSDK platform, and findViews wires the views and fills
 * the editor with the share body. The send button runs sendShare, which checks binding, length and
 * connectivity, shows a loading dialog, and then either reposts a Sina Weibo post by id or passes
 * the text to ShareUtil. Both listeners report back by posting codes to the handler, which
 * dismisses the dialog, shows the result and closes the screen on success.
 */
package com.dravivex.mamaweibao.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.HashMap;

public class ShareWeibaoEditActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvTitle;
	private ImageView btnBack;
	private Button btnSend;
	private EditText etComment;
	private TextView tvWordsCnt;
	private ImageView btnCancelWords;
	private Context context;
	private Share share;
	private Dialog loadingDialog;
	private Platform platform;
	private long weiboId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_weibao_edit);
		context = this;
		// The intent must carry a Share under "share". Its target and source are dereferenced
		// right away, and the source is compared with equals, so both are expected to be non-null.
		share = (Share) getIntent().getSerializableExtra("share");
		String target = share.getTarget();
		String source = share.getSource();
		// weiboId is read only for a "weibao" source shared to "sinaweibo". In every other case it
		// stays 0, which sendShare treats as "post new text" rather than "repost".
		if(share.getSource().equals("weibao")){
			if(target.equals("sinaweibo")) {
				weiboId = getIntent().getLongExtra("weiboId", 0);
			}
		}
		// findViews must run before initNightModel, which styles etComment, and before the title
		// is set below, since both use fields that findViews assigns.
		findViews();
		initNightModel();
		// The target string selects the ShareSDK platform name that sendShare later compares
		// against. The source only changes the title wording: "apprecommend" gets the recommend
		// form, and any other source gets the share form.
		if ("sinaweibo".equals(target)) {
			if (source.equals("apprecommend"))
				tvTitle.setText("推荐至新浪微博");
			else
				tvTitle.setText("分享至新浪微博");
			platform = ShareSDK.getPlatform(context, "SinaWeibo");
		} else if ("qweibo".equals(target)) {
			if (source.equals("apprecommend"))
				tvTitle.setText("推荐至腾讯微博");
			else
				tvTitle.setText("分享至腾讯微博");
			platform = ShareSDK.getPlatform(context, "TencentWeibo");
		} else if ("qzone".equals(target)) {
			if (source.equals("apprecommend"))
				tvTitle.setText("推荐至Qzone");
			else
				tvTitle.setText("分享至Qzone");
			platform = ShareSDK.getPlatform(context, "QZone");
		}
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.header_title);
		btnBack = (ImageView) findViewById(R.id.header_btn_frist);
		btnSend = (Button) findViewById(R.id.header_btn_second);
		etComment = (EditText) findViewById(R.id.et_comment);
		tvWordsCnt = (TextView) findViewById(R.id.tv_words_count);
		btnCancelWords = (ImageView) findViewById(R.id.iv_cancel_words);
		btnCancelWords.setOnClickListener(this);

		btnBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);

		btnBack.setVisibility(View.VISIBLE);
		btnSend.setVisibility(View.VISIBLE);
		btnSend.setText("分享");

		etComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The remaining count is 140 minus Utility.charCount of the whole text, so it can
				// go negative. For example, text counted as 150 shows -10. A remainder of exactly
				// 0 already uses the over-limit colour, but sendShare rejects only counts above
				// 140.
				int remain = (int)(140 - Utility.charCount(etComment.getText().toString()));
				tvWordsCnt.setText(String.valueOf(remain));
				if (remain > 0) {
					tvWordsCnt.setTextColor(getResources().getColor(R.color.edit_count_normal));
				} else {
					tvWordsCnt.setTextColor(getResources().getColor(R.color.edit_count_more));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The text is set after the watcher is attached, so a pre-filled body updates the counter
		// at once. With an empty body the counter keeps its layout text.
		if (!TextUtils.isEmpty(share.getBody())) {
			etComment.setText(share.getBody());
		}
	}

	private void initNightModel() {
		Resources res = getResources();
		if (!Preferences.isNightModel()) {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
			findViewById(R.id.share_weibao_edit_layout).setBackgroundResource(R.drawable.bg);
			etComment.setBackgroundColor(res.getColor(R.color.white));
			etComment.setTextColor(res.getColor(R.color.black));
		} else {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
			findViewById(R.id.share_weibao_edit_layout).setBackgroundColor(res.getColor(R.color.night_bg));
			etComment.setBackgroundColor(res.getColor(R.color.night_edit_bg));
			etComment.setTextColor(res.getColor(R.color.night_title));
		}
	}

	private void sendShare() {
		// The checks run in this order. An unbound platform opens ShareBindActivity and sends
		// nothing. Text counted above 140 shows a toast. With no connection the failure toast
		// shows without any request being made.
		if (!platform.isValid()) {
			startActivity(new Intent(this, ShareBindActivity.class));
		} else if (Utility.charCount(etComment.getText().toString())>140) {
			showToastCenter("输入的文字太长！");
		} else if (!Connectivity.isConnected(context)){
			showToastCenter("发布失败！");
		} else {
			loadingDialog = Utility.createLoadingDialog(context, "正在发布..");
			loadingDialog.show();
			// Reposting happens only when a non-zero weiboId came with the intent and the platform
			// is Sina Weibo. The QZone branch passes the share's subject, link and image, an empty
			// string, and the edited text as the body.
			if(weiboId!=0 && platform.getName().equals("SinaWeibo")) {
				HttpRequestHelper.getInstance(context).repostSinaWeibo(weiboId, etComment.getText().toString(), sinaWeiboUpdateListener);
			} else  if (platform.getName().equals("SinaWeibo")) {
				ShareUtil.shareToWeibo(etComment.getText().toString(), share.getImageUrl(), platform.getName(), platformActionListener);
			} else if (platform.getName().equals("TencentWeibo")){
				ShareUtil.shareToWeibo(etComment.getText().toString(), share.getImageUrl(), platform.getName(), platformActionListener);
			} else if (platform.getName().equals("QZone")) {
				ShareUtil.shareToQzone(share.getSubject(), share.getShareLink(), "", etComment.getText().toString(), share.getImageUrl(), platformActionListener);
			}
		}
	}

	/**
	 * A Handler created with the no-argument constructor binds to the looper of the thread that
	 * builds the activity, which is the main thread. Callbacks from the SDK or network threads
	 * therefore end up running UI code here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Errors from dismissing the dialog are swallowed, so the result toast still shows.
			try {
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
			} catch (Exception e) {
			}
			// Code 0 means success and closes the screen. Code 1 means failure and keeps the
			// screen open with the text, so the user can retry. Any other code only dismisses the
			// dialog.
			switch (msg.what) {
			case 0:
				showToastCenter("发布成功!");
				ShareWeibaoEditActivity.this.finish();
				break;
			case 1:
				showToastCenter("发布失败！");
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_frist:
			finish();
			break;
		case R.id.header_btn_second:
			sendShare();
			break;
		case R.id.iv_cancel_words:
			// A confirmation is asked for only when there is text to clear. The dialog is kept in
			// a field so that the inner listener can dismiss it before emptying the editor.
			if (!TextUtils.isEmpty(etComment.getText().toString())) {
				dialog = Utility.createConfirmDialog(context, "确认删除内容?", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						etComment.setText("");
					}
				});
			}
			break;
		}
	}
	Dialog dialog = null;

	/**
	 * Translates ShareSDK callbacks into handler codes: 1 for an error, with the throwable
	 * attached, 0 for completion, and 2 for cancel.
	 */
	PlatformActionListener platformActionListener = new PlatformActionListener() {

		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = arg2;
			handler.sendMessage(msg);
		}

		@Override
		public void onComplete(Platform arg0, int arg1,
				HashMap<String, Object> arg2) {
			handler.sendEmptyMessage(0);
		}

		// A cancelled share sends a message that only dismisses the loading dialog.
		@Override
		public void onCancel(Platform arg0, int arg1) {
			handler.sendEmptyMessage(2);
		}
	};

	/**
	 * Listener for the Sina Weibo repost request. Both the I/O error and the Weibo error map to
	 * code 1, so the user sees the same failure toast for either.
	 */
	RequestListener sinaWeiboUpdateListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onIOException(IOException e) {
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onError(WeiboException e) {
			handler.sendEmptyMessage(1);
		}
	};
}
