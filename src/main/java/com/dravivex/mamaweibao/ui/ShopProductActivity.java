/*
 * Shows one shop product as a web page in a WebView, with a bottom bar for buying, favouriting,
 * feedback and sharing. onCreate takes the product from the intent extras, either as a serialized
 * Product or as an id, and runs ProductInfoTask. That task's listener stores the product and sets
 * the favourite button. Link navigations pass through shouldOverrideUrlLoading, which routes each
 * one by its scheme. isFav links each favourite request to its result, and the back key walks web
 * history before finishing with a "refreshList" result.
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.IntentUriExtract;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.mamaweibao.entity.ShowShare;
import com.dravivex.mamaweibao.share.ShareEditActivity;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.task.ProductCollectionTask;
import com.dravivex.mamaweibao.task.ProductInfoTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles the bar and header clicks itself; share-menu clicks go to shareItemClickListener
 * instead.
 */
public class ShopProductActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Page address, taken from the Product extra or from ProductInfoTask's result; initWeb and the
     * reload button both load it.
     */
    private String url;
    private Context context;
    private WebView web;
    private TextView header_title;
    private ImageView header_btn_frist;
    /**
     * Favourite button; its icon and text are swapped together with isFav by both task listeners.
     */
    private Button btnFav;
    /**
     * Set from product.isFav() after the info task and flipped only when a collection request
     * succeeds; doCollection reads it to pick collection_type.
     */
    private boolean isFav = false;

    private Product product;

    /**
     * Product id used for the info request and for share counting.
     */
    private int pid;

    private Share share;
    /**
     * Share texts keyed by channel ("weixin", "weixintimeline", "qq", "email"), built on the first
     * share tap and kept for later taps.
     */
    private Map<String, Share> shares;

    private View errorView;

    /**
     * Sent with the first page load and with links that TrialProductActivity.isSiteUrl accepts;
     * other links load without them.
     */
    private HashMap<String, String> headers;
    /**
     * Comes from the "source" extra, or is 101 for the push action when that extra is absent; 100
     * and 101 make the info listener load the page.
     */
    private int mSource;
    private ProgressBar mProgressBar;
    /**
     * Written by the chrome client and read by mHandler to move the progress bar.
     */
    private int mProgress;

    private PopupWindow popupWindow;
    private ArrayList<ShowShare> shareItems;

    /**
     * Request code for the feedback screen; onActivityResult reloads the page when that screen
     * returns RESULT_OK.
     */
    private static final int REQUEST_CODE = 301;

    /**
     * Set on every favourite tap once a product exists, whatever the outcome, and returned to the
     * caller as the "refreshList" extra.
     */
    private boolean favChange = false;
    /**
     * True only when the push action started this screen without a "source" extra; back then leads
     * to HomeActivity.
     */
    private boolean isPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.shop_product);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_buy).setOnClickListener(this);
        findViewById(R.id.btn_feedback).setOnClickListener(this);
        btnFav = (Button) findViewById(R.id.btn_collection);
        btnFav.setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);

        web = (WebView) findViewById(R.id.webview);
        header_title = (TextView) this.findViewById(R.id.header_title);
        header_btn_frist = (ImageView) this.findViewById(R.id.header_btn_frist);
        mProgressBar = (ProgressBar) this.findViewById(R.id.progress_bar);

        errorView = this.findViewById(R.id.error_view);
        errorViewBtn = (Button) this.findViewById(R.id.btn_reload);
        // Retry shows the WebView again and reloads url only when a network connection exists;
        // otherwise the error view stays and a toast is shown.
        errorViewBtn.setOnClickListener(new View.OnClickListener() {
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
        // The title shows the loading label until onReceivedTitle replaces it; tapping it scrolls
        // the page to the top through onClick.
        header_title.setText(R.string.doing_label);
        header_title.setOnClickListener(this);
        header_btn_frist.setOnClickListener(this);
        header_btn_frist.setVisibility(View.VISIBLE);

        // JavaScript must stay on for the goTop script in onClick. Wide viewport plus overview
        // mode fits the page to the screen width.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setUseWideViewPort(true);


        // Before Honeycomb, setDisplayZoomControls does not exist, so the zoom buttons are hidden
        // by reflection; later versions hide them with the setting and keep pinch zoom.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            setZoomControlGone(web);
        } else {
            settings.setDisplayZoomControls(false);
        }

        web.setEnabled(true);
        web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Extra request headers: the stored keys, a fixed "std" value and "night" as "1" or "0"
        // following night mode.
        headers = new HashMap<String, String>();
        headers.put("keys", Preferences.getKeys());
        headers.put("std", "a1.2");
        headers.put("night", Preferences.isNightModel() ? "1":"0");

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
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only error code -6 swaps in the error view; any other error code forces the
                // WebView back to visible.
                if(errorCode==-6){
                    errorView.setVisibility(View.VISIBLE);
                    web.setVisibility(View.GONE);
                }else{
                    errorView.setVisibility(View.GONE);
                    web.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mamaweibao://")) {
                    IntentUriExtract.extractIntentUri(context,
                            Uri.parse(url),
                            100);
                } else if(url.startsWith("tel:") ||
                        url.startsWith("sms:") || url.startsWith("mailto:")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {
                    // isSiteUrl checks the link against this page's url; only matching links carry
                    // the headers.
                    if(TrialProductActivity.isSiteUrl(url, ShopProductActivity.this.url)){
                        view.loadUrl(url,headers);
                    }else{
                        view.loadUrl(url);
                    }
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The progress value is stored and message 0 is posted, so mHandler updates the
                // bar on the thread that created it.
                mProgress = newProgress;
                mHandler.sendEmptyMessage(0);
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title equal to the fixed not-found text or to the loading label counts as a
                // failed load: the header gets the fixed app title and the error view is shown.
                // Any other title shows the WebView and becomes the header text.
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

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras nothing loads and the title keeps the loading label.
        if(extras != null){
            // A "source" extra takes precedence; the push action is checked only when that extra
            // is missing, so isPush stays false whenever "source" is given.
            if(extras.containsKey("source")){
                mSource = extras.getInt("source");
            } else if("ACTION.MMQ.PUSH.SHOP".equals(intent.getAction())) {
                mSource = 101;
                isPush = true;
            }

            // With a Product extra the page loads at once from its url, and the info task still
            // runs to fetch the favourite state. Without one, an "id" extra is needed, and without
            // that the error view is shown.
            if (extras.containsKey("product")) {
                product = (Product) extras.getSerializable("product");
                if (product != null) {
                    url = product.getUrl();
                    pid = product.getId();
                    initWeb();
                    WeibaoApplication.mImageCacheManager.get(
                            product.getImageUrl(),
                            new ImageCacheCallback() {
                                public void refresh(String url, Bitmap bitmap) {
                                }
                            });
                    doRetrieveInfo(pid);
                }
            } else {
                if (extras.containsKey("id")) {
                    pid = extras.getInt("id");
                    doRetrieveInfo(pid);
                } else {
                    setErrorView();
                }
            }
        }
    }

    /**
     * Shows the error view instead of loading when offline; otherwise loads url with the extra
     * headers.
     */
    private void initWeb() {
        if (!Connectivity.isConnected(this)) {
            setErrorView();
        } else {
            web.loadUrl(url, headers);
        }
    }

    /**
     * Created with the default constructor in a field initializer, so it runs on the thread that
     * builds the activity.
     */
    @SuppressLint("HandlerLeak")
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reloads only after the feedback screen reports RESULT_OK, so the page can show the new
        // feedback.
        if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && web != null ) {
            web.reload();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history in the outgoing bundle next to the activity state.
        web.saveState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView pause and resume follow the activity lifecycle.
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
        // Stops any page load still running once the screen is no longer visible.
        web.stopLoading();
    }
    
    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy runs.
        web.destroy();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is set on every back press, including presses that only step back in web
        // history, so it always carries the latest favChange.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("refreshList", favChange);
            setResult(Activity.RESULT_CANCELED, intent);
        }
        // Web history is used first; only when there is none does back leave the screen.
        if (web.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            web.goBack();
            return true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Screens opened from a push start HomeActivity with CLEAR_TOP and NEW_TASK, so
                // HomeActivity is what remains after finish.
                if (mSource == 101 || isPush) {
                    Intent intent = new Intent();
                    intent.setClass(context, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
            }
            // super.onKeyDown still runs after finish for every key that does not step back in web
            // history.
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
            // Same exit path as the back key, but this button never steps back through web
            // history.
            case R.id.btn_back:
                if (mSource == 101 || isPush) {
                    Intent intent = new Intent();
                    intent.setClass(context, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                Intent intent = new Intent();
                intent.putExtra("refreshList", favChange);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
                break;
            // 收藏
            case R.id.btn_collection:
                // A failure to play the sound is ignored so that favouriting goes ahead.
                try{
                    Utility.ring(context, "sendmessage.mp3");
                }catch(Exception e){}
                // product is null until the extra or the info task provides it; taps before then
                // do nothing.
                if (product == null) break;
                favChange = true;
                doCollection(product.getId(), product.getType());
                break;
            
            case R.id.btn_feedback:
                // With no SNS type stored, the account screen opens instead of feedback.
                if (Preferences.getSnsType() == null) {
                    startActivity(new Intent(context, NewAccountActivity.class));
                } else startActivityForResult(ProductFeedbackActivity.createProductFeedbackIntent(context,
                        "product_feedback_shop", product), REQUEST_CODE);
                break;
            case R.id.btn_buy:
                if (product == null) break;

                // Opens the product's shop link in the in-app browser with its browser action.
                Intent intentBuy = new Intent(context, WeibaoWebBrowser.class);
                intentBuy.setAction("ACTION.MMQ.BROWSER");
                intentBuy.setData(Uri.parse(product.getShopLink()));
                context.startActivity(intentBuy);

                break;
            
            case R.id.btn_share:
                if (product == null) break;
                // The share texts are built once, while the item list and popup are rebuilt on
                // each tap and shown at the bottom centre.
                if (shares == null) {
                    shares = ShareUtil.getShareInfo("shopitem", product);
                }
                shareItems = ShareUtil.getShowShareItem(context,
                        5);
                popupWindow = ShareUtil.doShare(context, shareItemClickListener,
                        shareItems);
                popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                
                break;
            case R.id.header_title:
                // Defines goTop, which divides the current scroll position by 1 + acceleration
                // every `time` ms until it reaches 0. With the defaults 0.1 and 16, y goes 1000,
                // then 909, then 826, and so on; once y is 1, floor(1/1.1) gives 0 and it stops.
                String js = "javascript:" +
                        "function goTop(acceleration,time){" +
                            "acceleration=acceleration||0.1;" +
                            "time=time||16;" +
                            "var x1=0;" +
                            "var y1=0;" +
                            "var x2=0;" +
                            "var y2=0;" +
                            "var x3=0;" +
                            "var y3=0;" +
                            "if(document.documentElement){" +
                                    "x1=document.documentElement.scrollLeft||0;" +
                                    "y1=document.documentElement.scrollTop||0" +
                            "}" +
                            "if(document.body){" +
                                    "x2=document.body.scrollLeft||0;" +
                                    "y2=document.body.scrollTop||0" +
                            "}" +
                            "var x3=window.scrollX||0;" +
                            "var y3=window.scrollY||0;" +
                            "var x=Math.max(x1,Math.max(x2,x3));" +
                            "var y=Math.max(y1,Math.max(y2,y3));" +
                            "var speed=1+acceleration;"+
                            "window.scrollTo(Math.floor(x/speed),Math.floor(y/speed));" +
                            "if(x>0||y>0){" +
                                    "var invokeFunction='goTop('+acceleration+', '+time+')';" +
                                    "window.setTimeout(invokeFunction,time)" +
                            "}" +
                        "}";
                // The first call defines the function and the second calls it with no arguments,
                // so the defaults apply.
                web.loadUrl(js);
                web.loadUrl("javascript:goTop();");
                break;
        }
    }

    /**
     * Sends the share count on a new thread and does not wait for it; exceptions are only printed.
     * The count uses pid, not the product object.
     */
    private void doShareCount(final int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequestHelper.getInstance(context).shareShopItem(type, pid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } ).start();
    }

    /**
     * Builds a send intent with the email share's subject and its HTML body converted by
     * Html.fromHtml.
     */
    private void shareToEmail() {
        Share share = shares.get("email");
        final Intent itEmail = new Intent(Intent.ACTION_SEND);
        itEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        itEmail.setType("message/rfc822");
        itEmail.setType("text/html");
        itEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, share.getSubject());
        itEmail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(share.getBody()));
        startActivity(itEmail);
    }

    /**
     * 分享内容项点击响应
     */
    AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {

        // position indexes shareItems from the last share tap. Types 1 and 2 open
        // ShareEditActivity without counting; types 3, 4, 5 and 10 count the share and then send
        // it. Any other type only closes the popup.
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            ShowShare item = shareItems.get(position);
            switch (item.getType()) {

                case 1:
                    Intent intentWeibo = new Intent(context, ShareEditActivity.class);
                    intentWeibo.putExtra("product", product);
                    intentWeibo.putExtra("target", "sinaweibo");
                    intentWeibo.putExtra("source", "shopitem");
                    startActivity(intentWeibo);
                    break;
                case 2:
                    Intent intentQweibo = new Intent(context, ShareEditActivity.class);
                    intentQweibo.putExtra("product", product);
                    intentQweibo.putExtra("target", "qweibo");
                    intentQweibo.putExtra("source", "shopitem");
                    startActivity(intentQweibo);
                    break;
                case 3:
                    doShareCount(3);
                    // The share field is overwritten by whichever channel was chosen last.
                    share = shares.get("weixin");
                    ShareUtil.shareToWechat(
                            share.getSubject(),
                            share.getBody(),
                            share.getShareLink(),
                            share.getImageUrl());
                    break;
                case 4:
                    doShareCount(4);
                    share = shares.get("weixintimeline");
                    ShareUtil.shareWechatMoments(
                            share.getSubject(),
                            share.getBody(),
                            share.getShareLink(),
                            share.getImageUrl());
                    break;
                case 5:
                    doShareCount(5);
                    shareToEmail();
                    break;
                case 10:
                    doShareCount(10);
                    share = shares.get("qq");
                    // The QQ call takes the link before the body, unlike the WeChat calls.
                    ShareUtil.shareToQQ(
                            share.getSubject(),
                            share.getShareLink(),
                            share.getBody(),
                            share.getImageUrl());
                    break;
            }
            // Runs after every item type, so the popup always closes after a tap.
            dismissPopupWindow();
        }
    };

    /**
     * Close share
     */
    private void dismissPopupWindow() {
        // Guards against taps made before any popup was built and against one that is already
        // closed.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    ImageCacheCallback callback = new ImageCacheCallback() {

        public void refresh(String url, Bitmap bitmap) {
        }
    };
    
    // 隐藏放大缩小
    private void setZoomControlGone(View view) {
        // Replaces WebView's private zoom controller with one whose controls are hidden. Any
        // failure is printed and the zoom buttons stay as they were.
        Field mZoomButtonsControllerField;
        try {
            mZoomButtonsControllerField = WebView.class
                    .getDeclaredField("mZoomButtonsController");
            mZoomButtonsControllerField.setAccessible(true);
            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(
                    view);
            mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
            try {
                mZoomButtonsControllerField.set(view, mZoomButtonsController);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept so that a new request can be refused while the previous one is still running.
     */
    GenericTask mProductInfoTask;
    GenericTask mProductCollectionTask;

    /**
     * Hides the WebView and shows the reload panel; callers use it when there is no network or no
     * product id.
     */
    public void setErrorView() {
        errorView.setVisibility(View.VISIBLE);
        web.setVisibility(View.GONE);
    }

    /**
     * Returns at once while an info request is running; the request type is always 1 here.
     */
    private void doRetrieveInfo(int id) {
        if (mProductInfoTask != null
                && mProductInfoTask.getStatus() == GenericTask.Status.RUNNING) {
            return;
        } else {
            TaskParams params = new TaskParams();
            params.put("id", id);
            params.put("type", 1);
            mProductInfoTask = new ProductInfoTask(context);
            mProductInfoTask.setListener(mProductInfoTaskListener);
            mProductInfoTask.execute(params);
        }
    }

    /**
     * collection_type is 0 while the product is favourited and 1 while it is not; the button is
     * only updated when the result arrives.
     */
    private void doCollection(int id, int type) {
        if (mProductCollectionTask != null
                && mProductCollectionTask.getStatus() == GenericTask.Status.RUNNING) {
            return;
        } else {
            TaskParams params = new TaskParams();
            params.put("id", id);
            params.put("type", type);
            if (isFav) {
                params.put("collection_type", 0);
            } else {
                params.put("collection_type", 1);
            }
            mProductCollectionTask = new ProductCollectionTask(context);
            mProductCollectionTask.setListener(mCollectionTaskListener);
            mProductCollectionTask.execute(params);
        }
    }
    /**
     * Reload button inside the error view, wired up in onCreate.
     */
    private Button errorViewBtn;

    private TaskListener mProductInfoTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {

            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // Every result goes to TaskResultHandler first, including failures.
            TaskResultHandler.handerMessage(context, result);

            if (TaskResult.OK == result) {
                ProductInfoTask pit = (ProductInfoTask) task;
                product = pit.getProduct();
                // For sources other than 100 and 101 the new url is stored but not loaded. The
                // page from the Product extra stays, and with only an id nothing loads.
                url = product.getUrl();
                if (mSource == 100 || mSource == 101) {
                    initWeb();
                }
                // The button icon, text and isFav are all set from the fetched favourite state.
                if (product.isFav()) {
                    btnFav.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.ic_bottom_action_faved), null, null);
                    btnFav.setText(R.string.fav_cancel);
                    isFav = true;
                } else {
                    btnFav.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.ic_bottom_action_fav), null, null);
                    btnFav.setText(R.string.fav);
                    isFav = false;
                }
            }
        }

        @Override
        public String getName() {
            return "ProductInfoTask";
        }
    };
    
    private TaskListener mCollectionTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {

            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The result message is toasted whenever the task succeeds. The state flips only when
            // pct.isOK() also holds, so a refused request leaves the button unchanged.
            TaskResultHandler.handerMessage(context, result);
            if (TaskResult.OK == result) {
                ProductCollectionTask pct = (ProductCollectionTask) task;
                boolean isOK = pct.isOK();
                if (isOK) {
                    if (isFav) {
                        btnFav.setCompoundDrawablesWithIntrinsicBounds(null,
                                getResources().getDrawable(R.drawable.ic_bottom_action_fav), null, null);
                        isFav = false;
                        btnFav.setText(R.string.fav);
                    } else {
                        btnFav.setCompoundDrawablesWithIntrinsicBounds(null,
                                getResources().getDrawable(R.drawable.ic_bottom_action_faved), null, null);
                        isFav = true;
                        btnFav.setText(R.string.fav_cancel);
                    }
                }
                showToastCenter(pct.getResultMsg());
            }
        }

        @Override
        public String getName() {
            // Name the task framework uses for this listener.
            return "ProductColectionTask";
        }
    };
}
