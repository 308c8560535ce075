/*
 * Shows one trial product's web page in a WebView, with bottom actions to apply, buy, give
 * feedback and share. onCreate reads the intent extras. A serialized product loads its page at
 * once and also starts ProductInfoTask by id, while an id alone only starts the task. When the
 * task succeeds, its listener replaces product and url, may load the page, and sets the apply
 * button's state. Links inside the page are routed by the WebViewClient, which sends the headers
 * map only to hosts under the page's own site domain; progress reaches the bar through mProgress
 * and mHandler.
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.IntentUriExtract;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.mamaweibao.entity.ShowShare;
import com.dravivex.mamaweibao.share.ShareEditActivity;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.task.ProductInfoTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the click listener for the bottom buttons, the back button, the header title and the
 * header icon.
 */
public class TrialProductActivity extends BaseActivity implements View.OnClickListener
{
	private Context context;
	private WebView web;
	private ImageView header_btn_frist;
	private TextView header_title;
	private ProgressBar mProgressBar;
	/**
	 * Written by the chrome client's progress callback and read by mHandler when it handles
	 * message 0.
	 */
	private int mProgress;
	/**
	 * Taken from the "source" extra, or set to 101 for the push action. Sources 100 and 101 let
	 * the info fetch load the page, and 101 also sends the user to HomeActivity on leaving.
	 */
	private int mSource;
	private View errorView;
	private Button errorViewBtn;
	private boolean isPush = false;
	/**
	 * Request code for the feedback screen; a RESULT_OK reply reloads the page. The apply screen
	 * uses 1000 instead.
	 */
	private static final int REQUEST_CODE = 300;


	private Product product;
	private PopupWindow popupWindow;
	private ArrayList<ShowShare> shareItems;

	private Button btnRequest;
	/**
	 * Share texts by channel key: weixin, weixintimeline, email and qq. Built on the first share
	 * click and kept for later clicks.
	 */
	private Map<String, Share> shares;
	private Share share;
	private int pid;
	/**
	 * Extra request headers: the user's keys, a fixed std value and the night-mode flag. initWeb
	 * always sends them, while later link loads send them only to site URLs.
	 */
	private HashMap<String, String> headers;

	/**
	 * Page address from the product. It is also the base page that isSiteUrl compares each link
	 * against, and what the reload button loads.
	 */
	private String url;

	private GenericTask mProductInfoTask;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept so the anonymous listeners and the task can reach the activity as a Context.
		context = this;
		setContentView(R.layout.trial_product);

