/*
 * Drives the home screen's two information tabs: a news list (type 12) and an article list (type
 * 11). Each tab is a pull-to-refresh list with an ad carousel as its header and a loading footer.
 * Property-change events carrying a ViewChangeEvent choose the tab and its host container.
 * viewChange builds or reuses that tab's view, and updateViews then restyles the header and, when
 * the activity allows it, shows cached data and starts a network task. The task listeners fill the
 * adapters, record paging state, and save each refreshed first page to a per-type cache file,
 * which is read back when a later refresh fails.
 */
package com.dravivex.mamaweibao.ui.listener;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.ArticleAdapter;
import com.dravivex.mamaweibao.adapter.NewsAdapter;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.db.Weibao;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.ArticleWapper;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.mamaweibao.entity.NewsWapper;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.task.ArticleTask;
import com.dravivex.mamaweibao.task.NewsTask;
import com.dravivex.mamaweibao.ui.ArticleActivity;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.NewsActivity;
import com.dravivex.mamaweibao.ui.SearchActivity;
import com.dravivex.mamaweibao.ui.SpecialActivity;
import com.dravivex.mamaweibao.ui.ViewChangeEvent;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.PullToRefreshListView;
import com.dravivex.widget.ad.CarouselAd;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

public class TabInformationChangeListener implements PropertyChangeListener {
    /**
     * Cache directory for both tabs. Each tab's file name is its type number appended to the
     * storage path, for example "…/article/11" or "…/article/12".
     */
    private static final String ARTICLE_CACHE_PATH = "/dravivex/mmq/article/";

    private HomeActivity context;
    /**
     * Active tab: 11 is articles and 12 is news. The constructor starts it at 12, and a type 10
     * event never overwrites it. The ad and task listeners read it when a task finishes, not when
     * it was started.
     */
    private int currentType;
    private LayoutInflater mInflater;
    private Resources res;

    /**
     * Starts at 2 so that doRetrieveArticle's "page > totalpage" guard lets the first requests
     * through before any response has set the real page count.
     */
    private int totalpageOfArticle = 2;
    /**
     * Server-supplied marker, sent back as "st" with the next load-more request and replaced on
     * each success or cache restore.
     */
    private String sinceTimeOfArticle = "";

    // 顶部有关的控件
    private Button tabArticle;
    private Drawable tabArticleDrawable;
    private Drawable tabArticleFocusDrawable;
    private Button tabWeibao;
    private Drawable tabWeibaoDrawable;
    private Drawable tabWeibaoFocusDrawable;

    /**
     * Badge images, looked up again on every updateViews call. refreshNewMessage dereferences
     * them, so it must not run before updateViews.
     */
    private ImageView mTab1NewMsg;
    private ImageView mTab2NewMsg;
    /**
     * Created lazily and shared by both tabs. Both task listeners dismiss it when a request
     * finishes.
     */
    private Dialog loadingDialog;

    private CarouselAd carouselAdOfArticle;
    private CarouselAd carouselAdOfWeibo;
    private PullToRefreshListView mArticleListView;
    private PullToRefreshListView mWeibaoListView;
    /**
     * Remembered so that the header tab buttons can rebuild the chosen tab into the same container
     * that the last event supplied.
     */
    private ViewGroup currentContainer;

