/*
 * Fills the talk tab when Framework announces a switch to it. The content view is inflated once
 * and reused, and a flag kept by HomeActivity decides whether this showing starts a load. A load
 * shows the cached first page at once, opens the loading dialog and starts three independent
 * tasks, whose listeners fill the ad carousel, the interview header and the article list.
 * isRefresh, page, totalpage, searchid and sincetime are shared by two parts: the scroll listener
 * reads them to ask for the next page, and the article listener records the paging state each
 * answer returns. Tapping an article marks it read and opens its reader.
 */
package com.dravivex.mamaweibao.ui.listener;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.adapter.InterviewAdapter;
import com.dravivex.mamaweibao.adapter.TalkAdapter;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.db.Weibao;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.ArticleWapper;
import com.dravivex.mamaweibao.entity.Interview;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.task.ArticleTask;
import com.dravivex.mamaweibao.task.InterviewTask;
import com.dravivex.mamaweibao.ui.ArticleActivity;
import com.dravivex.mamaweibao.ui.Framework;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.InterviewActivity;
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
import java.util.List;

/**
 * Tab 2 (type 20, 访谈): an ad carousel (AdTask 80), the expert interviews (InterviewTask, rows
 * drawn by InterviewAdapter, a tap opens InterviewActivity) and below them the talk articles
 * (ArticleTask type 20 in TalkAdapter), with pull-to-refresh and paging at the list end. Page 1
 * of the articles is cached like the other tabs and shown when loading fails.
 */
public class TabTalkChangeListener implements PropertyChangeListener {
    /**
     * Directory under storage for cached article pages; cacheFile appends TYPE as the file name,
     * so each tab keeps its own file.
     */
    private static final String ARTICLE_CACHE_PATH = "/dravivex/mmq/article/";
    private static final int TYPE = Framework.TAB_2;

    private final HomeActivity context;
    private final LayoutInflater mInflater;
    private Dialog loadingDialog;

    private View vTalk;
    private PullToRefreshListView mListView;
    private View mFooterView;
    private LinearLayout mInterviewView;
    private CarouselAd carouselAd;
    private TalkAdapter mTalkAdapter;
    private InterviewAdapter mInterviewAdapter;

    private GenericTask mAdTask;
    private GenericTask mArticleTask;
    private GenericTask mInterviewTask;

    /**
     * True while the pending article load replaces the list and rewrites the cache; false while it
     * appends a further page.
     */
    private boolean isRefresh = true;
    /**
     * Paging state of the last article answer, or of the cache after a failed refresh; the next
     * page request sends page + 1 with the same searchid and sincetime.
     */
    private int page = 1;
    private int totalpage = 1;
    private int searchid;
    private String sincetime = "";

