/*
 * An in-app browser screen that picks a start address from the launching intent, shows it in a
 * WebView, and offers back, forward, refresh, scroll-to-top and a share menu. onCreate wires the
 * views, reads the intent's news item, data URI, action and "entry" extra, and decides whether the
 * first load carries the extra request headers. The WebViewClient then routes every later link by
 * scheme or marker and applies a similar header rule, using the isExpo flag set during that first
 * decision. An error view and the WebView swap visibility on no network, on connect errors, or on
 * an error-like page title. Page progress travels through mProgress and mHandler to the progress
 * bar.
 */
package com.dravivex.mamaweibao.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.IntentUriExtract;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.mamaweibao.entity.ShowShare;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.share.ShareWeibaoEditActivity;
import com.dravivex.util.Connectivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fields url, headers, isExpo and isPush are set in onCreate and read later by the link handler,
 * key handling and click handling, so they carry the launch decision for the life of the screen.
 */
public class WeibaoWebBrowser extends BaseActivity implements OnClickListener {
	private WebView web;
	private TextView header_title;
	private ImageView header_btn_frist;
	private Button header_btn_second;
	private ProgressBar mProgressBar;
	private ImageView btn_go_back;
	private ImageView btn_go_next;
	private ImageView btn_refresh;
	private String url;
	private Context context;
	private View errorView;
	private Button errorViewBtn;
	private News news;
	private long weiboId;
	private boolean isNightModel = false;
	private boolean isExpo = false;
	private boolean isPush = false;

	/**
	 * Filled on the first share-button click from the news item and reused afterwards; the share
	 * listener looks entries up by fixed keys such as "qzone" or "weixin".
	 */
	private Map<String, Share> shares;
	private Map<String, String> headers;
	private Share share;
	private PopupWindow popupWindow;
	private ArrayList<ShowShare> shareItems;

	/**
	 * Maps a tapped row back to its ShowShare through the current shareItems list, reports the
	 * share type in the background, runs the matching target, then closes the popup.
	 */
	AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			ShowShare ss = shareItems.get(position);
			// The count is sent before the switch, so it is reported for every tapped type,
			// including types the switch ignores.
			doShareCount(ss.getType());

