/*
 * Drives the four sub-tabs of the home screen's daily-benefits page: types 31 and 32 are paged
 * product lists, 33 is a location-based web page and 34 is a vendor category list. A
 * property-change event of type 30–34 carries the container view; viewChange swaps in the tab's
 * lazily built content view, updateViews restyles the shared header and starts loads, and
 * refreshNewMessage clears that tab's new-content badge. Product and ad loads run as background
 * tasks whose listeners fill adapters and carousels and write results to per-type cache files.
 * Those files are read back on first display or when a load fails. The listener's fields
 * (currentType, isRefresh, the paging counters, lon/lat) are shared state between the UI callbacks
 * and the task listeners.
 */
package com.dravivex.mamaweibao.ui.listener;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.ShopProductAdapter;
import com.dravivex.mamaweibao.adapter.TrialProductAdapter;
import com.dravivex.mamaweibao.adapter.VendorCategoryAdapter;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.entity.ProductWapper;
import com.dravivex.mamaweibao.entity.VendorCategory;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.task.ProductTask;
import com.dravivex.mamaweibao.task.VendorCategoryTask;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.TrialProductActivity;
import com.dravivex.mamaweibao.ui.VendorListActivity;
import com.dravivex.mamaweibao.ui.ViewChangeEvent;
import com.dravivex.mamaweibao.ui.WeibaoWebBrowser;
import com.dravivex.mamaweibao.wf.MultiColumnPullToRefreshListView;
import com.dravivex.mamaweibao.wf.PLA_AbsListView;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.GeoUtil;
import com.dravivex.util.Utility;
import com.dravivex.widget.PullToRefreshListViewForAD;
import com.dravivex.widget.ad.CarouselAd;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TabDailyBenefitsChangeListener implements PropertyChangeListener {

    /**
     * Preference keys for the per-tab new-content flags; each key is the tab's type number as a
     * string, so refreshNewMessage(31) clears key "31".
     */
    private final String checkTab1 = "31";
    private final String checkTab2 = "32";
    private final String checkTab3 = "33";
    private final String checkTab4 = "34";
    /**
     * The constructor casts whatever Context it receives to HomeActivity, so this listener only
     * works when created with that activity; the header views and tab buttons are looked up
     * through it.
     */
    private HomeActivity context;

    /**
     * 当前的图文内容类型
     */
    private int currentType;
    /**
     * Last container received from a view-change event; the tab buttons reuse it because their
     * click events carry no container.
     */
    private ViewGroup currentContainer;

    /**
     * Starts at 1 so that doRetrieveProduct accepts the first page-1 request before any server
     * total is known; later overwritten by each result's total page count.
     */
    private int totalpageOfNewProduct = 1;// 总页数，默认值是1，当加载到第一面时才赋于真正的值
    /**
     * Set from the result of each successful load, not incremented ahead of the request, so a
     * failed load-more leaves it unchanged.
     */
    private int pageOfNewProduct;// 加载的当前页数
    /**
     * Search id and since-time returned by the server are echoed back on the next page request so
     * later pages continue the same result set; a refresh sends 0 and an empty string instead.
     */
    private int searchidOfNewProduct;
    private String sinceTimeOfNewProduct = "";

    private int totalpageOfShopProduct = 1;// 总页数，默认值是1，当加载到第一面时才赋于真正的值
    private int pageOfShopProduct;// 加载的当前页数
    private int searchidOfShopProduct;
    private String sinceTimeOfShopProduct = "";
    /**
     * Makes the new-product list visible the first time a refresh fails, so the cached or empty
     * list is shown instead of staying hidden.
     */
    private boolean hasInitArticleView = false;
    /**
     * Shared by both product tabs: true means the next result replaces the list and rewrites the
     * cache, false means it is appended. Set before a request and read when its listener runs.
     */
    private boolean isRefresh = true;

    /**
     * Coordinates kept as strings; they stay empty until a GPS fix arrives and are then used in
     * the nearby page URL and the vendor list URL.
     */
    private String lon = "";
    private String lat = "";

    /**
     * One loading dialog shared by all tabs; created lazily and closed by dismissDialog from the
     * product listeners and the web page finish callback.
     */
    private Dialog loadingDialog;
    /**
     * Single task slot shared by both product tabs, so only one product request can run at a time;
     * a request made while it is running is dropped.
     */
    private GenericTask mProductTask;
    private GenericTask mAdTask;

    /**
     * Each tab's content view is inflated once and kept, so switching tabs reuses lists, adapters
     * and carousels instead of rebuilding them.
     */
    private View vNewProduct;
    private View vShopProduct;
    private View viewNearby;
    private View viewBabyStore;

    private TrialProductAdapter mNewProductAdapter;
    private ShopProductAdapter mShopProductAdapter;

    /**
     * Footer views are created once and shown while a next page loads; they are removed when the
     * list has one page or fewer.
     */
    private PullToRefreshListViewForAD mNewProductListView;
    private View mFooterView;

    private MultiColumnPullToRefreshListView mShopProductListView;
    private View footer;
    private ListView mBabyStoreListView;

    /**
     * Tab header views are re-fetched from the activity on every updateViews call, so these fields
     * are null until the first view change.
     */
    private RelativeLayout tabNewProduct, tabLimitBuy, tabNearbyDeals, tabBabyStore;
    private ImageView mTab1NewMsg, mTab2NewMsg, mTab3NewMsg, mTab4NewMsg;

    /**
     * One carousel per tab that has ads; each is created with its content view, so code that uses
     * one before its tab is first shown finds it null.
     */
    private CarouselAd carouselAdOfNewProduct;// 广告条
    private CarouselAd carouselAdOfShopProduct;// 广告条
    private CarouselAd carouselAdOfBabyStore;// 广告条
    private WebView mNearbyWebview;
    /**
     * Extra request headers for the nearby web page; built once when that view is first inflated
     * and sent only to URLs on the promotion host.
     */
    private HashMap<String, String> headers;
    private LayoutInflater mInflater;
    /**
     * Filled by the vendor category task listener; created in getVendorContentView, which tab 34
     * always calls before the task is started.
     */
    VendorCategoryAdapter mCategoryAdapter;

    /**
     * Starts on tab 31 and, when the activity flags it, requests a GPS fix once and clears the
     * flag so later instances do not ask again.
     */
    public TabDailyBenefitsChangeListener(Context context) {
        this.context = (HomeActivity) context;
        currentType = 31;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.context.isRequestGps()) {
            this.context.setRequestGps(false);
            doRequestGPS();
        }

    }

    /**
     * Asks GeoUtil for a location and, when one arrives, stores it in lon/lat and persists it
     * through Preferences. A null location leaves the previous values, which are empty strings
     * until the first fix.
     */
    private void doRequestGPS() {
        GeoUtil.LocationResult locationResult = new GeoUtil.LocationResult() {
            @Override
            public void getLocation(Location location) {
                if (location != null) {
                    lon = String.valueOf(location.getLongitude());
                    lat = String.valueOf(location.getLatitude());

                    Preferences.saveGpsInformation(lon, lat);
                }
            }
        };
        GeoUtil geoUtil = new GeoUtil();
        geoUtil.getLocation(context, locationResult);
    }

    /**
     * Handles only ViewChangeEvent. Types 30–34 belong to this page: the view is switched and the
     * new-product carousel started; any other type means another page is shown, so that carousel
     * is stopped.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event instanceof ViewChangeEvent) {
            // The event's new value must be an Integer; unboxing a non-Integer or null value would
            // throw here.
            int type = (Integer) event.getNewValue();
            if (type == 30 || type == 31
                    || type == 32 || type == 33
                    || type == 34) {
                ViewChangeEvent changeEvent = (ViewChangeEvent) event;
                ViewGroup container = (ViewGroup) changeEvent.getView();
                viewChange(type, container);

                if (carouselAdOfNewProduct  != null) {
                    carouselAdOfNewProduct.startAd();
                }
            } else {
                if (carouselAdOfNewProduct  != null) {
                    carouselAdOfNewProduct.stopAd();
                }
            }
        }
    }

    /**
     * Nothing happens without a container. Type 30 means "show this page again" and keeps the
     * previously chosen tab, so returning to the page restores the last sub-tab; 31–34 select a
     * tab directly.
     */
    private void viewChange(int type, ViewGroup container) {
        if (container != null) {
            if (type != 30) {
                currentType = type;
            }
            currentContainer = container;

            View view = null;

            // Both adapters are notified so any rows that changed while the page was hidden are
            // redrawn when the page is shown again.
            if (mNewProductAdapter != null) {
                mNewProductAdapter.notifyDataSetChanged();
            }

            if (mShopProductAdapter != null) {
                mShopProductAdapter.notifyDataSetChanged();
            }

            // Each getter builds its view on first use and reuses it later; tab 34 also asks for a
            // fresh location each time it is opened.
            switch (currentType) {
                case 31:
                    view = getNewProductContentView();
                    break;
                case 32:
                    view = getShopContentView();
                    break;
                case 33:
                    view = getNearbyContentView();
                    break;
                case 34:
                    doRequestGPS();
                    view = getVendorContentView();
                    break;
                default:
                    break;
            }
            // The container is cleared before the chosen view is added, because a view can be
            // attached to only one parent and switching tabs reuses the same container.
            container.removeAllViews();
            container.addView(view);
            // updateViews must run before refreshNewMessage, since it is what looks up the badge
            // image views that refreshNewMessage changes.
            updateViews();

            refreshNewMessage(currentType);
        }
    }

    /**
     * Restyles the shared header for this page, resets all four tab buttons to enabled with normal
     * backgrounds, then disables and highlights the current tab and starts its loads. The cached
     * ad list for the tab is read first so it can be shown before the network answers.
     */
    private void updateViews() {

        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(context, "加载中...");
        }

        // The activity header holds several variants; only the daily-benefits header is made
        // visible here and the others are hidden.
        context.findViewById(R.id.home_ll_header_root).setVisibility(View.VISIBLE);
        context.findViewById(R.id.header_popular).setVisibility(View.GONE);
        context.findViewById(R.id.header_mmq).setVisibility(View.GONE);
        context.findViewById(R.id.header_daily_benefits).setVisibility(View.VISIBLE);
        context.findViewById(R.id.header_default).setVisibility(View.GONE);

        tabNewProduct = (RelativeLayout) context.findViewById(R.id.rl_new_product);
        tabLimitBuy = (RelativeLayout) context.findViewById(R.id.rl_limit_buy);
        tabNearbyDeals = (RelativeLayout) context.findViewById(R.id.rl_nearby_deals);
        tabBabyStore = (RelativeLayout) context.findViewById(R.id.rl_baby_store);

        mTab1NewMsg = (ImageView) context.findViewById(R.id.header_newmsg_new_product);
        mTab2NewMsg = (ImageView) context.findViewById(R.id.header_newmsg_limit_buy);
        mTab3NewMsg = (ImageView) context.findViewById(R.id.header_newmsg_nearby_deals);
        mTab4NewMsg = (ImageView) context.findViewById(R.id.header_newmsg_baby_store);

        Button btnNewProduct = (Button) context.findViewById(R.id.btn_new_product);
        Button btnLimitBuy = (Button) context.findViewById(R.id.btn_limit_buy);
        Button btnNearbyDeals = (Button) context.findViewById(R.id.btn_nearby_deals);
        Button btnBabyStore = (Button) context.findViewById(R.id.btn_baby_store);

        // All buttons are re-enabled first so that only the current tab ends up disabled, which
        // stops a second tap on the selected tab from reloading it.
        btnNewProduct.setEnabled(true);
        btnLimitBuy.setEnabled(true);
        btnNearbyDeals.setEnabled(true);
        btnBabyStore.setEnabled(true);

        btnNewProduct.setOnClickListener(tabClickListener);
        btnLimitBuy.setOnClickListener(tabClickListener);
        btnNearbyDeals.setOnClickListener(tabClickListener);
        btnBabyStore.setOnClickListener(tabClickListener);

        tabNewProduct.setBackgroundResource(R.drawable.icon_header_left_btn_normal);
        tabLimitBuy.setBackgroundResource(R.drawable.icon_header_center_btn_normal);
        tabNearbyDeals.setBackgroundResource(R.drawable.icon_header_center_btn_normal);
        tabBabyStore.setBackgroundResource(R.drawable.icon_header_right_btn_normal);

        // Ads are cached per tab in a file named by the type number plus "adgroup", e.g. type 32
        // reads ".../article/32adgroup". A missing file or a non-list object leaves ads null.
        String AdCachePath = DirUtil.getStoragePath("/dravivex/mmq/article/") + currentType + "adgroup";
        File AdFile = new File(AdCachePath);
        Object adobj = Utility.deserializationOfObject(AdFile);
        ArrayList<Ad> ads = null;
        if (adobj != null && adobj instanceof ArrayList) {
            ads = (ArrayList<Ad>) adobj;
        }

        switch (currentType) {
            case 31:
                btnNewProduct.setEnabled(false);
                tabNewProduct.setBackgroundResource(R.drawable.icon_header_left_btn_selected);

                // Loads only when the activity still marks this tab as refreshable; the flag is
                // cleared below, so the cache-then-network sequence runs once until the activity
                // sets it again.
                if (context.canRefresh(currentType)) {

                    // Cached ads and products are shown at once so the tab is not empty while the
                    // network requests run; the fresh results replace them when they arrive.
                    if (ads != null && ads.size() > 0) {
                        carouselAdOfNewProduct.setAds(ads);
                    }

                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/") + currentType;
                    File file = new File(cachePath);
                    Object obj = Utility.deserializationOfObject(file);
                    ProductWapper wapper = null;
                    if (obj instanceof ProductWapper) {
                        wapper = (ProductWapper) obj;
                    }

                    if (wapper != null) {
                        mNewProductAdapter.refresh(wapper.getProducts());
                        mNewProductListView.setVisibility(View.VISIBLE);
                    }

                    // If the content view was just built, its getter has already started a page-1
                    // request; the second request made below is dropped by doRetrieveProduct while
                    // that task is still running.
                    context.setCanRefresh(currentType, false);
                    // Showing the dialog can throw if the activity window is not in a usable
                    // state; the exception is ignored so the loads still start.
                    try {
                        loadingDialog.show();
                    } catch (Exception e) {
                    }

                    isRefresh = true;

                    getAd();
                    doRetrieveProduct(currentType, 1, 0, "");
                }
                break;
            case 32:
                btnLimitBuy.setEnabled(false);
                tabLimitBuy.setBackgroundResource(R.drawable.icon_header_center_btn_selected);
                // Same cache-then-network sequence as tab 31, applied to the shop list, its
                // carousel and its adapter.
                if (context.canRefresh(currentType)) {

                    if (ads != null && ads.size() > 0) {
                        carouselAdOfShopProduct.setAds(ads);
                    }

                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/") + currentType;
                    File file = new File(cachePath);
                    Object obj = Utility.deserializationOfObject(file);
                    ProductWapper wapper = null;
                    if (obj instanceof ProductWapper) {
                        wapper = (ProductWapper) obj;
                    }

                    if (wapper != null) {
                        mShopProductAdapter.refresh(wapper.getProducts());
                        mShopProductListView.setVisibility(View.VISIBLE);
                    }

                    context.setCanRefresh(currentType, false);
                    try {
                        loadingDialog.show();
                    } catch (Exception e) {
                    }

                    isRefresh = true;

                    getAd();
                    doRetrieveProduct(currentType, 1, 0, "");
                }
                break;
            case 33:
                btnNearbyDeals.setEnabled(false);
                tabNearbyDeals.setBackgroundResource(R.drawable.icon_header_center_btn_selected);
                // The nearby tab only clears its refresh flag here; its page is reloaded by
                // getNearbyContentView every time the tab is shown, and onPageFinished closes the
                // dialog opened below.
                if (context.canRefresh(currentType)) {
                    context.setCanRefresh(currentType, false);
                }
                try {
                    loadingDialog.show();
                } catch (Exception e) {
                }
                break;
            case 34:

                // The vendor tab shows cached ads and reloads categories and ads on every visit,
                // without checking the activity's refresh flag.
                if (ads != null && ads.size() > 0) {
                    carouselAdOfBabyStore.setAds(ads);
                }

                btnBabyStore.setEnabled(false);
                tabBabyStore.setBackgroundResource(R.drawable.icon_header_center_btn_selected);

                doRetrieveVendorCategory();
                getAd();
                break;
            default:
                break;
        }
    }

    /**
     * Closes the shared loading dialog if it is showing; exceptions from dismissing are ignored so
     * that task callbacks always go on to update the lists.
     */
    private void dismissDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds and configures the WebView once, then on every call reloads the promotion URL built
     * from the current lon/lat, so a location that arrived since the last visit is used.
     */
    private View getNearbyContentView() {
        if (viewNearby != null) {
            mNearbyWebview = (WebView) viewNearby.findViewById(R.id.webview);
        } else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewNearby = inflater.inflate(R.layout.home_zs_nearby_favourable, null);
            viewNearby.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            mNearbyWebview = (WebView) viewNearby.findViewById(R.id.webview);
            WebSettings settings = mNearbyWebview.getSettings();
            // The headers are stored in a field because the WebView client sends them again on
            // later navigations within the promotion host.
            headers = new HashMap<String, String>();
            headers.put("keys", Preferences.getKeys());
            headers.put("std", "a1.2");

            // Fixed path under the app's data directory, passed below as the WebView geolocation
            // database path.
            String appDbCacheDir = "/data/data/com.dravivex.mamaweibao/databases/";
            // Clears the WebView cache once, when the view is first built; later visits reuse
            // whatever cache mode below loads.
            mNearbyWebview.clearCache(true);
            settings.setJavaScriptEnabled(true);
            settings.setSupportMultipleWindows(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            // Cached content is used when present, otherwise the network; combined with the cache
            // clear above this applies from the first load on.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setGeolocationEnabled(true);
            settings.setGeolocationDatabasePath(appDbCacheDir);

            mNearbyWebview.setEnabled(true);
            mNearbyWebview.requestFocus();
            mNearbyWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // Overrides navigation so every link is loaded inside this WebView, and closes the
            // loading dialog when a page finishes.
            mNearbyWebview.setWebViewClient(new WebViewClient() {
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
                    dismissDialog();
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                      String host, String realm) {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }

                // Returning true stops the WebView from handling the URL itself; the link is
                // loaded manually so the extra headers go only to the promotion host and not to
                // other sites.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (isPromotionHost(url)) {
                        view.loadUrl(url, headers);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });
            // Progress and title callbacks do nothing extra; the geolocation prompt is answered
            // automatically.
            mNearbyWebview.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int newProgress) {
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin,
                                                               GeolocationPermissions.Callback callback) {
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                    // Grants location access to the requesting origin without asking the user; the
                    // final false means the grant is not retained for later requests.
                    callback.invoke(origin, true, false);
                }
            });
        }

        // The request URL comes from HttpRequestHelper using the current coordinates, which are
        // empty strings until a GPS fix arrives.
        HttpRequestHelper helper = HttpRequestHelper.getInstance(context);
        String url = helper.buildPromotionUrl(lon, lat);
        mNearbyWebview.loadUrl(url, headers);
        return viewNearby;
    }

    /**
     * Compares the host of a URL with the host of the promotion URL built from the current
     * lon/lat, ignoring case. A null URL, a URL without a host, or a null base gives false, so
     * such links are loaded without the extra headers.
     */
    private boolean isPromotionHost(String url) {
        String base = HttpRequestHelper.getInstance(context).buildPromotionUrl(lon, lat);
        String host = url == null ? null : Uri.parse(url).getHost();
        String baseHost = base == null ? null : Uri.parse(base).getHost();
        return host != null && host.equalsIgnoreCase(baseHost);
    }

    /**
     * Builds the shop list once: a multi-column pull-to-refresh list with the carousel as header
     * and a loading footer. On first build it starts the first ad and page-1 product loads; later
     * calls only re-fetch the list from the kept view.
     */
    private View getShopContentView() {
        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(context, "加载中...");
        }

        // The footer is created before the view check so that doRetrieveProduct and the shop
        // listener always find it non-null.
        if (footer == null)
            footer = mInflater.inflate(R.layout.listview_footer_loading, null);

        if (vShopProduct != null) {
            mShopProductListView = (MultiColumnPullToRefreshListView) vShopProduct.findViewById(R.id.list);
        } else {

            // The dialog is shown only on first build; the shop task listener closes it when the
            // first page arrives or fails.
            loadingDialog.show();
            vShopProduct = mInflater.inflate(R.layout.home_content_product, null);
            mShopProductListView = (MultiColumnPullToRefreshListView) vShopProduct
                    .findViewById(R.id.list);
            // The list stays hidden until the shop listener has results, either fresh or from the
            // cache on failure.
            mShopProductListView.setVisibility(View.GONE);
            // 设置广告条
            carouselAdOfShopProduct = new CarouselAd(context);
            // The carousel's handler advances its pages every five seconds; the handler is a field
            // so it exists before this view is built.
            carouselAdOfShopProduct.setHandler(handlerOfShopProduct);
            mShopProductListView.addHeaderView(carouselAdOfShopProduct.getAdView());

            // The footer is added before the adapter is set, because older ListView versions
            // accept header and footer views only before setAdapter.
            mShopProductListView.addFooterView(footer);
            mShopProductAdapter = new ShopProductAdapter(context);
            mShopProductListView.setAdapter(mShopProductAdapter);
            // Pull-to-refresh reloads page 1 with no search id or since-time and marks the result
            // as a replacement for the list.
            mShopProductListView.setOnRefreshListener(new MultiColumnPullToRefreshListView.OnRefreshListener() {
                public void onRefresh() {
                    isRefresh = true;
                    getAd();
                    doRetrieveProduct(currentType, 1, 0, "");
                }
            });
            mShopProductListView.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
                public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case PLA_AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            // Loads more only when scrolling stops on the last row and the server
                            // reported more pages. Example: page 1 of 3 loaded, user stops at the
                            // bottom, page becomes 2 and page 2 is requested.
                            if (view.getLastVisiblePosition() == view.getCount() - 1
                                    && pageOfShopProduct < totalpageOfShopProduct) {
                                // The counter is incremented before the request; if the request is
                                // dropped or fails, the result listener does not reset it, so a
                                // later scroll asks for the following page.
                                pageOfShopProduct += 1;
                                isRefresh = false;
                                footer.setVisibility(View.VISIBLE);

                                // add ad
                                getAd();
                                doRetrieveProduct(currentType, pageOfShopProduct,
                                        searchidOfShopProduct, sinceTimeOfShopProduct);
                            }
                            break;

                        case PLA_AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            break;

                        case PLA_AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            break;
                    }
                }

                public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                }
            });
            // First load after building the view; updateViews may also request page 1, which is
            // then dropped while this task runs.
            isRefresh = true;
            getAd();
            doRetrieveProduct(currentType, 1, 0, "");
        }
        return vShopProduct;
    }

    /**
     * Builds the new-product list once: a pull-to-refresh list with a carousel header, loading
     * footer and item click handler. The first build starts ad and page-1 loads; later calls only
     * re-fetch the list view.
     */
    private View getNewProductContentView() {
        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(context, "加载中...");
        }

        if (mFooterView == null)
            mFooterView = mInflater.inflate(R.layout.listview_footer_loading, null);

        // On reuse, the list keeps its adapter, listeners and header from the first build.
        if (vNewProduct != null) {
            mNewProductListView = (PullToRefreshListViewForAD) vNewProduct
                    .findViewById(R.id.home_content_listview);
        } else {

            loadingDialog.show();

            vNewProduct = mInflater.inflate(R.layout.home_content_article_ad, null);
            vNewProduct.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            mNewProductListView = (PullToRefreshListViewForAD) vNewProduct
                    .findViewById(R.id.home_content_listview);
            mNewProductAdapter = new TrialProductAdapter(context);

            // Hidden until the task listener either gets results or, on failure, shows the cached
            // data for the first time.
            mNewProductListView.setVisibility(View.GONE);

            // 设置广告条
            carouselAdOfNewProduct = new CarouselAd(context);
            carouselAdOfNewProduct.setHandler(handlerOfNewProduct);
            View adView = carouselAdOfNewProduct.getAdView();

            // A transparent drawable removes the visible divider lines between rows.
            mNewProductListView
                    .setDivider(context.getResources().getDrawable(R.drawable.transparent));
            mNewProductListView.addHeaderView(adView);

            mNewProductListView.addFooterView(mFooterView);
            mNewProductListView.setAdapter(mNewProductAdapter);
            mNewProductListView.setOnItemClickListener(productOnItemClickListener);
            // Pull-to-refresh reloads ads and products; isRefresh is set after starting the task,
            // which still takes effect because the task's listener reads it only when the task
            // finishes.
            mNewProductListView
                    .setOnRefreshListener(new PullToRefreshListViewForAD.OnRefreshListener() {
                        @Override
                        public void onRefresh(PullToRefreshListViewForAD list) {
                            getAd();
                            // Requests page 0 rather than 1; since 0 is never above the total page
                            // count, the page check in doRetrieveProduct always lets it through.
                            doRetrieveProduct(currentType, 0, 0, "");
                            isRefresh = true;

                        }
                    });
            mNewProductListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    switch (scrollState) {
                        case SCROLL_STATE_IDLE:
                            Context cotext = view.getContext();

                            WeibaoApplication weibao = (WeibaoApplication) cotext.getApplicationContext();
                            // Auto load-more also depends on an application-wide setting; with it
                            // off, reaching the bottom loads nothing.
                            if (view.getLastVisiblePosition() == view.getCount() - 1
                                    && weibao.isAutoLoadMore()
                                    && pageOfNewProduct < totalpageOfNewProduct) {
                                isRefresh = false;
                                // Asks for the page after the last one loaded without changing the
                                // counter; pageOfNewProduct is updated only when the result
                                // arrives, so a dropped request can be repeated by the next
                                // scroll.
                                doRetrieveProduct(currentType, pageOfNewProduct + 1,
                                        searchidOfNewProduct, sinceTimeOfNewProduct);
                            }
                            break;

                        case SCROLL_STATE_TOUCH_SCROLL:
                            break;

                        case SCROLL_STATE_FLING:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {

                }
            });
            // Initial page-1 load for this tab, started together with its ad request.
            isRefresh = true;
            getAd();
            doRetrieveProduct(currentType, 1, 0, "");
        }
        return vNewProduct;
    }

    /**
     * Moves the new-product carousel to its next page, then keeps exactly one pending message 0 by
     * removing any queued one before posting the next with a 5000 ms delay, so pages advance every
     * five seconds.
     */
    @SuppressLint("HandlerLeak")
    Handler handlerOfNewProduct = new Handler() {
        public void handleMessage(Message msg) {
            // 切换ViewPager到下一页，并定时发送下一条消息
            carouselAdOfNewProduct.getViewPager().setCurrentItem(carouselAdOfNewProduct.getViewPager().getCurrentItem() + 1,
                    true);
            // Removing queued messages first stops extra sends from stacking up and speeding the
            // rotation.
            handlerOfNewProduct.removeMessages(0);
            handlerOfNewProduct.sendEmptyMessageDelayed(0, 5000);
        };
    };

    /**
     * Same five-second rotation loop as the new-product handler, applied to the shop carousel.
     */
    @SuppressLint("HandlerLeak")
    Handler handlerOfShopProduct = new Handler() {
        public void handleMessage(Message msg) {
            // 切换ViewPager到下一页，并定时发送下一条消息
            carouselAdOfShopProduct.getViewPager().setCurrentItem(carouselAdOfShopProduct.getViewPager().getCurrentItem() + 1,
                    true);
            handlerOfShopProduct.removeMessages(0);
            handlerOfShopProduct.sendEmptyMessageDelayed(0, 5000);
        };
    };

    /**
     * Same five-second rotation loop, applied to the vendor tab's carousel.
     */
    @SuppressLint("HandlerLeak")
    Handler handlerOfBabyStore = new Handler() {
        public void handleMessage(Message msg) {
            // 切换ViewPager到下一页，并定时发送下一条消息
            carouselAdOfBabyStore.getViewPager().setCurrentItem(carouselAdOfBabyStore.getViewPager().getCurrentItem() + 1,
                    true);
            handlerOfBabyStore.removeMessages(0);
            handlerOfBabyStore.sendEmptyMessageDelayed(0, 5000);
        };
    };

    /**
     * Handles results of new-product loads. On success it replaces or appends rows based on
     * isRefresh and copies the paging state from the task. On a failed refresh it falls back to
     * the cached wrapper. It then hides the footer and ends the pull-to-refresh animation.
     */
    private TaskListener mNewProductTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The dialog is closed first so it never stays open, whatever the result.
            dismissDialog();

            // Shows any user message that goes with the result, e.g. for a failed request, before
            // the lists are updated.
            TaskResultHandler.handerMessage(context, result);

            ProductTask pt = (ProductTask) task;
            if (TaskResult.OK == result) {

                // Only refreshes rewrite the cache, so the cache file always holds one first-page
                // response and never appended pages.
                if (isRefresh) {
                    mNewProductAdapter.refresh(pt.getProducts());
                    // The cache file is named by currentType when the task finishes; the old file
                    // is deleted before the new wrapper is serialized over it.
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")
                            + currentType;
                    if (cachePath != null) {
                        File file = new File(cachePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        Utility.serializationOfObject(pt.getWapper(), file);
                    }
                } else {
                    mNewProductAdapter.loadMore(pt.getProducts());
                }
                // Paging state comes from the server response, so a page-0 refresh is stored as
                // whatever page the server reports.
                pageOfNewProduct = pt.getPage();
                searchidOfNewProduct = pt.getSearchid();
                totalpageOfNewProduct = pt.getTotalpage();
                sinceTimeOfNewProduct = pt.getSincetime();

                mNewProductListView.setVisibility(View.VISIBLE);

            } else {
                // A failed load-more changes nothing; a failed refresh restores rows and paging
                // from the cache so the list and later page requests stay consistent.
                if (isRefresh) {
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")
                            + currentType;
                    File file = new File(cachePath);
                    Object obj = Utility.deserializationOfObject(file);
                    ProductWapper wapper = null;
                    if (obj != null && obj instanceof ProductWapper) {
                        wapper = (ProductWapper) obj;
                    }
                    if (wapper != null) {
                        mNewProductAdapter.refresh(wapper.getProducts());
                        pageOfNewProduct = wapper.getPage();
                        searchidOfNewProduct = wapper.getSearchId();
                        totalpageOfNewProduct = wapper.getTotalPage();
                        sinceTimeOfNewProduct = wapper.getSinceTime();
                    }

                    // After a failed refresh the footer is removed, so no loading row remains at
                    // the bottom.
                    if (mNewProductListView.getFooterViewsCount() > 0) {
                        mNewProductListView.removeFooterView(mFooterView);
                    }

                    // Runs only on the first failure so the list appears once with cached or empty
                    // content; after that, visibility is left as it is.
                    if (!hasInitArticleView) {
                        mNewProductListView.setVisibility(View.VISIBLE);
                        hasInitArticleView = true;
                    }
                }
            }

            // With one page or fewer there is nothing more to load, so the footer is removed; it
            // is always hidden and the refresh header reset.
            if (mNewProductListView.getFooterViewsCount() > 0 && totalpageOfNewProduct <= 1) {
                mNewProductListView.removeFooterView(mFooterView);
            }
            mFooterView.setVisibility(View.GONE);
            mNewProductListView.onRefreshComplete();
        }

        @Override
        public String getName() {
            return "ProductTask";
        }
    };

    /**
     * Handles results of shop loads the same way as the new-product listener, with the shop
     * adapter, footer and paging fields. The list is made visible whatever the result.
     */
    private TaskListener mShopProductTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            dismissDialog();

            TaskResultHandler.handerMessage(context, result);

            ProductTask pt = (ProductTask) task;
            if (TaskResult.OK == result) {

                if (isRefresh) {
                    mShopProductAdapter.refresh(pt.getProducts());
                    // The pull-to-refresh header is reset only on refresh results; load-more
                    // results leave it alone.
                    mShopProductListView.onRefreshComplete();
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")
                            + currentType;
                    if (cachePath != null) {
                        File file = new File(cachePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        Utility.serializationOfObject(pt.getWapper(), file);
                    }
                } else {
                    mShopProductAdapter.loadMore(pt.getProducts());
                }
                pageOfShopProduct = pt.getPage();
                searchidOfShopProduct = pt.getSearchid();
                totalpageOfShopProduct = pt.getTotalpage();
                sinceTimeOfShopProduct = pt.getSincetime();

                // Example: a response with totalpage 1 removes the footer for good, since a single
                // page can never load more.
                if (mShopProductListView.getFooterViewsCount() > 0 && totalpageOfShopProduct <= 1) {
                    mShopProductListView.removeFooterView(footer);
                }
                footer.setVisibility(View.GONE);

            } else {
                // Only a failed refresh reads the cache; a failed load-more leaves the rows and
                // footer as they were.
                if (isRefresh) {
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")
                            + currentType;
                    File file = new File(cachePath);
                    Object obj = Utility.deserializationOfObject(file);
                    ProductWapper wapper = null;
                    if (obj != null && obj instanceof ProductWapper) {
                        wapper = (ProductWapper) obj;
                    }
                    if (wapper != null) {
                        mShopProductAdapter.refresh(wapper.getProducts());
                        pageOfShopProduct = pt.getPage();
                        searchidOfShopProduct = pt.getSearchid();
                        totalpageOfShopProduct = pt.getTotalpage();
                        sinceTimeOfShopProduct = pt.getSincetime();
                    }

                    if (mShopProductListView.getFooterViewsCount() > 0 && totalpageOfShopProduct <= 1) {
                        mShopProductListView.removeFooterView(footer);
                    }
                    footer.setVisibility(View.GONE);
                    mShopProductListView.onRefreshComplete();
                }
            }

            // Shown after both success and failure, so the list never stays hidden after its first
            // result.
            mShopProductListView.setVisibility(View.VISIBLE);
        }

        @Override
        public String getName() {
            return "ShopProductTask";
        }
    };

    /**
     * Opens the trial product screen for the tapped row. Items that are not Product, such as the
     * carousel header or the footer, are ignored.
     */
    private AdapterView.OnItemClickListener productOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            Object obj = adapter.getItem(position);
            // The parent's adapter includes header and footer positions, so the type check is what
            // filters out non-product rows.
            if (obj instanceof Product) {
                Product product = (Product) obj;
                Intent intent = new Intent(context, TrialProductActivity.class);
                intent.putExtra("product", product);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Applies ad results to the carousel that matches the ad type code and caches them. On failure
     * it falls back to the cached ad list of the current tab.
     */
    private TaskListener mAdTaskListener = new TaskAdapter() {
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        public void onPostExecute(GenericTask task, TaskResult result) {
            AdTask at = (AdTask) task;

            // The task's type code picks the carousel: 86 for new products, 89 for the shop, 92
            // for the vendor tab; other codes change no carousel.
            if (result == TaskResult.OK) {

                // Fresh ads are saved under the tab that is current when the task finishes,
                // through saveAds.
                if (at.getType() == 86) {
                    if (at.getAds() != null) {
                        carouselAdOfNewProduct.setAds(at.getAds());
                        saveAds(at.getAds());
                    }
                } else if (at.getType() == 89) {
                    if (at.getAds() != null) {
                        carouselAdOfShopProduct.setAds(at.getAds());
                        saveAds(at.getAds());
                    }
                } else if (at.getType() == 92) {
                    if (at.getAds() != null) {
                        carouselAdOfBabyStore.setAds(at.getAds());
                        saveAds(at.getAds());
                    }
                }
            } else {

                // On failure the cache is read by currentType, the tab shown when the task
                // finishes, and then applied to the carousel named by the task's type code.
                String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")
                        + currentType + "adgroup";
                File file = new File(cachePath);
                Object obj = Utility.deserializationOfObject(file);
                ArrayList<Ad> ads = null;
                if (obj != null && obj instanceof ArrayList) {
                    ads = (ArrayList<Ad>) obj;
                }

                Ad ad = null;
                if (obj != null && obj instanceof Ad) {
                    ad = (Ad) obj;
                }

                // An empty or missing cached list leaves the carousel as it was.
                if (ads != null && ads.size() != 0) {
                    if (at.getType() == 86) {
                        carouselAdOfNewProduct.setAds(ads);
                    } else if (at.getType() == 89) {
                        carouselAdOfShopProduct.setAds(ads);
                    } else if (at.getType() == 92) {
                        carouselAdOfBabyStore.setAds(ads);
                    }
                }
            }
        }

        public String getName() {
            return "adTask";
        }
    };

    /**
     * Starts an ad request for the current tab unless one is already running; a call made during a
     * running request is dropped, not queued.
     */
    private void getAd() {
        if (mAdTask == null || mAdTask.getStatus() != AsyncTask.Status.RUNNING) {
            mAdTask = new AdTask(context);
            TaskParams params = new TaskParams();

            // Tab types map to ad type codes: 31→86, 32→89, 33→94, 34→92; any other type sends no
            // type parameter.
            switch (currentType) {
                case 31:
                    params.put("type", 86);
                    break;
                case 32:
                    params.put("type", 89);
                    break;
                case 33:
                    params.put("type", 94);
                    break;
                case 34:
                    params.put("type", 92);
                    break;
            }

            mAdTask.setListener(mAdTaskListener);
            mAdTask.execute(params);
        }
    }

    /**
     * Replaces the current tab's ad cache file with the given list; the old file is deleted first
     * so the serialized list is written to a fresh file.
     */
    private void saveAds(ArrayList<Ad> ads) {
        // The path is built from currentType at call time, e.g. ".../article/31adgroup" while tab
        // 31 is shown.
        String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/") + currentType
                + "adgroup";
        if (cachePath != null) {
            File file = new File(cachePath);
            if (file.exists()) {
                file.delete();
            }
            Utility.serializationOfObject(ads, file);
        }
    }

    /**
     * Starts one product request for tab 31 or 32 with the given page, search id and since-time.
     * It is dropped when a product task is already running or the page is beyond the known total.
     */
    private void doRetrieveProduct(int currentType, int page, int searchid, String sincetime) {
        // Both product tabs share this one task slot, so a shop request is dropped while a
        // new-product request is still running, and the other way round.
        if (mProductTask == null || mProductTask.getStatus() != AsyncTask.Status.RUNNING) {
            // The task is created before the page check; if the check returns early, the task is
            // never executed, stays pending and does not block the next call.
            mProductTask = new ProductTask(context);
            TaskParams params = new TaskParams();

            // For load-more requests both footers are shown if they exist, whichever tab is
            // loading.
            if (!isRefresh) {
                if (mFooterView != null) {
                    mFooterView.setVisibility(View.VISIBLE);
                }
                if (footer != null) {
                    footer.setVisibility(View.VISIBLE);
                }
            }

            // Each tab sets its own type string and listener, which is how the result is routed to
            // the matching adapter.
            if (currentType == 31) {
                params.put("type", "new_product");
                mProductTask.setListener(mNewProductTaskListener);
                // Example: with totalpageOfNewProduct 3, a request for page 4 returns here, so
                // scrolling past the last page sends nothing.
                if (page > totalpageOfNewProduct) {
                    return;
                }

            } else if (currentType == 32) {
                params.put("type", "shop_product");
                mProductTask.setListener(mShopProductTaskListener);
                if (page > totalpageOfShopProduct) {
                    return;
                }
            }

            // Page, search id and since-time are sent under the keys the product task reads: "p",
            // "sid" and "st".
            params.put("p", page);
            params.put("sid", searchid);
            params.put("st", sincetime);

            mProductTask.execute(params);
        }
    }

    public void setErrorView() {

    }

    /**
     * Task slot for vendor category loads; the running-status check below keeps one load at a
     * time.
     */
    GenericTask mVendorCategoryTask;

    /**
     * Loads the vendor categories unless a load is already running. Without a network connection
     * it shows a long toast and returns without starting a task.
     */
    private void doRetrieveVendorCategory() {

        if (mVendorCategoryTask == null || mVendorCategoryTask.getStatus() != AsyncTask.Status.RUNNING) {

            if (!Connectivity.isConnected(context)) {
                Toast.makeText(context, context.getString(R.string.no_network_label),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The category request always sends "0" for both coordinates with geo type "GPS", not
            // the stored lon/lat.
            TaskParams params = new TaskParams();
            params.put("lon", "0");
            params.put("lat", "0");
            params.put("geoType", "GPS");

            mVendorCategoryTask = new VendorCategoryTask(context);
            mVendorCategoryTask.setListener(mVendorCategoryTaskLinstener);
            mVendorCategoryTask.execute(params);
        }
    }

    /**
     * Passes the task's category list straight to the adapter, whatever the result; the adapter
     * receives whatever list the task holds after a failure.
     */
    private TaskListener mVendorCategoryTaskLinstener = new TaskAdapter() {
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            VendorCategoryTask nt = (VendorCategoryTask) task;
            mCategoryAdapter.refresh(nt.getCategories());
        }

        @Override
        public String getName() {
            return "VendorCategoryTask";
        }
    };

    /**
     * Builds the vendor category list once, with the carousel as header and a click handler that
     * opens either a web page or a vendor list. Later calls reuse the kept view and only re-fetch
     * the list.
     */
    private View getVendorContentView() {
        if (viewBabyStore != null) {
            mBabyStoreListView = (ListView) viewBabyStore.findViewById(R.id.home_content_listview);
        } else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewBabyStore = inflater.inflate(R.layout.home_content_default2, null);
            viewBabyStore.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            mBabyStoreListView = (ListView) viewBabyStore.findViewById(R.id.home_content_listview);

            // 设置广告条
            carouselAdOfBabyStore = new CarouselAd(context);
            carouselAdOfBabyStore.setHandler(handlerOfBabyStore);
            mBabyStoreListView.addHeaderView(carouselAdOfBabyStore.getAdView());

            // Row positions count the carousel header as position 0, so category rows start at 1
            // and the adapter lookup uses the raw position.
            mBabyStoreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 跳过头部广告条
                    if (position > 0) {

                        Adapter adapter = parent.getAdapter();
                        // The cast assumes every non-header row is a VendorCategory.
                        VendorCategory category = (VendorCategory) adapter.getItem(position);
                        Intent intent = new Intent();

                        // A category of type "web" opens its link in the in-app browser through an
                        // action and data URI; any other type opens the vendor list.
                        if ("web".equalsIgnoreCase(category.getCtype())) {
                            intent.setClass(context, WeibaoWebBrowser.class);
                            intent.setAction("ACTION.MMQ.BROWSER");
                            intent.setData(Uri.parse(category.getClink()));
                        } else {
                            // Example: with link L, lon "121.4" and lat "31.2", the list URL
                            // becomes "L?lon=121.4&lat=31.2&geo_type=gps"; before a GPS fix both
                            // values are empty.
                            intent.setClass(context, VendorListActivity.class);
                            intent.putExtra("url", category.getClink() + "?lon=" + lon
                                    + "&lat=" + lat + "&geo_type=gps");
                            intent.putExtra("title", category.getCname());
                        }
                        context.startActivity(intent);
                    }
                }
            });

            // The adapter is set after the header is added, as older ListView versions require,
            // and stays empty until the category task returns.
            mCategoryAdapter = new VendorCategoryAdapter(context);
            mBabyStoreListView.setAdapter(mCategoryAdapter);

        }

        return viewBabyStore;
    }

    /**
     * Maps each tab button to its type and switches the view in the last container; the selected
     * button is disabled by updateViews, so tapping it again does nothing.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_new_product) {
                viewChange(31, currentContainer);
                // viewChange already ends with refreshNewMessage for the same tab, so this second
                // call leaves the badges as they are.
                refreshNewMessage(31);
            } else if (v.getId() == R.id.btn_limit_buy) {
                viewChange(32, currentContainer);
                refreshNewMessage(32);

            } else if (v.getId() == R.id.btn_nearby_deals) {
                viewChange(33, currentContainer);
                refreshNewMessage(33);

            } else if (v.getId() == R.id.btn_baby_store) {
                viewChange(34, currentContainer);
                refreshNewMessage(34);
            }
        }
    };


    /**
     * 更新导航栏 "the new*"
     *
     * @param contentType 文章Tab类型
     */
    public void refreshNewMessage(int contentType) {
        // Shared preferences from the application hold one new-content flag per tab, keyed "31" to
        // "34"; a missing key counts as false.
        SharedPreferences prefCheck = WeibaoApplication.mCheckUpdatePref;

        boolean nTab1 = prefCheck.getBoolean(checkTab1, false);
        boolean nTab2 = prefCheck.getBoolean(checkTab2, false);
        boolean nTab3 = prefCheck.getBoolean(checkTab3, false);
        boolean nTab4 = prefCheck.getBoolean(checkTab4, false);

        // The shown tab's flag is cleared both in storage and in the local copy, so its badge is
        // hidden now and stays hidden until something sets the flag again.
        switch (contentType){
            case 31:
                // commit writes synchronously on the calling thread, so the cleared flag is stored
                // before the badges are updated.
                prefCheck.edit().putBoolean(checkTab1, false).commit();
                nTab1 = false;
                break;
            case 32:
                prefCheck.edit().putBoolean(checkTab2, false).commit();
                nTab2 = false;
                break;
            case 33:
                prefCheck.edit().putBoolean(checkTab3, false).commit();
                nTab3 = false;
                break;
            case 34:
                prefCheck.edit().putBoolean(checkTab4, false).commit();
                nTab4 = false;
                break;
        }

        // Badges use INVISIBLE rather than GONE so the header layout keeps the same spacing
        // whether or not a badge is shown. The badge views must have been looked up by updateViews
        // first.
        if (nTab1) {
            mTab1NewMsg.setVisibility(View.VISIBLE);
        } else {
            mTab1NewMsg.setVisibility(View.INVISIBLE);
        }
        if (nTab2){
            mTab2NewMsg.setVisibility(View.VISIBLE);
        } else {
            mTab2NewMsg.setVisibility(View.INVISIBLE);
        }
        if (nTab3) {
            mTab3NewMsg.setVisibility(View.VISIBLE);
        } else {
            mTab3NewMsg.setVisibility(View.INVISIBLE);
        }
        if (nTab4){
            mTab4NewMsg.setVisibility(View.VISIBLE);
        } else {
            mTab4NewMsg.setVisibility(View.INVISIBLE);
        }
    }
}
