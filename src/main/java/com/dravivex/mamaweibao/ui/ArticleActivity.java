/*
 * Shows one article inside a WebView, with a bottom bar for commenting, liking, adding to or
 * removing from the collection, and sharing. onCreate works out the article id and page URL from
 * the intent action, then starts two loads at once: the page in the WebView, and the article
 * metadata through ArticleInfoTask, whose result refills the buttons via initData. Like,
 * collection and metadata requests run as background tasks whose listeners update the buttons and
 * the shared fields isFav, favStatusChanged and article. Every link tapped in the page is routed
 * out to other activities, so the WebView stays on the article. Back key, back buttons and a right
 * swipe all leave through the same exits, chosen by mSource and isPush.
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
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

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.IntentUriExtract;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.Author;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.mamaweibao.entity.ShowShare;
import com.dravivex.mamaweibao.share.ShareEditActivity;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.task.AddCollectionTask;
import com.dravivex.mamaweibao.task.ArticleInfoTask;
import com.dravivex.mamaweibao.task.DelCollectionTask;
import com.dravivex.mamaweibao.task.LikeTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.DeviceUtil;
import com.dravivex.util.Player;
import com.dravivex.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Also acts as its own gesture listener; only onFling does anything, closing the article on a
 * mostly horizontal right swipe.
 */
public class ArticleActivity extends BaseActivity implements View.OnClickListener,  android.view.GestureDetector.OnGestureListener{

	/**
	 * Comes from the "article" intent extra and is replaced by ArticleInfoTask's result, so it can
	 * be null until that task succeeds.
	 */
	private Article article;
	/**
	 * Taken from the article, or from the int "artid" extra (default 0) for the article and push
	 * actions.
	 */
	private long articleId;
	private String url;
	private boolean isFav = false;
	/**
	 * Read from the "source" extra with default 100; the value 101 makes every exit open
	 * SplashActivity instead of returning a result.
	 */
	private int mSource = 0;

	private Author author;
	private int commentCount;
	private int likeCount;

	private boolean isNightModel = false;
	/**
	 * Page font level 1, 2 or 3 sent as the "font" query parameter; initWebView sets it from the
	 * font-size preference.
	 */
	private int fontSize = 2;
	/**
	 * Static, so it always holds the WebView of the most recently created instance of this
	 * activity.
	 */
	public static WebView web;
	private Button btnBack, btnComment, btnLike, btnCollection, btnShare;
	private ProgressBar mProgressBar;
	/**
	 * Written by the chrome client's progress callback and read by mHandler when it handles
	 * message 0.
	 */
	private int mProgress;
	/**
	 * Set once a collection add or delete succeeds, so the exit result tells the caller to refresh
	 * its list.
	 */
	private boolean favStatusChanged;
	private ImageView header_btn_frist;
	private TextView header_title;
	private PopupWindow popupWindow;
	private ArrayList<ShowShare> shareItems;
	private Map<String, Share> shares;
	private Share emailShare;
	private DeviceUtil deviceUtil;
	private LikeTask likeTask;
	private Player player;
	private Context context;
	private View errorView;
	private Button errorViewBtn;