			switch (ss.getType()) {
			case 8: // copy link
				showToastCenter("复制成功");
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(url);
				break;
			case 11: // qzone
				Intent qzoneIntent = new Intent(context, ShareWeibaoEditActivity.class);
				share = shares.get("qzone");
				qzoneIntent.putExtra("share", share);
				startActivity(qzoneIntent);
				break;
			case 1: // sina weibo
				Intent sinaIntent = new Intent(context, ShareWeibaoEditActivity.class);
				share = shares.get("sinaweibo");
				sinaIntent.putExtra("share", share);
				startActivity(sinaIntent);
				break;
			case 10: // qq
				share = shares.get("qq");
				ShareUtil.shareToQQ(share.getSubject(), share.getShareLink(), share.getBody(), share.getImageUrl());
				break;
			case 2: // tencent weibo
				Intent tenIntent = new Intent(context, ShareWeibaoEditActivity.class);
				share = shares.get("qweibo");
				tenIntent.putExtra("share", share);
				startActivity(tenIntent);
				break;
			case 3: // wechat session
				share = shares.get("weixin");
				ShareUtil.shareToWechat(share.getSubject(), news.getReaderLater().getDesc(), share.getShareLink(),
						share.getImageUrl());
				break;
			case 4: // wechat moments
				share = shares.get("weixintimeline");
				ShareUtil.shareWechatMoments(share.getSubject(), news.getReaderLater().getDesc(), share.getShareLink(),
						share.getImageUrl());
				break;
			case 5: // email
				shareToEmail();
				break;
			default:
				break;
			}
			// Runs after every branch, including the default one, so any tap closes the menu.
			dismissPopupWindow();
		}
	};

	ImageCacheCallback callback = new ImageCacheCallback() {
		@Override
		public void refresh(String url, Bitmap bitmap) {

		}
	};

	/**
	 * Written by onProgressChanged and read by mHandler; only the latest value is applied when a
	 * message is handled.
	 */
	private int mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = WeibaoWebBrowser.this;
		setContentView(R.layout.dravivex_browser);

		isNightModel = Preferences.isNightModel();
		if (isNightModel) {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
		} else {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
		}

		web = (WebView) findViewById(R.id.webview);
		header_title = (TextView) findViewById(R.id.header_title);
		header_btn_frist = (ImageView) findViewById(R.id.header_btn_frist);
		header_btn_second = (Button) findViewById(R.id.header_btn_second);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		btn_go_back = (ImageView) findViewById(R.id.btn_go_back);
		btn_go_next = (ImageView) findViewById(R.id.btn_go_next);
		btn_refresh = (ImageView) findViewById(R.id.btn_refresh);
		errorView = findViewById(R.id.error_view);
		errorViewBtn = (Button) findViewById(R.id.btn_reload);
		errorViewBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Connectivity.isConnected(context)) {
					errorView.setVisibility(View.GONE);
					web.setVisibility(View.VISIBLE);
					web.loadUrl(url);
				} else {
					showToastCenter(getString(R.string.no_network_label));
				}
			}
		});

		if (!isNightModel) {
			web.setBackgroundResource(R.drawable.bg);
		}
		header_title.setText(R.string.doing_label);
		header_title.setOnClickListener(this);
		header_btn_second.setOnClickListener(this);
		header_btn_frist.setOnClickListener(this);
		header_btn_frist.setVisibility(View.VISIBLE);
		header_btn_second.setVisibility(View.GONE);

		btn_go_back.setOnClickListener(this);
		btn_go_next.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);

		WebSettings settings = web.getSettings();

		Intent intent = getIntent();
		news = (News) intent.getSerializableExtra("news");
		if (news != null) {
			weiboId = news.getId();
		}

		Uri uri = intent.getData();
		if (uri != null) {
			url = uri.getQueryParameter("url");
		}

		if (weiboId != 0) {
			header_btn_second.setVisibility(View.GONE);
		}

		if ("ACTION.MMQ.BROWSER".equals(intent.getAction())) {
			url = uri.toString();
		} else if ("ACTION.MMQ.ABOUT".equals(intent.getAction())) {
			header_btn_second.setVisibility(View.GONE);
			url = uri.toString();
		} else if ("ACTION.MMQ.PUSH.BROWSER".equals(intent.getAction())) {
			url = uri.toString();
			// Marks a launch from a push notification, so leaving this screen later reopens
			// HomeActivity instead of just finishing.
			isPush = true;
		}

		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		settings.setUseWideViewPort(true);
		// set zoom button invisible
		if (Build.VERSION.SDK_INT >= 11) {
			settings.setDisplayZoomControls(false);
		} else {
			setZoomControlGone(web);
		}
		web.setEnabled(true);
		web.setScrollBarStyle(0);
		// Extra headers sent only to selected hosts: the stored keys, a fixed "std" value, and "1"
		// or "0" for night mode.
		headers = new HashMap<String, String>();
		headers.put("keys", Preferences.getKeys());
		headers.put("std", "a1.2");
		headers.put("night", Preferences.isNightModel() ? "1" : "0");

		// With no connection nothing is loaded and the error view is shown; its reload button
		// checks the connection again and loads url.
		if (!Connectivity.isConnected(this)) { // If has no network,show Error
												// Page.
			setErrorView();
		} else {
			// Headers go with the first load when a news item was passed, when "entry" is "expo",
			// or when the host's second-level label is "chinacbme"; any other address loads
			// plainly.
			if (news != null) {
				isExpo = false;
				web.loadUrl(url, headers);
			} else {
				if ("expo".equals(intent.getStringExtra("entry"))) {
					isExpo = true;
					web.loadUrl(url, headers);
				} else if (url != null && "chinacbme".equals(domainLabel(url))) {
					isExpo = false;
					web.loadUrl(url, headers);
				} else {
					isExpo = false;
					web.loadUrl(url);
				}
			}
		}

		// Attached after the first loadUrl call in this method; from then on, links the page
		// follows pass through shouldOverrideUrlLoading.
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// -6 is WebViewClient.ERROR_CONNECT; only that code swaps in the error view, and
				// any other error shows the WebView again.
				if (errorCode == -6) {
					errorView.setVisibility(View.VISIBLE);
					web.setVisibility(View.GONE);
				} else {
					errorView.setVisibility(View.GONE);
					web.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Check the links and other URLs:
				if (url.startsWith("mamaweibao://")) {
					// App-scheme links are handed to the intent extractor and are not loaded in
					// this WebView.
					IntentUriExtract.extractIntentUri(context, Uri.parse(url), 100);
				} else if (url.contains("#target=blank")) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.setData(Uri.parse(url.replace("#target=blank", "")));
					startActivity(intent);
				} else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else {
					// Expo pages and the app's own pages get the extra headers
					if (isExpo) {
						view.loadUrl(url, headers);
					} else {
						if ("dravivex".equals(domainLabel(url))) {
							view.loadUrl(url, headers);
						} else {
							view.loadUrl(url);
						}
					}
				}
				// Always true, so the WebView never loads a link by itself; the last branch loads
				// it explicitly, with or without headers.
				return true;
			}
		});

		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgress = newProgress;
				// Message 0 makes mHandler copy mProgress into the progress bar.
				mHandler.sendEmptyMessage(0);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// A fixed not-found title, or the loading label set in onCreate, is shown as the
				// app name and the error view replaces the page; any other title restores the
				// WebView.
				if ("找不到网页".equals(title) || getString(R.string.doing_label).equals(title)) {
					title = "妈妈圈微报";
					errorView.setVisibility(View.VISIBLE);
					web.setVisibility(View.GONE);
				} else {
					errorView.setVisibility(View.GONE);
					web.setVisibility(View.VISIBLE);
				}
				header_title.setText(title);
				super.onReceivedTitle(view, title);
			}
		});
		web.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are not handled in the WebView; the file URL is passed to whatever
				// activity handles ACTION_VIEW for it.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView's state into the same bundle after the activity's own state.
		web.saveState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		web.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		web.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		web.stopLoading();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown runs.
		web.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only with no history left does it reach the push
		// check and then the default handling.
		if (web.canGoBack() && (keyCode == KeyEvent.KEYCODE_BACK)) {
			web.goBack();
			return true;
		} else {
			// For a push launch, HomeActivity is started with CLEAR_TOP and NEW_TASK before
			// finishing; the call still falls through to super.onKeyDown afterwards.
			if (isPush && keyCode == KeyEvent.KEYCODE_BACK) {
				Intent intent = new Intent();
				intent.setClass(context, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_second:
			if (shares == null) {
				// Built once, from the news item's read-later data, under the "url" key.
				shares = ShareUtil.getShareInfo("url", news.getReaderLater());
			}
			// Rebuilt on every click, so the listener's positions always match the list shown in
			// this popup.
			shareItems = ShareUtil.getShowShareItem(context, 2);
			popupWindow = ShareUtil.doShare(context, shareItemClickListener, shareItems);
			popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.header_btn_frist:
			if (isPush) {
				Intent intent = new Intent();
				intent.setClass(context, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.header_title:
			// scroll the page smoothly back to the top
			String js = "javascript:function goTop(acceleration,time){acceleration=acceleration||0.1;time=time||16;var x1=0;var y1=0;var x2=0;var y2=0;var x3=0;var y3=0;if(document.documentElement){x1=document.documentElement.scrollLeft||0;y1=document.documentElement.scrollTop||0}if(document.body){x2=document.body.scrollLeft||0;y2=document.body.scrollTop||0}var x3=window.scrollX||0;var y3=window.scrollY||0;var x=Math.max(x1,Math.max(x2,x3));var y=Math.max(y1,Math.max(y2,y3));var speed=1+acceleration;window.scrollTo(Math.floor(x/speed),Math.floor(y/speed));if(x>0||y>0){var invokeFunction='goTop('+acceleration+', '+time+')';window.setTimeout(invokeFunction,time)}}";
			// The first load only defines goTop in the page; the second calls it, so the order is
			// needed.
			web.loadUrl(js);
			web.loadUrl("javascript:goTop();");
			break;
		case R.id.btn_go_back:
			if (web.canGoBack()) {
				web.goBack();
			}
			break;
		case R.id.btn_go_next:
			if (web.canGoForward()) {
				web.goForward();
			}
			break;
		case R.id.btn_reload:
		case R.id.btn_refresh:
			web.reload();
			break;
		}
	}

	private void doShareCount(final int type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs off the UI thread; any failure, including one from reading news, is
					// printed and otherwise ignored, so sharing continues.
					HttpRequestHelper.getInstance(context).shareReadLater(type, news.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void shareToEmail() {
		Share share = shares.get("email");
		Intent intent = new Intent("android.intent.action.SEND");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("message/rfc822");
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, share.getSubject());
		// The share body is HTML and is converted to styled text before being placed in the text
		// extra.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(share.getBody()));
		startActivity(intent);
	}

	private void dismissPopupWindow() {
		// Checks both null and showing, so it can run whether or not the popup was ever created.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mProgressBar.setProgress(mProgress);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * disable the SDK zoom control.
	 */
	private void setZoomControlGone(View webView) {
		Field mZoomButtonsController;
		try {
			// Reads WebView's private zoom-controller field by reflection and swaps in a
			// controller whose zoom controls are hidden.
			mZoomButtonsController = WebView.class.getDeclaredField("mZoomButtonsController");
			mZoomButtonsController.setAccessible(true);
			ZoomButtonsController mZoomButtonsControllerIntance = new ZoomButtonsController(webView);
			mZoomButtonsControllerIntance.getZoomControls().setVisibility(View.GONE);
			try {
				mZoomButtonsController.set(webView, mZoomButtonsControllerIntance);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// A missing field or any other failure is printed and ignored, leaving the default
			// zoom controls in place.
			e.printStackTrace();
		}
	}

	public void setErrorView() {
		// Hides the page and shows the error view; the reload button reverses this when a
		// connection is present.
		errorView.setVisibility(View.VISIBLE);
		web.setVisibility(View.GONE);
	}

	/**
	 * The host's second-level label, "dravivex" for m.dravivex.com, so a name found elsewhere in
	 * the URL never decides where the headers go. Null for a URL without such a host.
	 */
	private static String domainLabel(String url) {
		String host = Uri.parse(url).getHost();
		String[] labels = host == null ? new String[0] : host.toLowerCase(Locale.US).split("\\.");
		return labels.length >= 2 ? labels[labels.length - 2] : null;
	}
}