    /**
     * Each tick moves the carousel one page on with animation, then drops any queued tick and
     * queues the next one 5000 ms later, so at most one tick is ever pending.
     */
    @SuppressLint("HandlerLeak")
    private final Handler adHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            carouselAd.getViewPager().setCurrentItem(carouselAd.getViewPager().getCurrentItem() + 1, true);
            adHandler.removeMessages(0);
            adHandler.sendEmptyMessageDelayed(0, 5000);
        }
    };

    /**
     * The cast requires the given context to be the HomeActivity; any other context fails here
     * with ClassCastException.
     */
    public TabTalkChangeListener(Context context) {
        this.context = (HomeActivity) context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void propertyChange(PropertyChangeEvent event) {
        if (event instanceof ViewChangeEvent) {
            // ViewChangeEvent passes the types as ints, so the new value arrives boxed as an
            // Integer.
            int type = (Integer) event.getNewValue();
            if (type == TYPE) {
                viewChange((ViewGroup) ((ViewChangeEvent) event).getView());
                // The carousel runs only while this tab is the one shown, and any other type stops
                // it; before the first showing carouselAd is still null.
                if (carouselAd != null) {
                    carouselAd.startAd();
                }
            } else if (carouselAd != null) {
                carouselAd.stopAd();
            }
        }
    }

    /**
     * A null container leaves everything as it was.
     */
    private void viewChange(ViewGroup container) {
        if (container == null) {
            return;
        }
        // This must run before the adapter call below, because mTalkAdapter is only created when
        // the view is first inflated; later calls reuse the view and only reapply the day or night
        // colours.
        View view = getTalkContentView();
        mTalkAdapter.notifyDataSetChanged();
        container.removeAllViews();
        container.addView(view);
        // Switches the shared title bar to this tab's layout and may start a load.
        updateViews();
    }

    private void updateViews() {
        if (loadingDialog == null) {
            // Created once and kept for all later loads.
            loadingDialog = Utility.createLoadingDialog(context, "加载中...");
        }
        context.findViewById(R.id.home_ll_header_root).setVisibility(View.VISIBLE);
        context.findViewById(R.id.header_popular).setVisibility(View.GONE);
        context.findViewById(R.id.header_mmq).setVisibility(View.GONE);
        context.findViewById(R.id.header_daily_benefits).setVisibility(View.GONE);
        context.findViewById(R.id.header_default).setVisibility(View.VISIBLE);
        context.findViewById(R.id.header_btn_frist).setVisibility(View.GONE);
        context.findViewById(R.id.header_btn_second).setVisibility(View.GONE);
        TextView title = (TextView) context.findViewById(R.id.header_title);
        title.setText(R.string.home_talk);
        // A tap on the title scrolls the content list back to its first row.
        title.setOnClickListener(new TitlebarOnClickListener());
        context.findViewById(R.id.header_default).setBackgroundResource(
                Preferences.isNightModel() ? R.drawable.ic_topbar_night : R.drawable.ic_topbar);

        // The flag is cleared first, so only the first showing after HomeActivity sets it starts a
        // load; later tab switches keep the current list.
        if (context.canRefresh(TYPE)) {
            context.setCanRefresh(TYPE, false);
            ArticleWapper cache = readCache();
            // The cached page is shown right away so the list is not empty while the network
            // answer is pending; with no cache the list stays hidden until a task answers.
            if (cache != null) {
                mTalkAdapter.refresh(cache.getArticles());
                mListView.setVisibility(View.VISIBLE);
            }
            // Any exception from showing the dialog is swallowed, so the loading below still
            // starts.
            try {
                loadingDialog.show();
            } catch (Exception e) {
            }
            refreshAll();
        }
    }

    /**
     * Used by the first showing and by pull-to-refresh. Setting isRefresh before the article
     * request makes its answer replace both the list and the cache; page 1 is requested with
     * search id 0 and an empty since-time.
     */
    private void refreshAll() {
        isRefresh = true;
        doRetrieveArticle(1, 0, "");
        doRetrieveInterview();
        getAd();
    }

    private View getTalkContentView() {
        if (vTalk == null) {
            // Built only once; the list stays hidden until cached data or a task answer arrives.
            vTalk = mInflater.inflate(R.layout.home_content_article, null);
            vTalk.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mListView = (PullToRefreshListView) vTalk.findViewById(R.id.home_content_listview);
            mListView.setVisibility(View.GONE);

            // Header order sets the list positions: the carousel comes first, then the interview
            // container, then the articles of mTalkAdapter, with the loading footer last.
            carouselAd = new CarouselAd(context);
            carouselAd.setHandler(adHandler);
            mListView.addHeaderView(carouselAd.getAdView());
            mInterviewView = new LinearLayout(context);
            mInterviewView.setOrientation(LinearLayout.VERTICAL);
            mListView.addHeaderView(mInterviewView);
            mFooterView = mInflater.inflate(R.layout.listview_footer_loading, null);
            mListView.addFooterView(mFooterView);
            // The footer is only shown while a further page loads.
            mFooterView.setVisibility(View.GONE);

            mInterviewAdapter = new InterviewAdapter(context);
            mTalkAdapter = new TalkAdapter(context);
            mListView.setAdapter(mTalkAdapter);
            mListView.setOnItemClickListener(articleOnItemClickListener);
            mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                public void onRefresh(PullToRefreshListView list) {
                    refreshAll();
                }
            });
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Asks for the next page once scrolling stops with the last position on screen
                    // and more pages remain; for example, page 1 of totalpage 3 asks for page 2.
                    // The request is dropped while an article task runs.
                    if (scrollState == SCROLL_STATE_IDLE
                            && view.getLastVisiblePosition() == view.getCount() - 1
                            && page < totalpage) {
                        isRefresh = false;
                        doRetrieveArticle(page + 1, searchid, sincetime);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                }
            });
        }
        // Colours are applied on every showing, so a change of night mode takes effect the next
        // time the tab is shown.
        if (Preferences.isNightModel()) {
            vTalk.setBackgroundColor(context.getResources().getColor(R.color.night_bg));
            mListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line_night));
            mListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item_night));
            ((TextView) mFooterView.findViewById(R.id.tvLoading))
                    .setTextColor(context.getResources().getColor(R.color.night_title));
        } else {
            vTalk.setBackgroundResource(R.drawable.bg);
            mListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line));
            mListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item));
            ((TextView) mFooterView.findViewById(R.id.tvLoading))
                    .setTextColor(context.getResources().getColor(R.color.black));
        }
        return vTalk;
    }

    /** Interview rows are drawn by InterviewAdapter into the list header; a tap opens the interview. */
    private void showInterviews(List<Interview> interviews) {
        // Rows are made one by one with no convertView and placed in the header layout, so every
        // refresh rebuilds all interview rows from scratch.
        mInterviewAdapter.refresh(interviews);
        mInterviewView.removeAllViews();
        for (int i = 0; i < mInterviewAdapter.getCount(); i++) {
            // Final for each row, so each click listener opens its own interview.
            final Interview interview = (Interview) mInterviewAdapter.getItem(i);
            View row = mInterviewAdapter.getView(i, null, mInterviewView);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, InterviewActivity.class);
                    intent.putExtra("id", interview.getId());
                    intent.putExtra("title", interview.getTitle());
                    context.startActivity(intent);
                }
            });
            mInterviewView.addView(row);
        }
    }

    private final AdapterView.OnItemClickListener articleOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions count the headers and the footer, so the item at a position may not be an
            // Article; taps on those are ignored.
            Object obj = parent.getAdapter().getItem(position);
            if (!(obj instanceof Article)) {
                return;
            }
            Article article = (Article) obj;
            // An article is marked read by inserting its id into the read-marks provider, but only
            // when no row with that id exists yet.
            if (!isExists(article.getArticleId())) {
                ContentValues values = new ContentValues();
                values.put("_id", "" + article.getArticleId());
                values.put("isread", 1);
                context.getContentResolver().insert(Weibao.Markread.CONTENT_URI, values);
            }
            mTalkAdapter.refresh();
            Intent intent = new Intent();
            // Type 4 opens SpecialActivity by id and title. Any other type opens ArticleActivity,
            // with the article page URL from HttpRequestHelper as data and the Article itself as
            // an extra.
            if (article.getType() == 4) {
                intent.setClass(context, SpecialActivity.class);
                intent.putExtra("artid", article.getArticleId());
                intent.putExtra("title", article.getTitle());
            } else {
                String url = HttpRequestHelper.getInstance(context).buildArticleUrl(article.getArticleId());
                intent.setClass(context, ArticleActivity.class);
                intent.setAction("ACTION.MMQ.BROWSER");
                intent.setData(Uri.parse(url));
                intent.putExtra("article", article);
            }
            context.startActivity(intent);
        }
    };

    private boolean isExists(long id) {
        // A null cursor counts as not read, so a read mark is then inserted; in all other cases
        // the cursor is closed.
        Cursor c = context.getContentResolver().query(Weibao.Markread.CONTENT_ID_URI, null,
                "_id = ?", new String[]{String.valueOf(id)}, null);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() != 0;
        } finally {
            c.close();
        }
    }

    private File cacheFile() {
        String path = DirUtil.getStoragePath(ARTICLE_CACHE_PATH);
        // Null when no storage path is available, which turns off both reading and writing the
        // cache.
        return path == null ? null : new File(path + TYPE);
    }

    private ArticleWapper readCache() {
        File file = cacheFile();
        Object obj = file == null ? null : Utility.deserializationOfObject(file);
        // A missing or unreadable file, or an object of another class, yields null.
        return obj instanceof ArticleWapper ? (ArticleWapper) obj : null;
    }

    private void dismissDialog() {
        // Exceptions from dismiss are ignored; the null check covers a dialog that was never
        // created.
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    private void getAd() {
        // A new ad task starts only when none has run yet or the last one is no longer running, so
        // repeated refreshes while one is in flight are dropped.
        if (mAdTask == null || mAdTask.getStatus() != AsyncTask.Status.RUNNING) {
            TaskParams params = new TaskParams();
            params.put("type", AdTask.AD_TALK);
            mAdTask = new AdTask(context);
            mAdTask.setListener(mAdTaskListener);
            mAdTask.execute(params);
        }
    }

    private void doRetrieveInterview() {
        // Same guard as getAd: while an interview task runs, this call does nothing.
        if (mInterviewTask == null || mInterviewTask.getStatus() != AsyncTask.Status.RUNNING) {
            mInterviewTask = new InterviewTask(context);
            mInterviewTask.setListener(mInterviewTaskListener);
            mInterviewTask.execute(new TaskParams());
        }
    }

    private void doRetrieveArticle(int p, int sid, String st) {
        // While an article task runs, the call is dropped along with its page arguments.
        if (mArticleTask == null || mArticleTask.getStatus() != AsyncTask.Status.RUNNING) {
            // Paging shows the loading footer; a refresh relies on the dialog or the pull header
            // instead.
            if (!isRefresh) {
                mFooterView.setVisibility(View.VISIBLE);
            }
            TaskParams params = new TaskParams();
            params.put("type", ArticleTask.TYPE_TALK_ARTICLE);
            params.put("p", p);
            params.put("sid", sid);
            params.put("st", st);
            mArticleTask = new ArticleTask(context);
            mArticleTask.setListener(mArticleTaskListener);
            mArticleTask.execute(params);
        }
    }

    private final TaskListener mAdTaskListener = new TaskAdapter() {
        @Override
        public String getName() {
            return "adTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (TaskResult.OK == result) {
                ArrayList<Ad> ads = ((AdTask) task).getAds();
                // A failed, null or empty answer keeps the ads already in the carousel.
                if (ads != null && ads.size() != 0) {
                    carouselAd.setAds(ads);
                }
            }
        }
    };

    private final TaskListener mInterviewTaskListener = new TaskAdapter() {
        @Override
        public String getName() {
            return "InterviewTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // Only a successful answer replaces the interview rows and reveals the list; a failure
            // keeps the previous rows.
            if (TaskResult.OK == result) {
                showInterviews(((InterviewTask) task).getInterviews());
                mListView.setVisibility(View.VISIBLE);
            }
        }
    };

    private final TaskListener mArticleTaskListener = new TaskAdapter() {
        @Override
        public String getName() {
            return "ArticleTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The dialog is dismissed and the result is reported on every answer, whether it
            // succeeded or not.
            dismissDialog();
            TaskResultHandler.handerMessage(context, result);
            ArticleTask at = (ArticleTask) task;
            if (TaskResult.OK == result) {
                if (isRefresh) {
                    mTalkAdapter.refresh(at.getArticles());
                    File file = cacheFile();
                    // The old file is deleted before the new wrapper is written, so the cache
                    // holds only the latest refresh answer.
                    if (file != null && at.getWapper() != null) {
                        if (file.exists()) {
                            file.delete();
                        }
                        Utility.serializationOfObject(at.getWapper(), file);
                    }
                } else {
                    // A further page is appended to the rows already shown.
                    mTalkAdapter.add(at.getArticles());
                }
                // The task's own paging values replace the local ones, so the next request
                // continues from what the server returned.
                page = at.getPage();
                searchid = at.getSearchid();
                totalpage = at.getTotalpage();
                sincetime = at.getSincetime();
            } else if (isRefresh) {
                ArticleWapper cache = readCache();
                if (cache != null) {
                    mTalkAdapter.refresh(cache.getArticles());
                    page = cache.getPage();
                    searchid = cache.getSearchId();
                    totalpage = cache.getTotalPage();
                    sincetime = cache.getSinceTime();
                }
            }
            // With a single page there is nothing further to load, so the footer is taken out of
            // the list.
            if (totalpage <= 1 && mListView.getFooterViewsCount() > 0) {
                mListView.removeFooterView(mFooterView);
            }
            mFooterView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // Ends the pull-to-refresh header state whichever way the load went.
            mListView.onRefreshComplete();
        }
    };
}