	/**
	 * True only for the push action; the exits then reopen HomeActivity with CLEAR_TOP and
	 * NEW_TASK instead of setting a result.
	 */
	private boolean isPush = false;
	private GestureDetector mGestureDetector;
	/**
	 * Static handles on the title and footer bars, reassigned on each onCreate.
	 */
	public static View titleView, footerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);
		if(Preferences.isNightModel()){
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
		}else{
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
		}
		context = this;
		isNightModel = Preferences.isNightModel();

		initViews();
		deviceUtil = new DeviceUtil(context);

		// Once the interest-tab guide has been seen, the FirstIntoInterest flag is cleared in the
		// default preferences.
		boolean hasShowInterestGuide = WeibaoApplication.mDefaultPref.getBoolean("HasShowInterestTab", false);
		if(hasShowInterestGuide){
			WeibaoApplication.mDefaultPref.edit().putBoolean("FirstIntoInterest", false).commit();
		}
		
		titleView = findViewById(R.id.title_bar);
		footerView = findViewById(R.id.footer_bar);
		mGestureDetector = new GestureDetector(context, this);
		// Extra request headers for the first page load only; the "keys" value comes from the
		// stored preferences.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("keys", Preferences.getKeys());
		headers.put("std", "a1.2");

		// Must follow initViews, which assigns web; initWebView also sets fontSize, which the URL
		// built below depends on.
		initWebView();

		Intent intent = getIntent();
		article = (Article) intent.getSerializableExtra("article");
		if (article != null) {
			initData();
		}

		// The video container stays visible only when the intent already carries a video article;
		// onResume hides it again if the player cannot be built.
		if(article == null || !article.isVideo()){
			findViewById(R.id.ll_main).setVisibility(View.GONE);
		}

		Uri uri = intent.getData();
		// The browser action loads the intent URI as given, while the article and push actions
		// build the URL from the "artid" extra.
		if ("ACTION.MMQ.BROWSER".equals(intent.getAction())) {
			url = uri.toString();
			// The "keys" header is kept only for an http or https URI on the same host as the
			// article URL, so it is not sent to other sites.
			if (!isArticleHost(uri)) {
				headers.remove("keys");
			}
		} else if("ACTION.MMQ.PUSH.ARTICLE".equals(intent.getAction())){
			isPush = true;
			articleId = intent.getIntExtra("artid", 0);
			url = HttpRequestHelper.getInstance(context).buildArticleUrl(articleId);
			mSource = intent.getIntExtra("source", 100);
		} else if ("ACTION.MMQ.ARTICLE".equals(intent.getAction()) || "ACTION.MMQ.INTENT.ARTICLE".equals(intent.getAction())) {
			articleId = intent.getIntExtra("artid", 0);
			url = HttpRequestHelper.getInstance(context).buildArticleUrl(articleId);
			mSource = intent.getIntExtra("source", 100);
		} 

		// Offline, nothing is requested and the error view replaces the WebView; its reload button
		// retries later.
		if(!Connectivity.isConnected(this)) {
			setErrorView();
		} else {

			header_title.setText(R.string.label_refreshing);
			doRetrieveArticleInfo();
			// The query string carries night mode and font level; for example, font level 2
			// without night mode appends "?font=2", and with night mode appends "?night=1&font=2".
			if(isNightModel){
				url += "?night=1&font=" + fontSize;
			}else{
				url += "?font=" + fontSize;
			}

			web.loadUrl(url,headers);
		}

	}

	/**
	 * Compares the URI host, ignoring case, with the host of the URL built for the current
	 * articleId, and also requires an http or https scheme.
	 */
	private boolean isArticleHost(Uri uri) {
		String host = Uri.parse(HttpRequestHelper.getInstance(context).buildArticleUrl(articleId)).getHost();
		String scheme = uri.getScheme();
		return host != null && host.equalsIgnoreCase(uri.getHost())
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The player is released on every stop and rebuilt in onResume, so it only exists while
		// the activity is in the foreground.
		if(player != null){
			player.stop();
			player = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
			if(article != null){
				// A Player is built only for video articles on SDK versions above 13; for other
				// articles the video container is hidden.
				if(article.isVideo() && Build.VERSION.SDK_INT > 13){
					player = new Player(article.getVideo(), this);
					player.setWidth(deviceUtil.getDisplayWidth());
				}else{
					findViewById(R.id.ll_main).setVisibility(View.GONE);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			player = null;
			findViewById(R.id.ll_main).setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the views and registers this activity as the click listener for the header and
	 * bottom-bar buttons; onClick tells them apart by view id.
	 */
	private void initViews(){
		web = (WebView) findViewById(R.id.webview);
		mProgressBar =  (ProgressBar) findViewById(R.id.progress_bar);
		header_title = (TextView) findViewById(R.id.header_title);
		header_btn_frist = (ImageView) findViewById(R.id.header_btn_frist);
		findViewById(R.id.header_btn_second).setVisibility(View.INVISIBLE);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnComment = (Button) findViewById(R.id.btn_comment);
		btnLike = (Button) findViewById(R.id.btn_like);
		btnCollection = (Button) findViewById(R.id.btn_collection);
		btnShare = (Button) findViewById(R.id.btn_share);

		header_btn_frist.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		btnLike.setOnClickListener(this);
		btnCollection.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		header_title.setOnClickListener(this);

		mProgressBar.setVisibility(View.VISIBLE);
		errorView = findViewById(R.id.error_view);
		errorViewBtn = (Button) findViewById(R.id.btn_reload);
		// Reload retries only when a network is present, hiding the error view and requesting both
		// the metadata and the page again; this load sends no extra headers.
		errorViewBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Connectivity.isConnected(context)) {
					errorView.setVisibility(View.GONE);
					web.setVisibility(View.VISIBLE);
					doRetrieveArticleInfo();
					web.loadUrl(url);
				} else {
					showToastCenter(getString(R.string.no_network_label));
				}
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(){
		WebSettings settings = web.getSettings();
		// Font preference "14" maps to level 1 and "16" to level 2; any other value, including
		// null, maps to level 3.
		if ("14".equals(Preferences.getFontSize())){
			fontSize = 1;
		} else if ("16".equals(Preferences.getFontSize())){
			fontSize = 2;
		} else{
			fontSize = 3;
		}
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(true);
		// Adds a marker to the default user agent, appended after the WebView's own string.
		settings.setUserAgentString(settings.getUserAgentString() + " EEBoMobileAgent_Android");

		web.setEnabled(true);
		web.requestFocus();
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		web.setWebViewClient(new WebViewClient() {
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			};

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Only error code -6 swaps in the error view; any other load error shows the
				// WebView again.
				if(errorCode == -6) {
					errorView.setVisibility(View.VISIBLE);
					web.setVisibility(View.GONE);
				}
				else {
					errorView.setVisibility(View.GONE);
					web.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			// Always returns true, so the WebView never follows a link itself. The branch order
			// matters: a URL containing "#target=blank" is opened externally even if it is http,
			// and schemes not listed here are silently ignored.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("mamaweibao://")){
					IntentUriExtract.extractIntentUri(context, Uri.parse(url), 100);
				}else if(url.contains("#target=blank")){
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url.replace("#target=blank","")));
					startActivity(intent);
				}else if(url.startsWith("http:")
						|| url.startsWith("https:")){
					Intent intent = new Intent(context, WeibaoWebBrowser.class);
					intent.setAction("ACTION.MMQ.BROWSER");
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}else if(url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:")){
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}

				return true;
			}
		});

		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgress = newProgress;
				mHandler.sendEmptyMessage(0);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// A page carrying this fixed not-found title is treated as a load failure; the
				// title shown is replaced with the app's name and the error view is shown.
				if("找不到网页".equals(title)) {
					title = "妈妈圈微报";
					errorView.setVisibility(View.VISIBLE);
					web.setVisibility(View.GONE);
				} else {
					errorView.setVisibility(View.GONE);
					web.setVisibility(View.VISIBLE);
				}
				// The page title reaches the header only for articles with a real author (id not
				// 0); otherwise initData keeps the fixed header text.
				if(author != null && author.getId() != 0){
					header_title.setText(title);
				}

				super.onReceivedTitle(view, title);
			}
		});
	}

	/**
	 * Copies the article's id, counts, author and like and collection state into the fields and
	 * buttons; it runs once for the intent's article and again whenever ArticleInfoTask succeeds.
	 */
	private void initData() {
		articleId = article.getArticleId();

		isFav = article.isFav();
		author = article.getAuthor();
		commentCount = article.getCntComments();
		likeCount = article.getCntLike();
		// A missing author and an author with id 0 both get the same fixed header text.
		if(author == null){
			header_title.setText("文章正文");
		}else if(author != null && author.getId() == 0){
			header_title.setText("文章正文");
		}

		header_btn_frist.setVisibility(View.VISIBLE);
		// A zero count shows the label string; any other count shows the number itself, for
		// example 12 comments shows "12".
		if(commentCount == 0){
			btnComment.setText(R.string.comment);
		}else{
			btnComment.setText(commentCount + "");
		}

		if(likeCount == 0){
			btnLike.setText(R.string.like);
		}else{
			btnLike.setText(likeCount + "");
		}

		// An already liked article gets a disabled like button; a not-liked result does not
		// re-enable it here.
		if(article.isLike()){
			btnLike.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_liked), null, null);
			btnLike.setEnabled(false);
		}
		if(isFav){
			btnCollection.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_faved), null, null);
			btnCollection.setText(R.string.fav_cancel);
		}else{
			btnCollection.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_fav), null, null);
			btnCollection.setText(R.string.fav);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first leaves full-screen video, then steps back in WebView history, and only then
		// exits. The full-screen branch leaves handled false, so the method returns false for it.
		if(keyCode == KeyEvent.KEYCODE_BACK && player != null && player.isFullScreenPlaying){
			player.smallScreenPlay();
		}else if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
			web.goBack();
			handled = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Same three exits as the back buttons in onClick: splash screen for source 101,
				// home screen for push, otherwise result code 1 with the "refreshList" flag.
				if (mSource == 101) {
					Intent intent = new Intent(this, SplashActivity.class);
					startActivity(intent);
					finish();
				} else if(isPush){
					Intent intent = new Intent();
					intent.setClass(context, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					if(favStatusChanged){
						intent.putExtra("refreshList", true);
					}else{
						intent.putExtra("refreshList", false);
					}
					setResult(1, intent);
				}
				finish();
			}
			// After the exit, super.onKeyDown decides what is returned for back and for every
			// other key.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;

	}

	@Override
	public void onClick(View v) {
		Intent commentIntent = null;
		switch (v.getId()) {
		// Posting a comment requires a token; without one the account screen opens instead.
		case R.id.btn_et_comment:
			if(checkToken()){
				startActivityForResult(PostCommentActivity.createArticleCommentIntent(context, articleId, "article", article), 100);
			}else{
				startActivity(new Intent(context, NewAccountActivity.class));
			}
			break;
		case R.id.btn_back:
		case R.id.header_btn_frist:

			// Both back buttons leave through the same three exits as the back key.
			if (mSource == 101) {
				Intent intent = new Intent(this, SplashActivity.class);
				startActivity(intent);
			} else if(isPush){
				Intent intent = new Intent();
				intent.setClass(context, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				if(favStatusChanged){
					intent.putExtra("refreshList", true);
				}else{
					intent.putExtra("refreshList", false);
				}
				setResult(1, intent);
			}
			finish();

			break;
		case R.id.btn_like:

			// A second tap while a like request is still running is ignored, so only one request
			// is sent at a time.
			if(likeTask != null && likeTask.getStatus() == AsyncTask.Status.RUNNING){
				return;
			}

			TaskParams params = new TaskParams();
			params.put("type", "article");
			params.put("id", String.valueOf(articleId));

			likeTask = new LikeTask(context);
			likeTask.setListener(new TaskAdapter() {

				@Override
				public String getName() {
					return null;
				}

				@Override
				public void onPostExecute(GenericTask task, TaskResult result) {
					super.onPostExecute(task, result);
					LikeTask lt = (LikeTask) task;
					// Success needs both an OK task result and a positive flag in the server's
					// message; any other outcome re-enables the button with the not-liked icon.
					if(result == TaskResult.OK && lt.getMsg().isResult()){
						showToastCenter("赞了一个");
						btnLike.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_liked), null, null);
						btnLike.setEnabled(false);
						// The shown count is the article's stored count plus one; the article
						// object itself is not changed.
						btnLike.setText((article.getCntLike() + 1) + "");
						try{
							Utility.ring(context, "sendmessage.mp3");
						}catch (Exception e){}
					}else{
						btnLike.setEnabled(true);
						btnLike.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_like), null, null);
					}
				}
			});
			likeTask.execute(params);

			break;
		case R.id.btn_comment:
			commentIntent = new Intent(context, CommentActivity.class);
			commentIntent.putExtra("commenttype", "article");
			commentIntent.putExtra("id", articleId);
			commentIntent.putExtra("article", article);
			startActivity(commentIntent);

			break;
		case R.id.btn_collection:
			// The sound plays only when voice is enabled, and a failure to play is ignored so the
			// collection request still runs.
			if(Preferences.isVoiceOpen()){
				try{
					Utility.ring(context, "sendmessage.mp3");
				}catch(Exception e){}
			}
			if(isFav){
				delCollection();
			}else{
				addCollection();
			}
			break;

		case R.id.btn_share:
			if(article != null){
				// Share templates are fetched once per activity and cached in shares; the list of
				// targets is rebuilt on every tap.
				if(shares == null){
					shares = ShareUtil.getShareInfo("article", article);
				}
				shareItems = ShareUtil.getShowShareItem(context,0);
				popupWindow = ShareUtil.doShare(context, shareItemClickListener, shareItems);
				popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the main thread. Message 0 applies mProgress to the bar and hides it at 100, and
	 * message 10 opens the email share after doShareCount's background request.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mProgressBar.setProgress(mProgress);
				if(mProgress == 100){
					mProgressBar.setVisibility(View.GONE);
				}
				break;
			case 10:
				shareToEmail();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Chooses the share target by the type of the tapped item, then closes the share popup in
	 * every case.
	 */
	AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes into shareItems, which must be the same list the popup was built
			// from in onClick.
			ShowShare ss = shareItems.get(position);

			switch (ss.getType()) {
			case 1://sina
				shareToSina();
				break;
			case 2://qweibo
				shareToQqWeibo();
				break;
			case 3://weichat
				shareToWeichat();
				break;
			case 4://weichat timeline
				shareToWeichatMoments();
				break;
			case 5://email
				// Email only records the share here; the email itself is sent later, when
				// doShareCount posts message 10.
				doShareCount(5);
				break;
			case 7://pocket
				doShareCount(7);
				Intent intent = new Intent();
				ComponentName cn = null;
				// Prefers the first of the two packages found installed and passes it the
				// article's original URL as text.
				if(Utility.validateApp(context, "com.ideashower.readitlater.pro")){
					cn = new ComponentName("com.ideashower.readitlater.pro", "com.ideashower.readitlater.activity.AddActivity");
				}else if(Utility.validateApp(context, "com.pocket.cn")){
					cn = new ComponentName("com.pocket.cn", "com.ideashower.readitlater.activity.AddActivity");
				}
				intent.setComponent(cn);
				intent.putExtra(Intent.EXTRA_TEXT, article.getOriginalUrl());
				startActivity(intent);

				break;
			case 8://copy link
				showToastCenter("复制成功！");
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  
				cm.setText(article.getShareLink());

				break;
			case 9://evernote
				doShareCount(9);
				// Uses the cached "evernot" template; its abstract placeholder is filled in before
				// the note is created.
				Share share = shares.get("evernot");
				// The replacement is written back into the cached Share, so the placeholder is
				// substituted once and later shares reuse the filled body.
				if(share.getBody().contains("{article_abstract}")){
					share.setBody(share.getBody().replace("{article_abstract}", article.getShareAbstract()));
				}

				Intent intentEvernote = new Intent();
				ComponentName cnEvernote = null;
				if(Utility.validateApp(context, "com.evernote")){
					cnEvernote = new ComponentName("com.evernote", "com.evernote.note.composer.NewNoteAloneActivity");
				}else if(Utility.validateApp(context, "com.evernote.world")){
					cnEvernote = new ComponentName("com.evernote.world", "com.evernote.note.composer.NewNoteAloneActivity");
				}
				intentEvernote.setComponent(cnEvernote);
				intentEvernote.putExtra(Intent.EXTRA_TITLE, share.getSubject());
				intentEvernote.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(share.getBody()));
				startActivity(intentEvernote);

				break;
			case 10://QQ
				shareToQq();
				break;
			case 11://QQ Zone
				shareToQZone();
				break;
			default:
				break;
			}

			dismissPopupWindow();
		}
	};

	/**
	 * Only dismisses a popup that exists and is showing, so calling it without a popup does
	 * nothing.
	 */
	private void dismissPopupWindow(){
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}

	/**
	 * Reports the share to the server on a new background thread. For email (5) it also keeps the
	 * server's template in emailShare and posts message 10, so the email intent is built on the
	 * main thread.
	 */
	private void doShareCount(final int shareTo){

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					com.dravivex.mamaweibao.entity.Message message = HttpRequestHelper.getInstance(context).shareArticle(shareTo, articleId);
					// Only the email target waits for this reply; other targets send the count and
					// ignore the answer.
					if(shareTo == 5){
						if(message.getData() != null){
							emailShare = new Share(message.getData());
						}
						mHandler.sendEmptyMessage(10);
					}
				} catch (Exception e) {
					// Any failure also posts message 10, which opens the email share even when the
					// target was not email; without server data, emailShare stays as it was.
					mHandler.sendEmptyMessage(10);
					e.printStackTrace();
				}
			}
		}).start();
	}

	//分享到新浪微博
	private void shareToSina(){
		// Hands the article to the share editor with target "sinaweibo"; the editor does the
		// posting.
		Intent intent = new Intent(context, ShareEditActivity.class);
		intent.putExtra("article", article);
		intent.putExtra("source", "article");
		intent.putExtra("target", "sinaweibo");
		startActivity(intent);
	}

	//分享到腾讯微博
	private void shareToQqWeibo(){
		Intent intent = new Intent(context, ShareEditActivity.class);
		intent.putExtra("article", article);
		intent.putExtra("target", "qweibo");
		intent.putExtra("source", "article");
		startActivity(intent);
	}

	private void shareToQq(){
		doShareCount(10);//record share qq count
		// Fills the cached QQ template's abstract placeholder, then passes subject, link, body and
		// image URL to ShareUtil.
		Share share = shares.get("qq");
		if(share.getBody().contains("{article_abstract}")){
			share.setBody(share.getBody().replace("{article_abstract}", article.getShareAbstract()));
		}
		ShareUtil.shareToQQ(share.getSubject(), share.getShareLink(), share.getBody(), share.getImageUrl());
	}

	private void shareToQZone(){
		Intent intent = new Intent(context, ShareEditActivity.class);
		intent.putExtra("article", article);
		intent.putExtra("target", "qzone");
		intent.putExtra("source", "article");
		startActivity(intent);
	}

	//to share by system native functions
	private void shareToEmail(){
		// Builds an ACTION_SEND intent; the second setType replaces the first, so the intent's
		// type ends up as "text/html".
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("message/rfc822");
		intent.setType("text/html");

		// Uses the server template from doShareCount if one arrived; otherwise it falls back to
		// the cached local "email" template with the placeholder filled in.
		if(emailShare == null){
			Share share = shares.get("email");
			intent.putExtra(Intent.EXTRA_SUBJECT, share.getSubject());
			if(share.getBody().contains("{article_abstract}")){
				share.setBody(share.getBody().replace("{article_abstract}", article.getShareAbstract()));
			}
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(share.getBody()));
		}else{
			intent.putExtra(Intent.EXTRA_SUBJECT, emailShare.getSubject());
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailShare.getBody()));
		}

		startActivity(intent);
	}

	//分享到微信
	private void shareToWeichat(){
		doShareCount(3);//record share wechat count
		Share share = shares.get("weixin");

		if(share.getBody().contains("{article_abstract}")){
			share.setBody(share.getBody().replace("{article_abstract}", article.getShareAbstract()));
		}
		ShareUtil.shareToWechat(share.getSubject(), share.getBody(), share.getShareLink(), article.getImgUrl());
	}

	//分享到微信朋友圈
	private void shareToWeichatMoments(){
		doShareCount(4);//record share wechat moments count
		Share share = shares.get("weixintimeline");

		if(share.getBody().contains("{article_abstract}")){
			share.setBody(share.getBody().replace("{article_abstract}", article.getShareAbstract()));
		}
		// The template body is passed as both the first and second argument to the moments share.
		ShareUtil.shareWechatMoments(share.getBody(), share.getBody(), share.getShareLink(), article.getImgUrl());
	}

	private AddCollectionTask mAddCollectionTask;
	/**
	 * Listener shared by every AddCollectionTask this activity starts.
	 */
	private TaskListener mAddCollectionTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "addCollectionTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			AddCollectionTask act = (AddCollectionTask) task;

			// On success, updates the button, the article and the fields, and marks
			// favStatusChanged so the exit result asks for a list refresh.
			if(act.isAdd()){
				btnCollection.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_faved), null, null);
				btnCollection.setText(R.string.fav_cancel);
				showToastCenter("成功添加到“我的收藏”");
				favStatusChanged = true;
				article.setFav(true);
				isFav = true;
			}else{
				// When the server did not confirm the add, addCollection is called again.
				addCollection();
			}
		}
	};

	private void addCollection(){
		// A new request starts only if no add task exists or the previous one is no longer
		// running.
		if(mAddCollectionTask == null || mAddCollectionTask.getStatus() != AsyncTask.Status.RUNNING){
			TaskParams params = new TaskParams();
			params.put("collection_type", "article");
			params.put("artid", articleId);
			mAddCollectionTask = new AddCollectionTask(context);
			mAddCollectionTask.setListener(mAddCollectionTaskListener);
			mAddCollectionTask.execute(params);
		}
	}

	private DelCollectionTask mDelCollectionTask;
	private TaskListener mDelCollectionTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "DelCollectionTask";
		}
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			DelCollectionTask act = (DelCollectionTask) task;

			// Mirrors the add listener: on a confirmed delete it resets the button and clears
			// isFav; otherwise it calls delCollection again.
			if(act.isDelete()){
				btnCollection.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_action_fav), null, null);
				btnCollection.setText(R.string.fav);
				article.setFav(false);
				isFav = false;
				favStatusChanged = true;
				showToastCenter("取消收藏");
			}else{
				delCollection();
			}
		}
	};

	private void delCollection(){
		// Same guard as addCollection, so overlapping delete requests are not started.
		if(mDelCollectionTask == null || mDelCollectionTask.getStatus() != AsyncTask.Status.RUNNING){
			TaskParams params = new TaskParams();
			params.put("collection_type", "article");
			params.put("artid", articleId);
			mDelCollectionTask = new DelCollectionTask(context);
			mDelCollectionTask.setListener(mDelCollectionTaskListener);
			mDelCollectionTask.execute(params);
			}
	}

	private ArticleInfoTask mArticleInfoTask;
	private TaskListener mArticleInfoTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "ArticleInfoTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// TaskResultHandler handles every result first; the article and buttons are refreshed
			// only on OK.
			TaskResultHandler.handerMessage(context, result);
			
			if(result == TaskResult.OK){
				ArticleInfoTask act = (ArticleInfoTask) task;
				// Replaces the article from the intent, so later shares and comments use the
				// server's copy.
				article = act.getArticle();
				initData();
			}
		}
	};

	private void doRetrieveArticleInfo(){
		// Skips the request while a previous metadata task is still running, which covers a fast
		// double tap on reload.
		if(mArticleInfoTask == null || mArticleInfoTask.getStatus() != AsyncTask.Status.RUNNING){
			TaskParams params = new TaskParams();
			params.put("artid", articleId);
			mArticleInfoTask = new ArticleInfoTask(context);
			mArticleInfoTask.setListener(mArticleInfoTaskListener);
			mArticleInfoTask.execute(params);

		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector before normal dispatch, so swipes are seen even
		// over the WebView; the detector's return value is ignored.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
				
		// a mostly horizontal swipe to the right closes the article
		if(e2.getX() - e1.getX() > 150f){
			
			// Start and end points of the swipe; screen y grows downward.
			final float x1 = e1.getX();
			final float y1 = e1.getY();
			final float x2 = e2.getX();
			final float y2 = e2.getY();

			// Slope of the swipe, positive when the finger moves up. For example, from (100,500)
			// to (400,440) gives (500-440)/300 = 0.2 and closes the article, while ending at
			// (400,200) gives 1.0 and is ignored.
			final double d = (y1 - y2) / (x2 - x1);
			// Accepts swipes rising at a slope of up to 0.7 or falling at a slope of less than
			// 0.4; unlike the back key, a push-opened article here takes the result branch.
			if(d > -0.4 && d <= 0.7){
				if (mSource == 101) {
					Intent intent = new Intent(this, SplashActivity.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent();
					if(favStatusChanged){
						intent.putExtra("refreshList", true);
					}else{
						intent.putExtra("refreshList", false);
					}
					setResult(1, intent);
					finish();
				}

			}
		}else if(e1.getY() - e2.getY() > 50f){
		}else if(e2.getY() - e1.getY() > 50f){
		}
		// Always returns false, so the fling is never reported as consumed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * Hides the WebView and shows the error view; onCreate calls it when there is no network.
	 */
	public void setErrorView() {
		errorView.setVisibility(View.VISIBLE);
		web.setVisibility(View.GONE);
	}

	/**
	 * Image cache callback whose refresh ignores the URL and bitmap it receives.
	 */
	ImageCacheCallback callback = new ImageCacheCallback() {

		@Override
		public void refresh(String url, Bitmap bitmap) {

		}
	};

}