		findViewById(R.id.btn_back).setOnClickListener(this);
		btnRequest = (Button) findViewById(R.id.btn_apply);
		btnRequest.setOnClickListener(this);
		findViewById(R.id.btn_feedback).setOnClickListener(this);
		findViewById(R.id.btn_buy).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		web = (WebView) findViewById(R.id.webview);
		header_title = (TextView) findViewById(R.id.header_title);
		header_btn_frist = (ImageView) findViewById(R.id.header_btn_frist);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		errorView = findViewById(R.id.error_view);
		errorViewBtn = (Button) findViewById(R.id.btn_reload);
		errorViewBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (Connectivity.isConnected(context))
				{
					errorView.setVisibility(View.GONE);
					web.setVisibility(View.VISIBLE);
					// This reload passes no headers, unlike initWeb.
					web.loadUrl(url);
				}
				else
				{
					showToastCenter(getString(R.string.no_network_label));
				}
			}
		});

		header_title.setText(R.string.doing_label);
		header_title.setOnClickListener(this);
		header_btn_frist.setOnClickListener(this);

		header_btn_frist.setVisibility(View.VISIBLE);

		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setUseWideViewPort(true);

		// setDisplayZoomControls exists only from Honeycomb on; older versions hide the zoom
		// buttons through reflection instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			settings.setDisplayZoomControls(false);
		}
		else
		{
			setZoomControlGone(web);
		}

		web.setEnabled(true);
		web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		headers = new HashMap<String, String>();
		headers.put("keys", Preferences.getKeys());
		headers.put("std", "a1.2");
		headers.put("night", Preferences.isNightModel() ? "1" : "0");

		web.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onLoadResource(WebView view, String url)
			{
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				// -6 is WebViewClient.ERROR_CONNECT. Only a connection failure swaps in the error
				// view, and any other error code shows the page again.
				if (errorCode == -6)
				{
					errorView.setVisibility(View.VISIBLE);
					web.setVisibility(View.GONE);
				}
				else
				{
					errorView.setVisibility(View.GONE);
					web.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
			{
				super.onReceivedHttpAuthRequest(view, handler, host, realm);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Custom app links go to IntentUriExtract with 100 instead of being loaded.
				if (url.startsWith("mamaweibao://"))
				{
					IntentUriExtract.extractIntentUri(context, Uri.parse(url), 100);
				}
				else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:"))
				{
					// Phone, SMS and mail links open an outside app through ACTION_VIEW.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);     //启动  
				}
				else
				{
					// Links on the page's own site get the headers; any other host is loaded
					// without them, so the keys value stays with the site.
					if (isSiteUrl(url, TrialProductActivity.this.url))
					{
						view.loadUrl(url, headers);
					}
					else
					{
						view.loadUrl(url);
					}
				}
				// Returning true in every branch means the WebView never follows a link by itself;
				// each navigation happens only through the calls above.
				return true;
			}
		});
		web.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				mProgress = newProgress;
				// The bar is not touched here. The value is stored and message 0 is posted, and
				// mHandler applies it.
				mHandler.sendEmptyMessage(0);
			}

			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				// A not-found title, or a title equal to the loading placeholder the header starts
				// with, counts as a failed page. The header then gets a fixed title string and the
				// error view replaces the page.
				if ("找不到网页".equals(title) || getString(R.string.doing_label).equals(title))
				{
					title = "\u5988\u5988\u5708\u5fae\u62a5";
					errorView.setVisibility(View.VISIBLE);
					web.setVisibility(View.GONE);
				}
				else
				{
					errorView.setVisibility(View.GONE);
					web.setVisibility(View.VISIBLE);
				}
				header_title.setText(title);

				super.onReceivedTitle(view, title);
			}
		});

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// When the intent has no extras, no page loads and no fetch starts.
		if (extras != null)
		{
			// An explicit source extra takes priority; the push action is checked only when it is
			// absent.
			if (extras.containsKey("source"))
			{
				mSource = extras.getInt("source");
			}
			else if("ACTION.MMQ.PUSH.TRAIL".equals(intent.getAction()))
			{
				mSource = 101;
				isPush = true;
			}

			if (extras.containsKey("product"))
			{
				product = (Product) extras.getSerializable("product");
				// With a full product the page loads right away. The fetch still runs, to refresh
				// product and set the apply button.
				if (product != null)
				{
					url = product.getUrl();
					pid = product.getId();
					initWeb();
					doRetrieveInfo(pid);
				}
			}
			else if (extras.containsKey("id"))
			{
				// With only an id nothing loads yet. The page loads after the fetch, and only for
				// source 100 or 101.
				pid = extras.getInt("id");
				doRetrieveInfo(pid);
			}
			else
			{
				setErrorView();
			}
		}
	}

	/**
	 * Returns true only when the host equals the site domain of page, from siteDomain(), or is a
	 * subdomain of it, so the "keys" header goes only to that site. ShopProductActivity uses it
	 * too. A null target, a URL with no host, or no site domain all give false.
	 */
	static boolean isSiteUrl(String target, String page)
	{
		String host = target == null ? null : Uri.parse(target).getHost();
		String base = siteDomain(page);
		if (host == null || base == null)
		{
			return false;
		}
		host = host.toLowerCase(Locale.US);
		// The "." prefix matters: with base "dravivex.com", "m.dravivex.com" matches but
		// "xeebochina.com" does not.
		return host.equals(base) || host.endsWith("." + base);
	}

	/**
	 * Takes the registrable part of the page's host, starting at the "dravivex" label. For
	 * "m.dravivex.com" it returns "dravivex.com". It returns null when page is null, has no host,
	 * or has no such label.
	 */
	private static String siteDomain(String page)
	{
		String host = page == null ? null : Uri.parse(page).getHost();
		if (host == null)
		{
			return null;
		}
		// Lower-casing here matches isSiteUrl, so hosts compare without regard to case.
		String[] labels = host.toLowerCase(Locale.US).split("\\.");
		// The bound skips the last label, so a bare top-level label named "dravivex" never counts
		// as a site domain.
		for (int i = 0; i < labels.length - 1; i++)
		{
			if ("dravivex".equals(labels[i]))
			{
				return TextUtils.join(".", Arrays.copyOfRange(labels, i, labels.length));
			}
		}
		return null;
	}

	private void initWeb()
	{
		if (Connectivity.isConnected(this))
		{
			// Loads with the headers whether or not url is on the site domain. With no network the
			// error view is shown and nothing loads.
			web.loadUrl(url, headers);
		}
		else
		{
			setErrorView();
		}
	}

    @Override  
    protected void onSaveInstanceState(Bundle outState) {  
       super.onSaveInstanceState(outState);  
       // Stores the WebView's back and forward history in the same bundle the activity saves.
       web.saveState(outState); // 保存WebView状态
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
		web.onResume();
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
		web.onPause();
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
        web.stopLoading();
    }
	
	@Override
	protected void onDestroy()
	{
		// The WebView is destroyed before super.onDestroy, so nothing may use web after this
		// point.
		web.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isConsume = false;
		// Back first walks the WebView history; only when there is none does it leave the screen.
		if (web.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK)
		{
			web.goBack();
			isConsume = true;
		}
		else
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// For push or source 101 entries, HomeActivity is started with CLEAR_TOP and
				// NEW_TASK before finishing, so leaving opens home.
				if (mSource == 101 || isPush)
				{
					Intent intent = new Intent();
					intent.setClass(context, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				finish();
			}
			isConsume = super.onKeyDown(keyCode, event);
		}
		return isConsume;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 1000 is the ApplyActivity reply. A true hasApply extra switches the apply button to the
		// same disabled applied look used for a product already requested.
		if (requestCode == 1000)
		{
			if (data != null)
			{
				boolean hasApply = data.getBooleanExtra("hasApply", false);
				if (hasApply)
				{
					btnRequest.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_applyed), null, null);
					btnRequest.setText("已申请");
					btnRequest.setEnabled(false);
				}
			}
		}
		else if (requestCode == REQUEST_CODE)
		{
			// REQUEST_CODE is the feedback screen; a successful reply reloads the current page.
			if (resultCode == RESULT_OK && web != null)
			{
				web.reload();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back:
				// Same home redirect as the back key in onKeyDown.
				if (mSource == 101 || isPush)
				{
					Intent intent = new Intent();
					intent.setClass(context, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				finish();
				break;
			case R.id.btn_share:
				if (product == null)
				{
					break;
				}
				// Share texts are fetched once from ShareUtil for this product. The list of
				// channel items is rebuilt on every click and is what the item listener indexes by
				// position.
				if (shares == null)
				{
					shares = ShareUtil.getShareInfo("trialproduct", product);
				}
				shareItems = ShareUtil.getShowShareItem(context, 6);
				popupWindow = ShareUtil.doShare(context, shareItemClickListener, shareItems);
				popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			case R.id.header_title:
				// smoothly scroll the page back to the top
				String js = "javascript:function goTop(acceleration,time){acceleration=acceleration||0.1;time=time||16;var x1=0;var y1=0;var x2=0;var y2=0;var x3=0;var y3=0;if(document.documentElement){x1=document.documentElement.scrollLeft||0;y1=document.documentElement.scrollTop||0}if(document.body){x2=document.body.scrollLeft||0;y2=document.body.scrollTop||0}var x3=window.scrollX||0;var y3=window.scrollY||0;var x=Math.max(x1,Math.max(x2,x3));var y=Math.max(y1,Math.max(y2,y3));var speed=1+acceleration;window.scrollTo(Math.floor(x/speed),Math.floor(y/speed));if(x>0||y>0){var invokeFunction='goTop('+acceleration+', '+time+')';window.setTimeout(invokeFunction,time)}}";
				// The first load only defines goTop and the second calls it, so the order matters.
				// Each step divides the largest scroll offset by 1 plus acceleration (1.1 by
				// default), floors it, and repeats every 16 ms: y 1100 becomes 1000, then 909, and
				// so on. The floor turns 1 into 0, which ends the loop.
				web.loadUrl(js);
				web.loadUrl("javascript:goTop();");
				break;
			case R.id.btn_buy:
				Intent browserIntent = new Intent(context, WeibaoWebBrowser.class);
				browserIntent.setAction("ACTION.MMQ.BROWSER");
				// This needs product to be set. Before the info fetch finishes on an
				// id-only entry, product is still null and the click does nothing.
				if (product == null)
				{
					break;
				}
				browserIntent.setData(Uri.parse(product.getShopLink()));
				context.startActivity(browserIntent);
				break;
			case R.id.btn_feedback:
				// Without an SNS login type, feedback and apply both send the user to
				// NewAccountActivity first.
				if(Preferences.getSnsType()==null)
				{
					startActivity(new Intent(context,NewAccountActivity.class));
				}
				else
				{
					Intent intent = ProductFeedbackActivity.createProductFeedbackIntent(context, "product_feedback_trial", product);
					startActivityForResult(intent, REQUEST_CODE);
				}

				break;
			case R.id.btn_apply:
				if (Preferences.getSnsType() == null)
				{
					startActivity(new Intent(context, NewAccountActivity.class));
				}
				else
				{
					if (product == null)
					{
						break;
					}
					// A product with a submit URL is applied for in the in-app browser, which
					// gives no result back. Otherwise ApplyActivity is started for result 1000.
					if (!TextUtils.isEmpty(product.getSubmitUrl()))
					{
						Intent intent = new Intent(context, WeibaoWebBrowser.class);
						intent.setAction("ACTION.MMQ.BROWSER");
						intent.setData(Uri.parse(product.getSubmitUrl()));
						context.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(context, ApplyActivity.class);
						intent.putExtra("product", product);
						startActivityForResult(intent, 1000);
					}
				}
				break;
		}
	}

	AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// position indexes shareItems, the list built by the last share click, so the popup
			// and the list must come from the same click.
			ShowShare ss = shareItems.get(position);
			switch (ss.getType())
			{
				// Types 1 and 2 open ShareEditActivity for their weibo target and are not counted
				// here. Types 3, 4, 5 and 10 are counted through doShareCount and read their text
				// from shares.
				case 1:
				{
					Intent shareIntent = new Intent(context, ShareEditActivity.class);
					shareIntent.putExtra("product", product);
					shareIntent.putExtra("target", "sinaweibo");
					shareIntent.putExtra("source", "trialproduct");
					startActivity(shareIntent);
					break;
				}
				case 3:
				{
					doShareCount(ss.getType());
					share = shares.get("weixin");
					ShareUtil.shareToWechat(share.getSubject(), share.getBody(), share.getShareLink(), product.getImageUrl());
					break;
				}
				case 4:
				{
					doShareCount(ss.getType());
					share = shares.get("weixintimeline");
					ShareUtil.shareWechatMoments(share.getSubject(), share.getBody(), share.getShareLink(), product.getImageUrl());
					break;
				}
				case 2:
				{
					Intent shareIntent = new Intent(context, ShareEditActivity.class);
					shareIntent.putExtra("product", product);
					shareIntent.putExtra("target", "qweibo");
					shareIntent.putExtra("source", "trialproduct");
					startActivity(shareIntent);
					break;
				}
				case 5:
				{
					doShareCount(ss.getType());
					shareToEmail();
					break;
				}
				case 10:
				{
					doShareCount(ss.getType());
					share = shares.get("qq");
					ShareUtil.shareToQQ(share.getSubject(), share.getShareLink(), share.getBody(), share.getImageUrl());
					break;
				}
				default:
					break;
			}
			// The popup closes after every item, unknown types included.
			dismissPopupWindow();
		}
	};

	/**
	 * Reports a share to the server for this pid on a new thread, so the UI does not wait.
	 * Failures are only printed and do not stop the share itself.
	 */
	private void doShareCount(final int type)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HttpRequestHelper.getInstance(context).shareTrialProduct(type, pid);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void shareToEmail()
	{
		// Expects shares to hold an email entry. The body is HTML and is converted with
		// Html.fromHtml; the second setType replaces the first, so the intent goes out as
		// text/html.
		Share share = shares.get("email");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("message/rfc822");
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, share.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(share.getBody()));
		startActivity(intent);
	}

	ImageCacheCallback callback = new ImageCacheCallback()
	{
		public void refresh(String url, Bitmap bitmap)
		{

		}
	};

	/**
	 * dismiss popup window.
	 */
	private void dismissPopupWindow()
	{
		if (popupWindow != null && popupWindow.isShowing())
		{
			popupWindow.dismiss();
		}
	}

	/**
	 * Created while the activity is constructed, so it runs on the main thread, where the progress
	 * bar may be changed.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					mProgressBar.setProgress(mProgress);
					break;
			}
		}
	};

	/**
	 * Used below Honeycomb only. It replaces the WebView's private zoom controller with one whose
	 * zoom controls are hidden; any failure, such as the field not existing, is printed and the
	 * default controls stay.
	 */
	private void setZoomControlGone(View view)
	{
		Field field;
		try
		{
			field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try
			{
				field.set(view, mZoomButtonsController);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

    public void setErrorView()
    {
        // Hides the page and shows the error view with its reload button; used when extras name no
        // product or id and when there is no network.
        errorView.setVisibility(View.VISIBLE);
        web.setVisibility(View.GONE);
    }

	private void doRetrieveInfo(int id)
	{
		// A new task starts only when none exists or the last one is no longer running, so a call
		// made during a fetch is dropped rather than queued.
		if (mProductInfoTask == null || mProductInfoTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			TaskParams params = new TaskParams();
			params.put("id", id);
			params.put("type", 0);
			mProductInfoTask = new ProductInfoTask(context);
			mProductInfoTask.setListener(mProductInfoTaskListener);
			mProductInfoTask.execute(params);
		}
	}

	private TaskListener mProductInfoTaskListener = new TaskAdapter()
	{
		@Override
		public void onPreExecute(GenericTask task)
		{
			super.onPreExecute(task);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result)
		{
			// Every result goes to TaskResultHandler first; only OK goes on to update the screen.
			TaskResultHandler.handerMessage(context, result);
			if (TaskResult.OK == result)
			{
				ProductInfoTask pit = (ProductInfoTask) task;
				// The fetched product replaces any product from the intent, and url follows it, so
				// later site checks and reloads use the fetched address.
				product = pit.getProduct();
				url = product.getUrl();
				// Only sources 100 and 101 load the page here.
				if(mSource == 100 || mSource == 101)
				{
					initWeb();
				}
				// Status 0 leaves the button usable unless the user has already applied. Status 3
				// and every other status disable it, with the text chosen by status and isRequest.
				if(product.getStatus() == 0)
				{
					if (product.isRequest())
					{
						btnRequest.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_applyed), null, null);
						btnRequest.setText("已申请");
						btnRequest.setEnabled(false);
					}
					else
					{
						btnRequest.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_apply), null, null);
						btnRequest.setText("申请");
					}
				}
				else if(product.getStatus() == 3)
				{
					btnRequest.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_applyed), null, null);
					btnRequest.setText("未开始");
					btnRequest.setEnabled(false);
				}
				else
				{
					if(product.isRequest())
					{
						btnRequest.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_applyed), null, null);
						btnRequest.setText("已申请");
					}
					else
					{
						btnRequest.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_applyed), null, null);
						btnRequest.setText("已结束");
					}
					btnRequest.setEnabled(false);
				}
			}
		}

		// Name this listener reports for the product info task.
		public String getName()
		{
			return "ProductInfoTask";
		}

	};

}
