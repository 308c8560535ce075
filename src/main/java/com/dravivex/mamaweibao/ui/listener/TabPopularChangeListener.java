/*
 * Hosts the three-tab "popular" area of the home screen: tab 11 shows an article list with ads,
 * tab 12 a news ("weibao") list, and tab 13 a second article-style list. A ViewChangeEvent sets
 * currentType, swaps the matching lazily built content view into the container, restyles the
 * shared header and, when the activity allows it, shows cached data before starting a background
 * fetch. Background tasks report back through TaskListener callbacks, which replace or append list
 * items depending on the shared isRefresh flag, store paging cursors, and write or read a
 * serialized cache file named after the tab code. Only one task per list runs at a time.
 */
package com.dravivex.mamaweibao.ui.listener;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.dravivex.widget.PullToRefreshListViewForAD;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class TabPopularChangeListener implements PropertyChangeListener {
    /**
     * Cast from the constructor argument, so the listener only works when created with a
     * HomeActivity; its canRefresh/setCanRefresh flags gate the first network load per tab.
     */
    private HomeActivity context;

    /**
     * Paging cursor for tab 11, overwritten from each successful ArticleTask or from the cached
     * wrapper. Load-more asks for pageOfArticle + 1, and doRetrieveArticle drops any page above
     * totalpageOfArticle, which starts at 2 until the server reports a real total.
     */
    private int pageOfArticle;
    private int totalpageOfArticle = 2;
    private String sinceTimeOfArticle = "";

    /**
     * Same paging cursor for tab 13, kept apart so scrolling one list does not move the other's
     * position.
     */
    private int pageOfVideo;
    private int totalpageOfVideo = 2;
    private String sinceTimeOfVideo = "";

    /**
     * News page counter, starting at 1. The scroll listener increments it before each load-more
     * request; a refresh always asks for page 1.
     */
    private int pageOfNews = 1;
    private int totalpageOfNews = 0;
    private String sinceTimeOfNews = "";
    /**
     * Search ids returned by each task and sent back as "sid" on the next load-more so the server
     * continues the same result set.
     */
    private int searchidOfArticle;
    private int searchidOfNews;
    private int searchidOfVideo;

    private ViewGroup currentContainer;
    private View vArticle;
    private View vWeibao;
    private View vVideo;
    /**
     * One footer view shared by all three lists; callers check getFooterViewsCount before removing
     * it, and it is added only for load-more requests.
     */
    private View mFooterView;
    private Dialog loadingDialog;
    private PullToRefreshListViewForAD mArticleListView;
    private PullToRefreshListView mVideoListView;
    private PullToRefreshListView mWeibaoListView;

    private ArticleAdapter mArticleAdapter;
    private ArticleAdapter mVideoAdapter;
    private NewsAdapter mWeibaoAdapter;

    /**
     * Active tab code: 11, 12 or 13. It picks the content view, the header highlight, the ad type
     * and which article task and adapter a request uses.
     */
    private int currentType;
    /**
     * One handle per kind of request; each retrieve method starts a new task only when the
     * previous one is not RUNNING, so repeated scroll or pull events do not start parallel loads.
     */
    private GenericTask mAdTask;
    private GenericTask mArticleTask;
    private GenericTask mVideoTask;
    private GenericTask mWeibaoTask;

    /**
     * Tab codes as strings, used both as cache file names under the article storage path and as
     * keys in the new-message preferences.
     */
    private final String checkTab1 = "11";
    private final String checkTab2 = "12";
    private final String checkTab3 = "13";

    private Button tabArticle;
    private Button tabWeibao;
    private Button tabVideo;

    /**
     * Header badges looked up again on every updateViews; refreshNewMessage needs them, which is
     * why viewChange calls it only after updateViews.
     */
    private ImageView mTab1NewMsg, mTab2NewMsg, mTab3NewMsg;

    private Drawable tabArticleDrawable;
    private Drawable tabArticleFocusDrawable;
    private Drawable tabWeibaoDrawable;
    private Drawable tabWeibaoFocusDrawable;
    private Drawable tabVideoDrawable;
    private Drawable tabVideoFocusDrawable;
    private Resources res;

    /**
     * Each list starts GONE and is made visible once, on first data from the server or the cache;
     * these flags stop that from being repeated.
     */
    private boolean hasInitArticleView = false;
    private boolean hasInitWeibaoView = false;
    private boolean hasInitVideoView = false;

    /**
     * Copy of every news item currently in the weibao adapter. The item click handler indexes into
     * it, so it must stay in step with the adapter: cleared on refresh and appended on load-more.
     */
    private ArrayList<News> newsList;
    /**
     * False when the last news response returned a since id of 0, which stops the scroll listener
     * from requesting more pages.
     */
    private boolean canLoadMore = true;
    /**
     * Set once the weibao list is made visible after the first non-empty result.
     */
    private boolean hasAddSearchHeader = false;
    /**
     * Cursor pair from the last news response, sent back as since_id and st on the next load-more.
     */
    private int currentSinceId = 0;
    private String sincetime = "";
    /**
     * Shared by all three lists: true means the next result replaces the list, rewrites the cache
     * and fetches an ad; false means results are appended and the loading footer is shown.
     */
    private boolean isRefresh = true;

    private LayoutInflater mInflater;
    public TabPopularChangeListener(Context context){

        this.context = (HomeActivity)context;
        // Tab 11 is the default, so a first event of type 10 opens the article list.
        this.currentType = 11;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = context.getResources();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only ViewChangeEvents with new value 10 to 13 are handled; other codes belong to other
        // listeners. The new value is unboxed as an Integer, so a non-Integer value would throw.
        if (event instanceof ViewChangeEvent) {
            int type = (Integer) event.getNewValue();
            if(type==10 || type==11 || type==12 || type==13){
                ViewChangeEvent changeEvent = (ViewChangeEvent)event;
                ViewGroup container = (ViewGroup) changeEvent.getView();
                viewChange(type,container);
            }
        }
    }

    private void viewChange(int type, ViewGroup container) {
        if (container != null) {
            // Type 10 redraws whichever tab is already selected; 11 to 13 select that tab.
            if(type!=10){
                currentType = type;
            }
            currentContainer = container;
            View view = null;
            //notify ui
            if(mArticleAdapter!=null){
                mArticleAdapter.notifyDataSetChanged();
            }
            if(mVideoAdapter!=null){
                mVideoAdapter.notifyDataSetChanged();
            }
            if(mWeibaoAdapter!=null){
                mWeibaoAdapter.notifyDataSetChanged();
                mWeibaoListView.requestFocus();
            }

            //set a new view for target container
            switch (currentType) {
                case 11:
                    view = getArticleContentView();
                    break;
                case 12:
                    view = getWeibaoContentView();
                    break;
                case 13:
                    view =getVideoContentView();
                    break;
            }
            // Removing all children first matters because the cached content views are reused; a
            // view can have only one parent.
            container.removeAllViews();
            container.addView(view);
            // Runs after the content view exists, so the cache preload inside it can use the
            // adapter and list view for the chosen tab.
            updateViews();

            refreshNewMessage(currentType);
        }
    }

    private void updateViews() {
         // Created lazily here as well as in getWeibaoContentView, because tabs 11 and 13 reach
         // the loadingDialog.show() calls below without passing through that method.
         if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(
                    context, "加载中...");
        }
        // Shows the popular header and hides the other header variants that share the same root in
        // the activity layout.
        context.findViewById(R.id.home_ll_header_root).setVisibility(View.VISIBLE);
        context.findViewById(R.id.header_popular).setVisibility(View.VISIBLE);
        context.findViewById(R.id.header_mmq).setVisibility(View.GONE);
        context.findViewById(R.id.header_daily_benefits).setVisibility(View.GONE);
        context.findViewById(R.id.header_default).setVisibility(View.GONE);
        tabArticle = (Button)context.findViewById(R.id.header_btn_one);
        tabWeibao = (Button)context.findViewById(R.id.header_btn_two);
        tabVideo = (Button)context.findViewById(R.id.header_btn_three);

        mTab1NewMsg = (ImageView) context.findViewById(R.id.header_newmsg_one);
        mTab2NewMsg = (ImageView) context.findViewById(R.id.header_newmsg_two);
        mTab3NewMsg = (ImageView) context.findViewById(R.id.header_newmsg_three);

        context.findViewById(R.id.header_btn_search).setOnClickListener(tabClickListener);
        LinearLayout l = (LinearLayout) context.findViewById(R.id.header_popular);
        RelativeLayout left = (RelativeLayout) context.findViewById(R.id.header_left);
        RelativeLayout center = (RelativeLayout) context.findViewById(R.id.header_center);
        RelativeLayout right = (RelativeLayout) context.findViewById(R.id.header_right);
        // Night mode changes only the top bar background; the button drawables and selectors are
        // the same resources in both branches.
        if (Preferences.isNightModel()) {
            l.setBackgroundResource(R.drawable.ic_topbar_night);
            tabArticleDrawable = res.getDrawable(R.drawable.icon_header_left_btn_normal);
            tabArticleFocusDrawable = res.getDrawable(R.drawable.icon_header_left_btn_selected);
            tabWeibaoDrawable = res.getDrawable(R.drawable.icon_header_center_btn_normal);
            tabWeibaoFocusDrawable = res.getDrawable(R.drawable.icon_header_center_btn_selected);
            tabVideoDrawable = res.getDrawable(R.drawable.icon_header_right_btn_normal);
            tabVideoFocusDrawable = res.getDrawable(R.drawable.icon_header_right_btn_selected);

            left.setBackgroundResource(R.drawable.selector_btn_header_left);
            center.setBackgroundResource(R.drawable.selector_btn_header_center);
            right.setBackgroundResource(R.drawable.selector_btn_header_right);



        } else {
            l.setBackgroundResource(R.drawable.ic_topbar);

            tabArticleDrawable = res.getDrawable(R.drawable.icon_header_left_btn_normal);
            tabArticleFocusDrawable = res.getDrawable(R.drawable.icon_header_left_btn_selected);
            tabWeibaoDrawable = res.getDrawable(R.drawable.icon_header_center_btn_normal);
            tabWeibaoFocusDrawable = res.getDrawable(R.drawable.icon_header_center_btn_selected);
            tabVideoDrawable = res.getDrawable(R.drawable.icon_header_right_btn_normal);
            tabVideoFocusDrawable = res.getDrawable(R.drawable.icon_header_right_btn_selected);

            left.setBackgroundResource(R.drawable.selector_btn_header_left);
            center.setBackgroundResource(R.drawable.selector_btn_header_center);
            right.setBackgroundResource(R.drawable.selector_btn_header_right);
        }


        // Every button first gets the tab switcher; the selected tab's button is then given a
        // TitlebarOnClickListener instead, so tapping the active tab does not reload it through
        // viewChange.
        tabArticle.setOnClickListener(tabClickListener);
        tabWeibao.setOnClickListener(tabClickListener);
        tabVideo.setOnClickListener(tabClickListener);

        tabArticle.setEnabled(true);
        tabWeibao.setEnabled(true);
        tabVideo.setEnabled(true);

        switch (currentType) {
            case 11:
                tabArticle.setBackgroundDrawable(tabArticleFocusDrawable);
                tabWeibao.setBackgroundDrawable(tabWeibaoDrawable);
                tabVideo.setBackgroundDrawable(tabVideoDrawable);
                tabArticle.setOnClickListener(new TitlebarOnClickListener());
                // The activity decides whether this tab still needs its initial load. The flag is
                // cleared right away, so coming back to the tab later only redraws it, while
                // pull-to-refresh and load-more fetch new data.
                if(context.canRefresh(currentType)){
                    // Cache file is the storage path plus the tab code, for example ".../article/"
                    // + "11". Cached items are shown at once so the list is not empty while the
                    // network request runs.
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")+checkTab1;
                    Object obj = Utility.deserializationOfObject(new File(cachePath));
                    ArticleWapper oldWapper = null;
                    if(obj instanceof ArticleWapper){
                        oldWapper = (ArticleWapper)obj;
                    }
                    // A missing or unreadable cache, or one holding another type, leaves oldWapper
                    // null, and the list stays hidden until the fetch returns.
                    if(oldWapper!=null){
                        mArticleAdapter.refresh(oldWapper.getArticles());
                        mArticleListView.setVisibility(View.VISIBLE);
                        hasInitArticleView = true;
                    }
                    // Any failure from show() is ignored, so a missing window does not prevent the
                    // request from being sent.
                    context.setCanRefresh(currentType,false);
                    try {
                        loadingDialog.show();
                    }catch(Exception e){

                    }
                    isRefresh = true;
                    // Page 0 with empty search id and since time asks for the first page;
                    // isRefresh set just before means the result replaces the cached items.
                    doRetrieveArticle(currentType,0,0,"");
                }
                break;
            case 12:
                tabArticle.setBackgroundDrawable(tabArticleDrawable);
                tabWeibao.setBackgroundDrawable(tabWeibaoFocusDrawable);
                tabVideo.setBackgroundDrawable(tabVideoDrawable);
                tabWeibao.setOnClickListener(new TitlebarOnClickListener());

                if(context.canRefresh(currentType)){
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")+checkTab2;
                    Object obj = Utility.deserializationOfObject(new File(cachePath));
                    NewsWapper oldWapper = null;
                    if(obj instanceof NewsWapper){
                        oldWapper = (NewsWapper)obj;
                    }
                    if(oldWapper!=null){
                        mWeibaoAdapter.refresh(oldWapper.getNewss());
                        mWeibaoListView.setVisibility(View.VISIBLE);
                        hasInitWeibaoView = true;
                    }
                    context.setCanRefresh(currentType,false);
                    try {
                        loadingDialog.show();
                    }catch(Exception e){

                    }
                    isRefresh = true;
                    // News refresh starts at page 1 with zero ids, and its result replaces the
                    // cached items shown just above.
                    doRetrieveWeibao(0,0,1,"");
                }
                break;

            case 13:
                tabArticle.setBackgroundDrawable(tabArticleDrawable);
                tabWeibao.setBackgroundDrawable(tabWeibaoDrawable);
                tabVideo.setBackgroundDrawable(tabVideoFocusDrawable);
                tabVideo.setOnClickListener(new TitlebarOnClickListener());
                if(context.canRefresh(currentType)){
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")+checkTab3;
                    Object obj = Utility.deserializationOfObject(new File(cachePath));
                    ArticleWapper oldWapper = null;
                    if(obj instanceof ArticleWapper){
                        oldWapper = (ArticleWapper)obj;
                    }
                    if(oldWapper!=null){
                        mVideoAdapter.refresh(oldWapper.getArticles());
                        mVideoListView.setVisibility(View.VISIBLE);
                        hasInitVideoView = true;
                    }
                    context.setCanRefresh(currentType,false);
                    try {
                        loadingDialog.show();
                    }catch(Exception e){

                    }
                    isRefresh = true;
                    // Tab 13 uses the same ArticleTask path as tab 11; doRetrieveArticle chooses
                    // the video task slot and listener because currentType is not 11.
                    doRetrieveArticle(currentType,0,0,"");
                }
                break;
        }
    }

    private void dismissDialog(){
        try{
            // Shared by the article and video listeners; any exception from isShowing or dismiss
            // is swallowed so a result that arrives late cannot crash the callback.
            if(loadingDialog!=null && loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }catch(Exception e){

        }
    }

    /**
     * 微报
     */
    private View getWeibaoContentView() {
        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(
                    context, "加载中...");
        }

        // The footer is created once, by whichever tab view is built first, and then shared by all
        // three lists.
        if(mFooterView == null){
           mFooterView = mInflater.inflate(R.layout.listview_footer_loading,null);
        }
        // On later calls only the list reference is looked up again; adapter, listeners and the
        // hidden-until-loaded state were set on first inflation and are kept.
        if (vWeibao != null) {
            mWeibaoListView = (PullToRefreshListView) vWeibao
                    .findViewById(R.id.home_content_listview);
        } else {
            vWeibao = mInflater.inflate(R.layout.home_content_news, null);
            vWeibao.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            mWeibaoListView = (PullToRefreshListView) vWeibao
                    .findViewById(R.id.home_content_listview);

            // Hidden until the first data arrives, either from the cache preload in updateViews or
            // from mWeibaoTaskListener.
            mWeibaoListView.setVisibility(View.GONE);
            mWeibaoAdapter = new NewsAdapter(context);
            mWeibaoListView.setAdapter(mWeibaoAdapter);
            mWeibaoListView.setOnItemClickListener(OnWeibaoItemClickListener);
            // Pull-to-refresh removes any load-more footer left over, restarts from page 1 and
            // also reloads the ad.
            mWeibaoListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh(PullToRefreshListView view) {

                    isRefresh = true;
                    // isRefresh is set first so the result replaces the list instead of being
                    // appended.
                    if(mWeibaoListView.getFooterViewsCount()>0){
                        mWeibaoListView.removeFooterView(mFooterView);
                    }
                    doRetrieveWeibao(0,0,1,"");
                    getAd();

                }
            });
            mWeibaoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // 0 is AbsListView.SCROLL_STATE_IDLE. More data is requested only when
                    // scrolling stops with the last row visible and the last response had a
                    // nonzero since id.
                    if (scrollState == 0) {
                        if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                            if (canLoadMore) {
                                isRefresh = false;
                                // For example, after page 1 the counter becomes 2 and that page is
                                // requested with the stored since id and since time.
                                pageOfNews += 1;
                                doRetrieveWeibao(0, currentSinceId, pageOfNews, sincetime);
                            }

                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }

            // Styling is applied on every call, not only on first inflation, so a night-mode
            // change shows when the tab is opened again.
            if (Preferences.isNightModel()) {
                vWeibao.setBackgroundColor(context.getResources().getColor(R.color.night_bg));
                mWeibaoListView.setBackgroundColor(context.getResources().getColor(R.color.night_bg));
                mWeibaoListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line_night));
                mWeibaoListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item_night));
                ((TextView)mFooterView.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.night_title));

            } else {
                vWeibao.setBackgroundResource(R.drawable.bg);
                mWeibaoListView.setBackgroundResource(R.drawable.bg);
                mWeibaoListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line));
                mWeibaoListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item));
                ((TextView)mFooterView.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.black));
            }

        return vWeibao;

    }

    /**
     * 视频
     */
    private View getVideoContentView() {
        if(mFooterView == null){
            mFooterView = mInflater.inflate(R.layout.listview_footer_loading,null);
        }
        // Same lazy build as the other tabs, but with an ArticleAdapter and the
        // home_content_article layout, without the ad header list.
        if (vVideo != null) {
            mVideoListView = (PullToRefreshListView) vVideo
                    .findViewById(R.id.home_content_listview);
        }else{
            vVideo =  mInflater.inflate(R.layout.home_content_article,null);
            vVideo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            mVideoListView = (PullToRefreshListView) vVideo.findViewById(R.id.home_content_listview);
            mVideoListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            mVideoAdapter = new ArticleAdapter(context);
            // Hidden until mVideoTaskListener or the cache preload fills it.
            mVideoListView.setVisibility(View.GONE);
            mVideoListView.setAdapter(mVideoAdapter);
            mVideoListView.setOnItemClickListener(articleOnItemClickListener);
            mVideoListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh(PullToRefreshListView view) {
                    // A pull reloads page 0 of the current article type; the listener stores the
                    // new cursors when the result comes back.
                    doRetrieveArticle(currentType,0,0,"");
                    isRefresh = true;
                }
            });
            mVideoListView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));


            mVideoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(
                        AbsListView view, int scrollState) {
                    switch (scrollState) {
                        // 当滚动停止时
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            Context content = view.getContext();
                            WeibaoApplication weibao = (WeibaoApplication) content.getApplicationContext();
                            // Load-more fires only when scrolling stops with the last row visible
                            // and the application's auto-load setting is on.
                            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                                if ((weibao.isAutoLoadMore())) {
                                    // Stops when the next page would reach the total: for instance
                                    // with pageOfVideo 1 and totalpageOfVideo 2, 1 + 1 >= 2, so
                                    // nothing is requested.
                                    if ((pageOfVideo + 1) >= totalpageOfVideo) {

                                    } else {
                                        isRefresh = false;
                                        doRetrieveArticle(currentType,pageOfVideo + 1,
                                                searchidOfVideo, sinceTimeOfVideo);
                                    }
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }

         if (Preferences.isNightModel()) {
            vVideo.setBackgroundColor(context.getResources().getColor(R.color.night_bg));
            mVideoListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line_night));
            mVideoListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item_night));
             ((TextView)mFooterView.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.night_title));

        } else {
            vVideo.setBackgroundResource(R.drawable.bg);
             mVideoListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line));
             mVideoListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item));
             ((TextView)mFooterView.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.black));

        }
        return vVideo;
    }

    /**
     * 文章
     */
    private View getArticleContentView() {
        if(mFooterView==null){
            mFooterView = mInflater.inflate(R.layout.listview_footer_loading,null);
        }
        // Tab 11 uses the ad-capable list type so ads from getAd can be shown; otherwise it is
        // built like the other tabs.
        if(vArticle!=null){
            mArticleListView = (PullToRefreshListViewForAD) vArticle
                    .findViewById(R.id.home_content_listview);
        }else{
            vArticle =  mInflater.inflate(R.layout.home_content_article_ad,null);
            vArticle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            mArticleListView = (PullToRefreshListViewForAD) vArticle
                    .findViewById(R.id.home_content_listview);
            mArticleAdapter = new ArticleAdapter(context);
            mArticleListView.setVisibility(View.GONE);
            mArticleListView.setAdapter(mArticleAdapter);
            mArticleListView.setOnItemClickListener(articleOnItemClickListener);
            mArticleListView.setOnRefreshListener(new PullToRefreshListViewForAD.OnRefreshListener() {
                @Override
                public void onRefresh(PullToRefreshListViewForAD view) {
                    // A pull on this tab refreshes the ad as well as the articles.
                    getAd();
                    doRetrieveArticle(currentType,0,0,"");
                    isRefresh = true;

                }
            });
            mArticleListView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            mArticleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(
                        AbsListView view, int scrollState) {
                    switch (scrollState) {
                        // 当滚动停止时
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            Context content = view.getContext();
                            WeibaoApplication weibao = (WeibaoApplication) content.getApplicationContext();
                            // Unlike tab 13 there is no check here; doRetrieveArticle drops page
                            // numbers above totalpageOfArticle, so with pageOfArticle 2 and a
                            // total of 2, page 3 is not requested.
                            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                                if ((weibao.isAutoLoadMore())) {
                                    {
                                        isRefresh = false;
                                        doRetrieveArticle(currentType,pageOfArticle + 1,
                                                searchidOfArticle, sinceTimeOfArticle);
                                    }
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }

        if (Preferences.isNightModel()) {
            vArticle.setBackgroundColor(context.getResources().getColor(R.color.night_bg));
            mArticleListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line_night));

            mArticleListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item_night));
            ((TextView)mFooterView.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.night_title));
        } else {
            vArticle.setBackgroundResource(R.drawable.bg);
            mArticleListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line));
            mArticleListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item));
            ((TextView)mFooterView.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.black));

        }
        return  vArticle;
    }

    /**
     * 广告
     */
    private void getAd(){
        // Skips the request while an ad task is still RUNNING, so repeated refreshes share one ad
        // load.
        if(mAdTask==null || mAdTask.getStatus()!=AsyncTask.Status.RUNNING){
            mAdTask = new AdTask(context);
            TaskParams params = new TaskParams();
            // Tabs 11 and 13 request ad type 3 and tab 12 requests type 97; the result listener
            // routes by these values.
            switch (currentType) {
            case 11:
                params.put("type", 3);
                break;
            case 12:
                params.put("type", 97);
                break;
            case 13:
                params.put("type", 3);
                break;
            }

            // The listener is attached before execute so the result callback is never missed.
            mAdTask.setListener(mAdTaskListener);
            mAdTask.execute(params);
        }
    }

    /**
     * 广告
     */
    private TaskListener mAdTaskListener = new TaskAdapter(){
        @Override
        public void onPreExecute(GenericTask task) {

            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // Type 3 results always go to the tab 11 adapter and type 97 to the weibao adapter;
            // both adapters must already exist, which holds because getAd is only reached after a
            // content view was built.
            AdTask at = (AdTask)task;
            if (TaskResult.OK == result) {
                if (at.getType() == 3) {
                    mArticleAdapter.refreshAd(at.getAd());
                } else if (at.getType() == 97) {
                    mWeibaoAdapter.refreshAd(at.getAd());
                }
            }
        }

        @Override
        public String getName() {
            return "adTask";
        }
    };

    private void doRetrieveArticle(int currentType,int page,int searchid,String sincetime) {

        // Tab 11 and tab 13 keep separate task handles, so both lists can load at once but each
        // list has at most one request in flight.
        GenericTask runningTask = currentType == 11 ? mArticleTask : mVideoTask;
        if(runningTask==null || runningTask.getStatus()!=AsyncTask.Status.RUNNING){
            // The new task is stored and its listener set before the page check, so a rejected
            // page leaves an unstarted task in the slot; its status is not RUNNING, so later calls
            // still go ahead.
            GenericTask task = new ArticleTask(context);

            if (currentType == 11) {
                mArticleTask = task;
                task.setListener(mArticleTaskListener);
                // Page numbers above the last known total return without a request, and no footer
                // is added.
                if(page>totalpageOfArticle){
                    return;
                }
            } else {
                mVideoTask = task;
                task.setListener(mVideoTaskListener);
                if(page>totalpageOfVideo){
                    return;
                }
            }
            // Load-more shows the footer while it waits; a refresh instead fetches a fresh ad
            // along with the list.
            if(!isRefresh){
                if (currentType == 11) {
                    mArticleListView.addFooterView(mFooterView);
                } else {
                    mVideoListView.addFooterView(mFooterView);
                }
            }else{
               getAd();
            }

            TaskParams taskParams = new TaskParams();

            // Request parameters: "type" is the tab code, "p" the page (0 for a refresh), "sid"
            // the search id and "st" the since time from the previous response.
            taskParams.put("type", currentType);
            taskParams.put("p", page);
            taskParams.put("sid", searchid);
            taskParams.put("st", sincetime);

            task.execute(taskParams);
        }

    }

    /**
     * 文章
     */
    private TaskListener mArticleTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The dialog is dismissed and the result reported on every outcome, before the data
            // handling below.
            dismissDialog();
            TaskResultHandler.handerMessage(context, result);

            ArticleTask at = (ArticleTask)task;

            if (TaskResult.OK == result) {
                // A refresh replaces all rows and rewrites the tab's cache file from this
                // response's wrapper; a load-more appends and leaves the cache alone.
                if(isRefresh){

                    mArticleAdapter.refresh(at.getArticles());

                    // The old file is deleted before the wrapper is serialized, so the cache holds
                    // only the latest first page.
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")+checkTab1;
                    if(cachePath!=null){
                        File oldFile = new File(cachePath);
                        if(oldFile.exists()){
                            oldFile.delete();
                        }
                        Utility.serializationOfObject(at.getWapper(),oldFile);
                    }
                }else{
                    mArticleAdapter.add(at.getArticles());
                }
                if(mArticleListView.getFooterViewsCount()>0){
                    mArticleListView.removeFooterView(mFooterView);
                }
                // Cursors come from the response, so the next load-more continues from what the
                // server just returned.
                pageOfArticle = at.getPage();
                searchidOfArticle = at.getSearchid();
                totalpageOfArticle = at.getTotalpage();
                sinceTimeOfArticle = at.getSincetime();

                // first view
                if(!hasInitArticleView){
                    mArticleListView.setVisibility(View.VISIBLE);
                    hasInitArticleView = true;
                }
            }else{
                // On a failed refresh the list falls back to the cache file named after
                // currentType, for example "11", which matches the name written on success, and
                // the paging cursors are restored from it. A failed load-more only removes nothing
                // and keeps the current rows.
                if(isRefresh){
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")+currentType;
                    Object obj = Utility.deserializationOfObject(new File(cachePath));
                    ArticleWapper oldWapper = null;
                    if(obj!=null && obj instanceof ArticleWapper){
                        oldWapper = (ArticleWapper)obj;
                    }

                    if(oldWapper!=null){
                        mArticleAdapter.refresh(oldWapper.getArticles());
                        pageOfArticle = oldWapper.getPage();
                        searchidOfArticle = oldWapper.getSearchId();
                        totalpageOfArticle = oldWapper.getTotalPage();
                        sinceTimeOfArticle = oldWapper.getSinceTime();
                    }
                    if(mArticleListView.getFooterViewsCount()>0){
                        mArticleListView.removeFooterView(mFooterView);
                    }
                    if(!hasInitArticleView){
                        mArticleListView.setVisibility(View.VISIBLE);
                        hasInitArticleView = true;
                    }
                }
            }
            // Called on every outcome so the pull-to-refresh header never stays in its loading
            // state.
            mArticleListView.onRefreshComplete();
        }

        @Override
        public String getName() {
            return "ArticleTask";
        }
    };

    private TaskListener mVideoTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // Mirrors mArticleAdapter's listener but updates the tab 13 adapter, list, cursors and
            // the cache file named by checkTab3.
            dismissDialog();
            TaskResultHandler.handerMessage(context, result);
            if (TaskResult.OK == result) {
                ArticleTask at = (ArticleTask)task;
                if(isRefresh){
                    mVideoAdapter.refresh(at.getArticles());

                    // Cache file ".../article/" + "13" is overwritten on each successful refresh.
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")+checkTab3;
                    if(cachePath!=null){
                        File oldFile = new File(cachePath);
                        if(oldFile.exists()){
                            oldFile.delete();
                        }
                        Utility.serializationOfObject(at.getWapper(),oldFile);
                    }
                }else{
                    mVideoAdapter.add(at.getArticles());
                }

                if(mVideoListView.getFooterViewsCount()>0){
                    mVideoListView.removeFooterView(mFooterView);
                }

                // Stored cursors drive the next load-more on this list, including the pageOfVideo
                // + 1 >= totalpageOfVideo check in its scroll listener.
                pageOfVideo = at.getPage();
                searchidOfVideo = at.getSearchid();
                totalpageOfVideo = at.getTotalpage();
                sinceTimeOfVideo = at.getSincetime();

                // first view
                if(!hasInitVideoView){
                    mVideoListView.setVisibility(View.VISIBLE);
                    hasInitVideoView = true;
                }
            }else {
                // 如果没有接到网络数据
                if(isRefresh){
                    // Failed refresh: cached rows and cursors are restored if the file holds an
                    // ArticleWapper; otherwise the list keeps its current content.
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")+currentType;
                    Object obj = Utility.deserializationOfObject(new File(cachePath));
                    ArticleWapper oldWapper = null;
                    if(obj!=null && obj instanceof ArticleWapper){
                        oldWapper = (ArticleWapper)obj;
                    }
                    if(oldWapper!=null){
                        mVideoAdapter.refresh(oldWapper.getArticles());
                        pageOfVideo = oldWapper.getPage();
                        searchidOfVideo = oldWapper.getSearchId();
                        totalpageOfVideo = oldWapper.getTotalPage();
                        sinceTimeOfVideo = oldWapper.getSinceTime();
                    }
                    if(mVideoListView.getFooterViewsCount()>0){
                        mVideoListView.removeFooterView(mFooterView);
                    }
                    if(!hasInitVideoView){
                        mVideoListView.setVisibility(View.VISIBLE);
                        hasInitVideoView = true;
                    }
                }

            }
            // Ends the pull-to-refresh animation whether or not data arrived.
            mVideoListView.onRefreshComplete();
        }

        @Override
        public String getName() {
            return "ArticleTask";
        }
    };

    private AdapterView.OnItemClickListener articleOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The item is taken from the adapter rather than by index, so header or footer
            // positions that do not hold an Article are skipped.
            Adapter adapter = adapterView.getAdapter();
            Object obj = adapter.getItem(position);
            if (obj instanceof Article) {
                Article article = (Article) obj;
                ContentValues values = new ContentValues();
                values.put("_id", "" + article.getArticleId());
                values.put("isread", 1);
                // A read marker is inserted only when no row with this id exists, which avoids
                // duplicate rows in the Markread table.
                if (!isExists(article.getArticleId())) {
                    context.getContentResolver().insert(Weibao.Markread.CONTENT_URI,
                            values);
                }
                // Refreshes whichever article list is on screen so the row can redraw with its new
                // read state.
                if(11 == currentType){
                    mArticleAdapter.refresh();
                }else{
                    mVideoAdapter.refresh();
                }

                Intent intent = new Intent();
                // Type 4 items open SpecialActivity with the id and title; all others open
                // ArticleActivity on the URL built from the article id, with the article itself
                // attached.
                if(article.getType() == 4){
                    intent.setClass(context, SpecialActivity.class);
                    intent.putExtra("artid", article.getArticleId());
                    intent.putExtra("title",article.getTitle());
                }else {
                    final String targetURL = HttpRequestHelper.getInstance(
							context).buildArticleUrl(article.getArticleId());
                    intent.setClass(context, ArticleActivity.class);
                    intent.setAction("ACTION.MMQ.BROWSER");
                    intent.setData(Uri.parse(targetURL));
                    intent.putExtra("article",article);
                }
                context.startActivity(intent);
            }

        }
    };


    //after data loaded will update ui
    private TaskListener mWeibaoTaskListener = new TaskAdapter() {

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            try{
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }catch (Exception e){
            }
            TaskResultHandler.handerMessage(context, result);
            NewsTask at = (NewsTask)task;
            if (TaskResult.OK == result) {

                // newsList mirrors the adapter: a refresh replaces its content and a load-more
                // appends, so item clicks can index into it.
                if(newsList==null){
                    newsList = new ArrayList<News>(at.getNewss());
                }else{
                    if(isRefresh){
                        newsList.clear();
                    }
                    newsList.addAll(at.getNewss());
                }
                // get sinceId
                currentSinceId = at.getSinceId();
                sincetime = at.getSincetime();

                // A since id of 0 marks the last page, so the scroll listener stops asking; any
                // other value allows another load-more.
                if (currentSinceId == 0) {
                    canLoadMore = false;
                } else {
                    canLoadMore = true;
                }
                // if refresh  will clear all data
                if(isRefresh){
                    mWeibaoAdapter.refresh(at.getNewss());
                    isRefresh = false;
                    getAd();
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")+checkTab2;
                    if(cachePath!=null){
                        File oldFile = new File(cachePath);
                        if(oldFile.exists()){
                            oldFile.delete();
                        }
                        Utility.serializationOfObject(at.getWapper(),oldFile);
                    }
                }else{
                    mWeibaoAdapter.addNews(at.getNewss());
                }
                if(mWeibaoListView.getFooterViewsCount()>0){
                    mWeibaoListView.removeFooterView(mFooterView);
                }

                // The list is shown once the first non-empty data arrives; an empty first result
                // keeps it hidden.
                if(!hasAddSearchHeader && newsList!=null && newsList.size()>0){
                   mWeibaoListView.setVisibility(View.VISIBLE);
                    hasAddSearchHeader = true;
                }
            } else {
                // On a failed refresh the cache file named after currentType ("12" on this tab)
                // restores rows and the since cursors; if there is no usable cache, the error view
                // replaces the list. A failed load-more changes nothing.
                if(isRefresh){
                    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/article/")+currentType;
                    Object obj = Utility.deserializationOfObject(new File(cachePath));
                    NewsWapper oldWapper = null;
                    if(obj!=null && obj instanceof NewsWapper){
                        oldWapper = (NewsWapper)obj;
                    }
                    if(oldWapper!=null){
                        currentSinceId = oldWapper.getSinceId();
                        sincetime = oldWapper.getSinceTime();
                        if (currentSinceId == 0) {
                            canLoadMore = false;
                        } else {
                            canLoadMore = true;
                        }
                        mWeibaoAdapter.refresh(oldWapper.getNewss());
                        if(newsList==null){
                            newsList = new ArrayList<News>(oldWapper.getNewss());
                        }else{
                            if(isRefresh){
                                newsList.clear();
                            }
                            newsList.addAll(oldWapper.getNewss());
                        }
                        if(mWeibaoListView.getFooterViewsCount()>0){
                            mWeibaoListView.removeFooterView(mFooterView);
                        }
                        if(!hasAddSearchHeader && newsList!=null && newsList.size()>0){
                            mWeibaoListView.setVisibility(View.VISIBLE);
                            hasAddSearchHeader = true;
                        }
                    }else{
                        // Reached only when a refresh fails and no NewsWapper could be read from
                        // the cache.
                        setErrorView();
                    }
                }

            }
            // Always ends the pull-to-refresh state, whichever branch ran.
            mWeibaoListView.onRefreshComplete();
        }

        @Override
        public String getName() {
            return "NewsTask";
        }
    };

    private AdapterView.OnItemClickListener OnWeibaoItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Positions count list headers, so the header count is subtracted to index newsList.
            // For example with 1 header and 10 items, position 11 maps to 10, which is not below
            // 10, so the click is ignored, as a footer click would be.
            if (position - mWeibaoListView.getHeaderViewsCount() >= newsList.size()) {
                return;
            }
            Intent intent = new Intent(context,
                    NewsActivity.class);
            intent.putExtra("news", (Serializable) newsList.get(position - mWeibaoListView.getHeaderViewsCount()));
            intent.putExtra("intoPosition",(position - mWeibaoListView.getHeaderViewsCount()));
            context.startActivity(intent);
        }
    };

    private void doRetrieveWeibao(int maxId, int sinceId, int page,String sincetime) {
        // The dialog opens here when the view was not filled from the cache in updateViews.
        if(!hasInitWeibaoView){
             loadingDialog.show();
        }

        // Only one news request at a time; a call made while one is RUNNING is dropped.
        if (mWeibaoTask == null
                || mWeibaoTask.getStatus() != AsyncTask.Status.RUNNING) {

            // Load-more shows the shared footer; the listener removes it when the result arrives.
            if(!isRefresh){
                mWeibaoListView.addFooterView(mFooterView);
            }



            TaskParams taskParams = new TaskParams();
            // All news parameters are sent as strings: max_id, since_id, since time "st" and page
            // "p".
            taskParams.put("max_id", String.valueOf(maxId));
            taskParams.put("since_id", String.valueOf(sinceId));
            taskParams.put("st", sincetime);
            taskParams.put("p", "" + page);

            mWeibaoTask = new NewsTask(context);
            mWeibaoTask.setListener(mWeibaoTaskListener);
            mWeibaoTask.execute(taskParams);
        }
	}


    /**
     * when error  will show
     */
    public void setErrorView(){
        // Replaces the weibao list with the activity's error view and wires the reload button.
        final View showView = mWeibaoListView;
        final View errorView = context.findViewById(R.id.error_view);
        errorView.setVisibility(View.VISIBLE);
        showView.setVisibility(View.GONE);

        Button btn = (Button)context.findViewById(R.id.btn_reload);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reload restores the list, fetches the ad and requests page 1 again.
                loadingDialog.show();
                errorView.setVisibility(View.GONE);
                showView.setVisibility(View.VISIBLE);
                getAd();
                doRetrieveWeibao(0,0,1,"");
                isRefresh = true;
            }
        });

    }

    private boolean isExists(long id) {
        // Builds a selection such as "_id = 42" and treats any returned row as already marked
        // read.
        String selection = "_id = " + id;
        Cursor c = context.getContentResolver().query(
                Weibao.Markread.CONTENT_ID_URI, null, selection, null, null);
        // The cursor is closed before returning so each check does not leak it.
        boolean exists = c.getCount() != 0;
        c.close();
        return exists;
    }

    /**
     *
     * refresh newMessage
     * @param contentType which content
     */
    public void refreshNewMessage(int contentType) {
        // Flags live in the application's shared preferences under the tab code keys "11", "12"
        // and "13".
        SharedPreferences mPreferences = WeibaoApplication.mCheckUpdatePref;
        boolean nTab1 = mPreferences.getBoolean(checkTab1, false);
        boolean nTab2 = mPreferences.getBoolean(checkTab2, false);
        boolean nTab3 = mPreferences.getBoolean(checkTab3, false);

        // The flag of the tab being opened is cleared and committed at once, so its badge stays
        // cleared after a restart.
        switch (contentType) {
            case 11:
                mPreferences.edit().putBoolean(checkTab1, false).commit();
                nTab1 = false;
                break;
            case 12:
                mPreferences.edit().putBoolean(checkTab2, false).commit();
                nTab2 = false;
                break;
            case 13:
                mPreferences.edit().putBoolean(checkTab3, false).commit();
                nTab3 = false;
                break;
        }

        // The first badge shows the flag stored under "12" and the third badge the one stored
        // under "11"; both views come from updateViews, so this method must run after it.
        if (nTab2) {
            mTab1NewMsg.setVisibility(View.VISIBLE);
        } else {
            mTab1NewMsg.setVisibility(View.INVISIBLE);
        }

        if (nTab1) {
            mTab3NewMsg.setVisibility(View.VISIBLE);
        } else {
            mTab3NewMsg.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Header buttons one to three switch to tabs 11 to 13 through viewChange and clear
            // that tab's badge; the search button opens SearchActivity.
            if (view.getId() == R.id.header_btn_one) {
                viewChange(11,currentContainer);
                // delete when click
                refreshNewMessage(11);

            } else if (view.getId() == R.id.header_btn_two) {
                viewChange(12,currentContainer);
                refreshNewMessage(12);
            } else if (view.getId() == R.id.header_btn_three) {
                viewChange(13, currentContainer);
                refreshNewMessage(13);
            } else if (view.getId() == R.id.header_btn_search) {
                Intent intent = new Intent(context, SearchActivity.class);
                context.startActivity(intent);
            }
        }
    };
}