    @SuppressLint("HandlerLeak")
    Handler handlerOfArticle = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            carouselAdOfArticle.getViewPager().setCurrentItem(carouselAdOfArticle.getViewPager().getCurrentItem() + 1, true);
            handlerOfArticle.removeMessages(0);
            handlerOfArticle.sendEmptyMessageDelayed(0, 5000);
        }
    };
    @SuppressLint("HandlerLeak")
    Handler handlerOfWeibo = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            carouselAdOfWeibo.getViewPager().setCurrentItem(carouselAdOfWeibo.getViewPager().getCurrentItem() + 1, true);
            handlerOfWeibo.removeMessages(0);
            handlerOfWeibo.sendEmptyMessageDelayed(0, 5000);
        }
    };

    /**
     * Task references are kept so that a new ad, article or news request is skipped while the
     * previous one is still RUNNING.
     */
    private GenericTask mAdTask;
    private GenericTask mArticleTask;
    private ArticleAdapter mArticleAdapter;
    private View mFooterView;
    private View mArticleFooterView;
    /**
     * Last article page loaded. Load-more asks for pageOfArticle + 1, and the value only changes
     * on success or cache restore, so a failed load-more retries the same page.
     */
    private int pageOfArticle;
    /**
     * Search id returned by the server, echoed back as "sid" on load-more.
     */
    private int searchidOfArticle;

    private TaskListener mAdTaskListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "adTask";
        }

        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            AdTask at = (AdTask) task;
            if (TaskResult.OK == result) {
                ArrayList<Ad> ads = at.getAds();
                if (ads != null && ads.size() != 0) {
                    // The carousel is chosen by the tab that is current when the ads arrive. A
                    // null or empty list, or a failed result, leaves the existing ads in place.
                    if (currentType == 12) {
                        carouselAdOfWeibo.setAds(ads);
                    } else {
                        carouselAdOfArticle.setAds(ads);
                    }
                }
            }
        }
    };
    private TaskListener mArticleTaskListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "ArticleTask";
        }

        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The dialog is dismissed and the result reported before the data is handled, so both
            // happen on failure as well.
            dismissDialog();
            TaskResultHandler.handerMessage(context, result);
            ArticleTask at = (ArticleTask) task;
            if (TaskResult.OK == result) {
                // A refresh replaces the list and rewrites the cache file. A load-more appends to
                // the list. The old file is deleted first, so the cache only ever holds the newest
                // first-page wrapper.
                if (isRefresh) {
                    mArticleAdapter.refresh(at.getArticles());
                    String cachePath = DirUtil
                            .getStoragePath(ARTICLE_CACHE_PATH) + currentType;
                    if (cachePath != null) {
                        File file = new File(cachePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        Utility.serializationOfObject(at.getWapper(), file);
                    }
                } else {
                    mArticleAdapter.add(at.getArticles());
                }
                // Paging state always comes from the finished task, so the next load-more
                // continues from whatever page the server says it returned.
                pageOfArticle = at.getPage();
                searchidOfArticle = at.getSearchid();
                totalpageOfArticle = at.getTotalpage();
                sinceTimeOfArticle = at.getSincetime();
                // With a single page there is nothing more to load, so the footer is removed for
                // good. Otherwise it stays attached but hidden until the next load-more shows it.
                if (mArticleListView.getFooterViewsCount() > 0
                        && totalpageOfArticle <= 1) {
                    mArticleListView.removeFooterView(mArticleFooterView);
                }
                mArticleFooterView.setVisibility(View.GONE);
                mArticleListView.setVisibility(View.VISIBLE);
            } else {
                // Only a failed refresh falls back to the cache. A failed load-more leaves the
                // list and paging unchanged.
                if (isRefresh) {// 如果是下拉刷新时读取数据时候错误
                    String cachePath = DirUtil
                            .getStoragePath(ARTICLE_CACHE_PATH) + currentType;
                    Object obj = Utility.deserializationOfObject(new File(
                            cachePath));
                    ArticleWapper wapper = null;
                    // The instanceof check also rejects null, so a missing file or one holding
                    // another type just skips the restore.
                    if (obj != null && obj instanceof ArticleWapper) {
                        wapper = (ArticleWapper) obj;
                    }
                    if (wapper != null) {
                        mArticleAdapter.refresh(wapper.getArticles());
                        pageOfArticle = wapper.getPage();
                        searchidOfArticle = wapper.getSearchId();
                        totalpageOfArticle = wapper.getTotalPage();
                        sinceTimeOfArticle = wapper.getSinceTime();
                    }
                    // On this fallback path the footer is removed whatever the page count, so
                    // load-more has no footer to show afterwards.
                    if (mArticleListView.getFooterViewsCount() > 0) {
                        mArticleListView.removeFooterView(mArticleFooterView);
                    }
                    mArticleListView.setVisibility(View.VISIBLE);
                }

            }
            // Ends the pull-to-refresh indicator on every outcome, including load-more and
            // failure.
            mArticleListView.onRefreshComplete();
        }
    };

    /**
     * Marks the tapped article as read in the Markread provider, adding a row only if none exists
     * for its id, and then opens it.
     */
    private AdapterView.OnItemClickListener articleOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Adapter adapter = parent.getAdapter();
            Object obj = adapter.getItem(position);
            if (obj instanceof Article) {
                Article article = (Article) obj;
                ContentValues values = new ContentValues();
                // The id is stored as a string, with isread set to 1.
                values.put("_id", "" + article.getArticleId());
                values.put("isread", 1);
                if (!isExists(article.getArticleId())) {
                    context.getContentResolver().insert(
                            Weibao.Markread.CONTENT_URI, values);
                }
                if (11 == currentType) {
                    mArticleAdapter.refresh();
                }
                Intent intent = new Intent();
                // Type 4 articles open SpecialActivity with their id and title. All others open
                // ArticleActivity through the custom browser action, with the built article URL as
                // data and the Article itself as an extra.
                if (article.getType() == 4) {
                    intent.setClass(context, SpecialActivity.class);
                    intent.putExtra("artid", article.getArticleId());
                    intent.putExtra("title", article.getTitle());
                } else {
                    String url  = HttpRequestHelper.getInstance(context).buildArticleUrl(article.getArticleId());
                    intent.setClass(context, ArticleActivity.class);
                    intent.setAction("ACTION.MMQ.BROWSER");
                    intent.setData(Uri.parse(url));
                    intent.putExtra("article", article);
                }
                context.startActivity(intent);
            }
        }
    };

    private NewsAdapter mWeibaoAdapter;
    private GenericTask mWeibaoTask;
    private View vWeibao;
    private View vArticle;
    /**
     * Preference keys for the new-message flags. Their values match the tab type numbers 11 and
     * 12.
     */
    private final String checkTab1 = "11";
    private final String checkTab2 = "12";
    /**
     * News paging state. pageOfNews starts at 1, and the scroll listener advances it before
     * requesting the next page.
     */
    private int pageOfNews = 1;
    private int totalpageOfNews = 0;
    private String sinceTimeOfNews = "";
    /**
     * Shared by both tabs. Whoever starts a request sets it, and the listener reads it when the
     * request completes: true means replace the list and cache it, false means append. The news
     * listener clears it after a successful refresh; the article listener does not.
     */
    private boolean isRefresh = true;
    private TaskListener mWeibaoTaskListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "NewsTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            try {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
            }
            TaskResultHandler.handerMessage(context, result);
            NewsTask nt = (NewsTask) task;
            if (TaskResult.OK == result) {
                // Paging fields are copied before the branch, so refresh and append both update
                // them.
                sinceTimeOfNews = nt.getSincetime();
                totalpageOfNews = nt.getTotalPage();
                pageOfNews = nt.getPage();
                if (isRefresh) {
                    mWeibaoAdapter.refresh(nt.getNewss());
                    isRefresh = false;
                    String cachePath = DirUtil
                            .getStoragePath(ARTICLE_CACHE_PATH) + currentType;
                    if (cachePath != null) {
                        File file = new File(cachePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        Utility.serializationOfObject(nt.getWapper(), file);
                    }
                } else {
                    mWeibaoAdapter.addNews(nt.getNewss());
                }
                if (mWeibaoListView.getFooterViewsCount() > 0
                        && totalpageOfNews <= 1) {
                    mWeibaoListView.removeFooterView(mFooterView);
                }
                mWeibaoListView.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.GONE);
            } else {
                // A failed news refresh first tries the cache. When nothing usable is cached, the
                // error view replaces the list.
                if (isRefresh) {
                    String cachePath = DirUtil
                            .getStoragePath(ARTICLE_CACHE_PATH) + currentType;
                    Object obj = Utility.deserializationOfObject(new File(
                            cachePath));
                    NewsWapper wapper = null;
                    if (obj != null && obj instanceof NewsWapper) {
                        wapper = (NewsWapper) obj;
                    }
                    if (wapper == null) {
                        setErrorView();
                    } else {
                        mWeibaoAdapter.refresh(wapper.getNewss());
                        sinceTimeOfNews = wapper.getSinceTime();
                        pageOfNews = wapper.getPage();
                        totalpageOfNews = wapper.getTotalPage();
                        // After a cache restore the footer is handled as on success: it is removed
                        // when there is only one page and hidden otherwise.
                        if (mWeibaoListView.getFooterViewsCount() > 0
                                && totalpageOfNews <= 1) {
                            mWeibaoListView.removeFooterView(mFooterView);
                        }
                        mFooterView.setVisibility(View.GONE);
                        mWeibaoListView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Always ends the pull indicator, as the article listener does.
            mWeibaoListView.onRefreshComplete();
        }

    };


    /**
     * The context must be a HomeActivity, because the cast fails for any other Context. The
     * listener starts on the news tab.
     */
    public TabInformationChangeListener(Context context) {
        this.context = (HomeActivity) context;
        this.currentType = 12;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = context.getResources();
    }

    /**
     * Only ViewChangeEvent is handled, and its new value must be an Integer. Types 10, 11 and 12
     * show this screen and restart both carousels that exist. Any other type stops them, for
     * example when another screen is selected.
     */
    public void propertyChange(PropertyChangeEvent event) {
        if (event instanceof ViewChangeEvent) {
            // Unboxing here means a null new value throws.
            int type = (Integer) event.getNewValue();
            if (type == 10 || type == 11
                    || type == 12) {
                ViewChangeEvent changeEvent = (ViewChangeEvent) event;
                ViewGroup container = (ViewGroup) changeEvent.getView();
                viewChange(type, container);
                if (carouselAdOfArticle != null) {
                    carouselAdOfArticle.startAd();
                }
                if (carouselAdOfWeibo != null) {
                    carouselAdOfWeibo.startAd();
                }
            } else {
                if (carouselAdOfArticle != null) {
                    carouselAdOfArticle.stopAd();
                }
                if (carouselAdOfWeibo != null) {
                    carouselAdOfWeibo.stopAd();
                }
            }
        }
    }

    /**
     * A null container is ignored. Type 10 keeps the last tab, so after viewing articles a type 10
     * event brings back the article tab rather than the news tab.
     */
    private void viewChange(int type, ViewGroup container) {
        if (container == null)
            return;
        if (type != 10) {
            currentType = type;
        }
        currentContainer = container;
        View view = null;
        // Existing adapters are notified so their rows rebind before the view is put back into the
        // container.
        if (mArticleAdapter != null) {
            mArticleAdapter.notifyDataSetChanged();
        }
        if (mWeibaoAdapter != null) {
            mWeibaoAdapter.notifyDataSetChanged();
            // mWeibaoListView is always set whenever mWeibaoAdapter is, because both are assigned
            // in getWeibaoContentView.
            mWeibaoListView.requestFocus();
        }

        // currentType can only be 11 or 12 here, because events and tab clicks only pass 10, 11 or
        // 12, and 10 is never stored.
        switch (currentType) {
            case 11:
                view = this.getArticleContentView();
                break;
            case 12:
                view = this.getWeibaoContentView();
                break;
            default:
                break;
        }

        container.removeAllViews();
        container.addView(view);
        // updateViews must run first, because it looks up the badge images that refreshNewMessage
        // then reads.
        updateViews();
        refreshNewMessage(currentType);
    }

    /**
     * Shows the popular-header variant and binds its tab and search buttons again. When the
     * activity's canRefresh flag is set for the current tab, it shows the cache at once, then
     * requests fresh data and ads. It clears the flag, so later tab switches reuse the loaded
     * lists.
     */
    private void updateViews() {
        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(context, "加载中...");
        }
        context.findViewById(R.id.home_ll_header_root).setVisibility(
                View.VISIBLE);
        context.findViewById(R.id.header_popular).setVisibility(View.VISIBLE);
        context.findViewById(R.id.header_mmq)
                .setVisibility(View.GONE);
        context.findViewById(R.id.header_daily_benefits)
                .setVisibility(View.GONE);
        context.findViewById(R.id.header_default).setVisibility(View.GONE);
        tabArticle = (Button) context
                .findViewById(R.id.header_btn_three);
        tabWeibao = (Button) context
                .findViewById(R.id.header_btn_one);
        mTab1NewMsg = (ImageView) context
                .findViewById(R.id.header_newmsg_one);
        mTab2NewMsg = (ImageView) context
                .findViewById(R.id.header_newmsg_three);
        context.findViewById(R.id.header_btn_search).setOnClickListener(
                tabClickListener);
        tabArticleDrawable = res
                .getDrawable(R.drawable.icon_header_right_btn_normal);
        tabArticleFocusDrawable = res
                .getDrawable(R.drawable.icon_header_right_btn_selected);
        tabWeibaoDrawable = res
                .getDrawable(R.drawable.icon_header_left_btn_normal);
        tabWeibaoFocusDrawable = res
                .getDrawable(R.drawable.icon_header_left_btn_selected);
        // Both tab buttons get tabClickListener. The selected tab's button is then given a
        // TitlebarOnClickListener instead, so tapping the current tab does not go through
        // tabClickListener.
        tabArticle.setOnClickListener(tabClickListener);
        tabWeibao.setOnClickListener(tabClickListener);
        tabArticle.setEnabled(true);
        tabWeibao.setEnabled(true);
        switch (currentType) {
            case 11:
                tabArticle.setBackgroundDrawable(tabArticleFocusDrawable);
                tabWeibao.setBackgroundDrawable(tabWeibaoDrawable);
                tabArticle.setOnClickListener(new TitlebarOnClickListener());
                // The flag is cleared before the request is made, so a failed load does not repeat
                // on the next tab switch. Pull-to-refresh or the error view remain the way to
                // retry.
                if (context.canRefresh(currentType)) {
                    String cachePath = DirUtil
                            .getStoragePath(ARTICLE_CACHE_PATH) + "11";
                    Object obj = Utility.deserializationOfObject(new File(
                            cachePath));
                    ArticleWapper wapper = null;
                    if (obj instanceof ArticleWapper) {
                        wapper = (ArticleWapper) obj;
                    }
                    if (wapper != null) {
                        mArticleAdapter.refresh(wapper.getArticles());
                        mArticleListView.setVisibility(View.VISIBLE);
                    }
                    context.setCanRefresh(currentType, false);
                    try {
                        loadingDialog.show();
                    } catch (Exception e) {
                    }
                    isRefresh = true;
                    // The initial article load asks for page 0 with searchid 0 and an empty
                    // sincetime. The pull-to-refresh request asks for page 1.
                    doRetrieveArticle(currentType, 0, 0, "");
                    getAd();
                }
                break;

            case 12:
                tabArticle.setBackgroundDrawable(tabArticleDrawable);
                tabWeibao.setBackgroundDrawable(tabWeibaoFocusDrawable);
                tabWeibao.setOnClickListener(new TitlebarOnClickListener());
                // Same as the article case, but the first news load asks for page 1 with sincetime
                // "0".
                if (context.canRefresh(currentType)) {
                    String cachePath = DirUtil
                            .getStoragePath(ARTICLE_CACHE_PATH) + "12";
                    Object obj = Utility.deserializationOfObject(new File(
                            cachePath));
                    NewsWapper wapper = null;
                    if (obj instanceof NewsWapper) {
                        wapper = (NewsWapper) obj;
                    }
                    if (wapper != null) {
                        mWeibaoAdapter.refresh(wapper.getNewss());
                        mWeibaoListView.setVisibility(View.VISIBLE);
                    }
                    context.setCanRefresh(currentType, false);
                    try {
                        loadingDialog.show();
                    } catch (Exception e) {
                    }
                    isRefresh = true;
                    loadingDialog.show();
                    doRetrieveWeibao(0, 0, 1, "0");
                    getAd();

                }
                break;
            default:
                break;
        }
    }

    /**
     * Dismissal is guarded and any exception is swallowed, so a dialog whose window has already
     * gone cannot crash the listeners.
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
     * Builds the news tab only once and reuses it afterwards. The day or night colors are applied
     * again on every call, so a change of mode takes effect on the next tab switch.
     */
    private View getWeibaoContentView() {
        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(context, "加载中...");
        }
        if (mFooterView == null) {
            mFooterView = mInflater.inflate(
                    R.layout.listview_footer_loading, null);
        }
        // On reuse only the list reference is refreshed. The listeners, headers and adapter from
        // the first build stay attached.
        if (vWeibao != null)
            mWeibaoListView = (PullToRefreshListView) vWeibao
                    .findViewById(R.id.home_content_listview);
        else {
            vWeibao = mInflater.inflate(
                    R.layout.home_content_news, null);
            vWeibao.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            mWeibaoListView = (PullToRefreshListView) vWeibao
                    .findViewById(R.id.home_content_listview);
            // The list stays hidden until cached or network data makes it visible.
            mWeibaoListView.setVisibility(View.GONE);

            carouselAdOfWeibo = new CarouselAd(context);
            carouselAdOfWeibo.setHandler(handlerOfWeibo);
            View adView = carouselAdOfWeibo.getAdView();
            // The carousel is a list header, so adapter positions are offset by the header count.
            // The item click listener subtracts that count.
            mWeibaoListView.addHeaderView(adView);
            mWeibaoListView.addFooterView(mFooterView);
            mFooterView.setVisibility(View.GONE);
            mWeibaoAdapter = new NewsAdapter(context);
            mWeibaoListView.setAdapter(mWeibaoAdapter);
            mWeibaoListView
                    .setOnItemClickListener(OnWeibaoItemClickListener);
            mWeibaoListView
                    .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                        // A pull always restarts from page 1 with sincetime "0" and reloads the
                        // ads.
                        public void onRefresh(PullToRefreshListView list) {
                            isRefresh = true;
                            doRetrieveWeibao(0, 0, 1, "0");
                            getAd();
                        }
                    });
            mWeibaoListView
                    .setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view,
                                                         int scrollState) {
                            switch (scrollState) {
                                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                    // Load-more needs four things: the list is idle, the last
                                    // visible row is the last item (footer included), more pages
                                    // remain, and no news task is running. For example, with
                                    // pageOfNews 2 and totalpageOfNews 5 it requests page 3.
                                    if ((view.getLastVisiblePosition() == view
                                            .getCount() - 1)
                                            && (pageOfNews < totalpageOfNews)
                                            && (mWeibaoTask == null || mWeibaoTask.getStatus() != AsyncTask.Status.RUNNING)) {
                                        ++pageOfNews;
                                        isRefresh = false;
                                        doRetrieveWeibao(0, 0, pageOfNews,
                                                sinceTimeOfNews);
                                    }
                                    break;
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view,
                                             int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount) {

                        }
                    });
        }
        if (Preferences.isNightModel()) {
            vWeibao.setBackgroundColor(context.getResources().getColor(
                    R.color.night_bg));
            mWeibaoListView.setBackgroundColor(context.getResources().getColor(
                    R.color.night_bg));
            mWeibaoListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line_night));
            mWeibaoListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item_night));
            ((TextView) mFooterView.findViewById(R.id.tvLoading))
                    .setTextColor(context.getResources().getColor(R.color.night_title));
        } else {
            vWeibao.setBackgroundResource(R.drawable.bg);
            mWeibaoListView.setBackgroundResource(R.drawable.bg);
            mWeibaoListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line));
            mWeibaoListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item));
            ((TextView) mFooterView.findViewById(R.id.tvLoading))
                    .setTextColor(context.getResources().getColor(R.color.black));
        }
        return vWeibao;
    }

    /**
     * Opens the tapped news item. intoPosition is the row's index among the news items: with one
     * header, a tap at position 3 sends 2.
     */
    private AdapterView.OnItemClickListener OnWeibaoItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Adapter adapter = parent.getAdapter();
            Object obj = adapter.getItem(position);
            if (obj instanceof News) {
                Intent intent = new Intent(context, NewsActivity.class);
                intent.putExtra("news", (News) obj);
                intent.putExtra("intoPosition",
                        position - mWeibaoListView.getHeaderViewsCount());
                context.startActivity(intent);
            }
        }
    };

    /**
     * Builds the article tab once, mirroring the news tab. Here auto load-more also depends on the
     * application's isAutoLoadMore setting, and the running-task check is left to
     * doRetrieveArticle.
     */
    private View getArticleContentView() {
        if (mArticleFooterView == null) {
            mArticleFooterView = mInflater.inflate(
                    R.layout.listview_footer_loading, null);
        }
        if (vArticle != null)
            mArticleListView = (PullToRefreshListView) vArticle
                    .findViewById(R.id.home_content_listview);
        else {
            vArticle = mInflater.inflate(
                    R.layout.home_content_article, null);
            vArticle.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            mArticleListView = (PullToRefreshListView) vArticle
                    .findViewById(R.id.home_content_listview);
            mArticleAdapter = new ArticleAdapter(context);
            mArticleListView.setVisibility(View.GONE);

            carouselAdOfArticle = new CarouselAd(context);
            carouselAdOfArticle.setHandler(handlerOfArticle);
            View adView = carouselAdOfArticle.getAdView();
            mArticleListView.addHeaderView(adView);
            mArticleListView.addFooterView(mArticleFooterView);
            mArticleFooterView.setVisibility(View.GONE);
            mArticleListView.setAdapter(mArticleAdapter);
            mArticleListView
                    .setOnItemClickListener(articleOnItemClickListener);
            mArticleListView
                    .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                        public void onRefresh(PullToRefreshListView list) {
                            // Ads are requested before the refresh, and the refresh asks for page
                            // 1 with the original searchid and sincetime cleared.
                            getAd();
                            isRefresh = true;
                            doRetrieveArticle(currentType, 1, 0, "");
                        }
                    });
            mArticleListView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            mArticleListView
                    .setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view,
                                                         int scrollState) {
                            switch (scrollState) {
                                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                    Context content = view.getContext();
                                    WeibaoApplication weibao = (WeibaoApplication) content
                                            .getApplicationContext();
                                    // Example: with pageOfArticle 1 and totalpageOfArticle 3, an
                                    // idle scroll to the bottom requests page 2.
                                    if ((view.getLastVisiblePosition() == view
                                            .getCount() - 1)
                                            && weibao.isAutoLoadMore()
                                            && (pageOfArticle < totalpageOfArticle)) {
                                        isRefresh = false;
                                        doRetrieveArticle(currentType,
                                                pageOfArticle + 1,
                                                searchidOfArticle,
                                                sinceTimeOfArticle);
                                    }
                                    break;
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view,
                                             int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount) {

                        }
                    });
        }
        if (Preferences.isNightModel()) {
            vArticle.setBackgroundColor(context.getResources().getColor(
                    R.color.night_bg));
            mArticleListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line_night));
            mArticleListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item_night));
            ((TextView) mArticleFooterView.findViewById(R.id.tvLoading))
                    .setTextColor(context.getResources().getColor(R.color.night_title));
        } else {
            vArticle.setBackgroundResource(R.drawable.bg);
            mArticleListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line));
            mArticleListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item));
            ((TextView) mArticleFooterView.findViewById(R.id.tvLoading))
                    .setTextColor(context.getResources().getColor(R.color.black));
        }
        return vArticle;
    }

    /**
     * Header button handler. header_btn_one shows news (12), header_btn_three shows articles (11),
     * and the search button opens SearchActivity.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (v.getId() == R.id.header_btn_one) {
                viewChange(12, currentContainer);
                refreshNewMessage(12);
            } else if (v.getId() == R.id.header_btn_three) {
                viewChange(11, currentContainer);
                refreshNewMessage(11);
            } else if (v.getId() == R.id.header_btn_search) {
                context.startActivity(new Intent(context, SearchActivity.class));
            }
        }
    };

    /**
     * Skipped while an ad task is still running. Each call starts a new AdTask whose "type"
     * parameter depends on the current tab. A tab type outside 11, 12 and 13 sends no type at all.
     */
    private void getAd() {
        if (mAdTask == null
                || mAdTask.getStatus() != AsyncTask.Status.RUNNING) {
            mAdTask = new AdTask(context);
            TaskParams params = new TaskParams();
            switch (currentType) {
                case 11:
                    params.put("type", 98);
                    break;
                case 12:
                    params.put("type", 97);
                    break;
                case 13:
                    params.put("type", 1);
                    break;
            }
            mAdTask.setListener(mAdTaskListener);
            mAdTask.execute(params);
        }
    }

    private void doRetrieveArticle(int currentType, int page, int searchid,
                                   String sincetime) {
        // Skipped while an article task is running. For type 11, pages past the known total are
        // dropped: page 3 with a total of 2 returns without executing. The unstarted task left in
        // mArticleTask is not RUNNING, so it does not block the next call.
        if (mArticleTask == null
                || mArticleTask.getStatus() != AsyncTask.Status.RUNNING) {
            mArticleTask = new ArticleTask(context);
            if (currentType == 11) {
                mArticleTask.setListener(mArticleTaskListener);
                if (page > totalpageOfArticle)
                    return;
            }
            // Only load-more shows the footer, because a refresh uses the dialog or the pull
            // indicator instead.
            if (!isRefresh)
                mArticleFooterView.setVisibility(View.VISIBLE);
            TaskParams params = new TaskParams();
            params.put("type", currentType);
            params.put("p", page);
            params.put("sid", searchid);
            params.put("st", sincetime);
            mArticleTask.execute(params);
        }
    }

    private void doRetrieveWeibao(int maxId, int sinceId, int page,
                                  String sincetime) {
        // Skipped while a news task is running. Unlike the article call, every number is sent as a
        // string, and a new task and listener are always attached before execute.
        if (mWeibaoTask == null
                || mWeibaoTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (!isRefresh) {
                mFooterView.setVisibility(View.VISIBLE);
            }
            TaskParams params = new TaskParams();
            params.put("max_id", String.valueOf(maxId));
            params.put("since_id", String.valueOf(sinceId));
            params.put("st", sincetime);
            params.put("p", "" + page);
            mWeibaoTask = new NewsTask(context);
            mWeibaoTask.setListener(mWeibaoTaskListener);
            mWeibaoTask.execute(params);
        }
    }

    /**
     * Hides the news list and shows the activity's error view. Reload restores the list, shows the
     * dialog, and requests ads and page pageOfNews with sincetime "0". Setting isRefresh after
     * execute still comes before the result, because onPostExecute runs later on the main thread.
     */
    public void setErrorView() {

        final View showView = mWeibaoListView;
        final View errorView = context.findViewById(R.id.error_view);
        errorView.setVisibility(View.VISIBLE);
        showView.setVisibility(View.GONE);

        final Button btn = (Button) context.findViewById(R.id.btn_reload);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadingDialog.show();
                errorView.setVisibility(View.GONE);
                showView.setVisibility(View.VISIBLE);
                getAd();
                doRetrieveWeibao(0, 0, pageOfNews, "0");
                isRefresh = true;
            }
        });
    }

    // 查询数据库判断是否已存在该条记录
    private boolean isExists(long id) {
        // Looks up Markread rows by _id. Any matching row counts as existing, so duplicate taps
        // never insert a second read mark.
        boolean isExists = false;
        String selection = "_id = " + id;
        Cursor c = context.getContentResolver().query(
                Weibao.Markread.CONTENT_ID_URI, null,
                selection, null, null);
        if (c.getCount() != 0) {
            isExists = true;
        }
        return isExists;
    }

    // 新消息显示在更新
    public void refreshNewMessage(int contentType) {
        // Reads both flags, clears and commits the flag of the tab being shown, then sets the
        // badges. Key "12" drives header_newmsg_one beside the news button, and key "11" drives
        // header_newmsg_three beside the article button. Example: with both flags true and
        // contentType 12, the news badge hides and the article badge stays visible.
        SharedPreferences prefCheck = WeibaoApplication.mCheckUpdatePref;
        boolean nTab1 = prefCheck.getBoolean(checkTab1, false);
        boolean nTab2 = prefCheck.getBoolean(checkTab2, false);
        switch (contentType) {
            case 11:
                nTab1 = false;
                prefCheck.edit().putBoolean(checkTab1, false).commit();
                break;
            case 12:
                nTab2 = false;
                prefCheck.edit().putBoolean(checkTab2, false).commit();
                break;
            default:
                break;
        }
        // INVISIBLE rather than GONE keeps each badge's space, so the header layout does not shift
        // when a badge toggles.
        if (nTab2) {
            mTab1NewMsg.setVisibility(View.VISIBLE);
        } else {
            mTab1NewMsg.setVisibility(View.INVISIBLE);
        }
        if (nTab1) {
            mTab2NewMsg.setVisibility(View.VISIBLE);
        } else {
            mTab2NewMsg.setVisibility(View.INVISIBLE);
        }
    }
}
