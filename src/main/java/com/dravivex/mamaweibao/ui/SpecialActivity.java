/*
 * Lists the articles of one group with an ad carousel as the list header. It keeps the paging
 * state from each reply and loads the next page when the list is scrolled to its end. onCreate
 * reads the intent first because the group id feeds both the article and the ad requests. Articles
 * load through one SpecialTask at a time: the first load replaces the list and later loads append
 * to it. Opening an article marks it read, and any refreshList flag returned by the article screen
 * is kept and handed back by leave().
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.adapter.ArticleAdapter;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.IntentAction;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.db.Weibao;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.task.SpecialTask;
import com.dravivex.mamaweibao.ui.listener.TitlebarOnClickListener;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.widget.ad.CarouselAd;

import java.util.ArrayList;

/**
 * One special topic (专题): the articles of a group (SpecialTask), paged at the list end, under an
 * ad carousel (AdTask type 4 for the group). Extras: "artid" (int or long group id), "title".
 * Opened from a push it returns to HomeActivity; from a link with source 101 to SplashActivity;
 * otherwise it answers with result 1 and "refreshList".
 */
public class SpecialActivity extends BaseActivity {

    private ListView mListView;
    private View mFooterView;
    private TextView tvTitle;
    private ArticleAdapter mAdapter;
    private CarouselAd carouselAd;

    /**
     * Group id from the intent; it stays 0 when the extra is absent or not a number.
     */
    private long artid;
    private boolean isPush;
    /**
     * Set only for the INTENT_SPECIAL action, where it defaults to 100; other launches leave it 0,
     * and only 101 changes what leave() does.
     */
    private int mSource;
    /**
     * Becomes true once any article screen returns refreshList, and never goes back to false.
     */
    private boolean refreshList;
    private boolean hasTitle;

    /**
     * Paging state from the latest successful reply; the check page < totalpage decides whether
     * scrolling to the end loads more.
     */
    private int page = 1;
    private int totalpage = 1;
    private int searchid;
    private String sincetime = "";
    /**
     * True only for the first load, which replaces the list. The first scroll-triggered load sets
     * it false for good, so all later loads append.
     */
    private boolean isRefresh = true;

    private GenericTask mArticleTask;
    private GenericTask mAdTask;

    @SuppressLint("HandlerLeak")
    private final Handler adHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message moves the carousel one page forward with animation and schedules the
            // next move 5 s later. Removing pending messages first keeps at most one queued.
            carouselAd.getViewPager().setCurrentItem(carouselAd.getViewPager().getCurrentItem() + 1, true);
            adHandler.removeMessages(0);
            adHandler.sendEmptyMessageDelayed(0, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special);
        readIntent(getIntent());
        initViews();
        initNightModel();
        // The first page is requested with search id 0 and an empty since-time.
        doRetrieveArticle(1, 0, "");
        doRetrieveAd();
    }

    private void readIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Object id = extras.get("artid");
            // The id may arrive as any Number or as text; text that doesn't parse leaves artid at
            // 0.
            if (id instanceof Number) {
                artid = ((Number) id).longValue();
            } else if (id != null) {
                try {
                    artid = Long.parseLong(id.toString());
                } catch (NumberFormatException e) {
                }
            }
        }
        String action = intent.getAction();
        isPush = IntentAction.PUSH_SPECIAL.equals(action);
        if (IntentAction.INTENT_SPECIAL.equals(action)) {
            mSource = intent.getIntExtra("source", 100);
        }
    }

    private void initViews() {
        ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
        tvTitle = (TextView) findViewById(R.id.header_title);
        String title = getIntent().getStringExtra("title");
        hasTitle = !TextUtils.isEmpty(title);
        // Without a title the header shows 专题 until a reply supplies one in the article listener.
        tvTitle.setText(hasTitle ? title : "专题");
        tvTitle.setOnClickListener(new TitlebarOnClickListener(0));

        mListView = (ListView) findViewById(R.id.home_content_listview);
        carouselAd = new CarouselAd(this);
        carouselAd.setHandler(adHandler);
        // The carousel is a list header, so rows are shifted by one. The item click listener
        // therefore reads items through the list's own adapter rather than mAdapter.
        mListView.addHeaderView(carouselAd.getAdView());
        mFooterView = LayoutInflater.from(this).inflate(R.layout.listview_footer_loading, null);
        mListView.addFooterView(mFooterView);
        // The footer is attached but hidden. doRetrieveArticle shows it only for page loads, and
        // the article listener hides it again.
        mFooterView.setVisibility(View.GONE);
        mAdapter = new ArticleAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onItemClickListener);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling stops with the last row visible. getCount includes the
                // header and footer, so 20 articles give 22 rows and position 21 must be on
                // screen.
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

    private void initNightModel() {
        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
            findViewById(R.id.special_layout).setBackgroundColor(getResources().getColor(R.color.night_bg));
            mListView.setBackgroundColor(getResources().getColor(R.color.night_bg));
            mListView.setDivider(getResources().getDrawable(R.drawable.divider_line_night));
            mListView.setSelector(getResources().getDrawable(R.color.selector_list_item_night));
            ((TextView) mFooterView.findViewById(R.id.tvLoading)).setTextColor(getResources().getColor(R.color.night_title));
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
            findViewById(R.id.special_layout).setBackgroundResource(R.drawable.bg);
            mListView.setBackgroundColor(getResources().getColor(R.color.white));
            mListView.setDivider(getResources().getDrawable(R.drawable.divider_line));
            mListView.setSelector(getResources().getDrawable(R.color.selector_list_item));
            ((TextView) mFooterView.findViewById(R.id.tvLoading)).setTextColor(getResources().getColor(R.color.black));
        }
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header and footer rows return no Article, so taps on them are ignored.
            Object obj = parent.getAdapter().getItem(position);
            if (!(obj instanceof Article)) {
                return;
            }
            Article article = (Article) obj;
            // The read mark is inserted only once per article id, and refresh redraws the list so
            // the item shows as read.
            if (!isRead(article.getArticleId())) {
                ContentValues values = new ContentValues();
                values.put("_id", "" + article.getArticleId());
                values.put("isread", 1);
                getContentResolver().insert(Weibao.Markread.CONTENT_URI, values);
            }
            mAdapter.refresh();
            String url = HttpRequestHelper.getInstance(SpecialActivity.this).buildArticleUrl(article.getArticleId());
            Intent intent = new Intent("ACTION.MMQ.BROWSER", Uri.parse(url));
            intent.setClass(SpecialActivity.this, ArticleActivity.class);
            intent.putExtra("article", article);
            // Uses request code 1; the reply's refreshList extra is picked up in onActivityResult.
            startActivityForResult(intent, 1);
        }
    };

    private boolean isRead(long id) {
        Cursor c = getContentResolver().query(Weibao.Markread.CONTENT_ID_URI, null, "_id = ?",
                new String[]{String.valueOf(id)}, null);
        // A null cursor counts as unread, so the insert is attempted.
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() != 0;
        } finally {
            c.close();
        }
    }

    private void doRetrieveArticle(int p, int sid, String st) {
        // While a load is running, further calls are ignored, so repeated scroll events can't
        // start overlapping page requests.
        if (mArticleTask == null || mArticleTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (!isRefresh) {
                mFooterView.setVisibility(View.VISIBLE);
            }
            TaskParams params = new TaskParams();
            params.put("artid", artid);
            params.put("p", p);
            params.put("sid", sid);
            params.put("st", st);
            mArticleTask = new SpecialTask(this);
            mArticleTask.setListener(mArticleTaskListener);
            mArticleTask.execute(params);
        }
    }

    private void doRetrieveAd() {
        if (mAdTask == null || mAdTask.getStatus() != AsyncTask.Status.RUNNING) {
            TaskParams params = new TaskParams();
            params.put("type", AdTask.AD_ARTICLE_LIST_GROUP);
            // The group id is narrowed to int for the ad request.
            params.put("groupid", (int) artid);
            mAdTask = new AdTask(this);
            mAdTask.setListener(mAdTaskListener);
            mAdTask.execute(params);
        }
    }

    private final TaskListener mArticleTaskListener = new TaskAdapter() {
        @Override
        public String getName() {
            return "SpecialTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The footer is hidden on every outcome, including failures.
            mFooterView.setVisibility(View.GONE);
            TaskResultHandler.handerMessage(SpecialActivity.this, result);
            if (TaskResult.OK != result) {
                return;
            }
            SpecialTask st = (SpecialTask) task;
            if (isRefresh) {
                mAdapter.refresh(st.getArticles());
            } else {
                mAdapter.add(st.getArticles());
            }
            // These values drive the next scroll-triggered load, which sends searchid and
            // sincetime back with page + 1.
            page = st.getPage();
            totalpage = st.getTotalpage();
            searchid = st.getSearchid();
            sincetime = st.getSincetime();
            if (!hasTitle && st.getWapper() != null && !TextUtils.isEmpty(st.getWapper().getTitle())) {
                tvTitle.setText(st.getWapper().getTitle());
            }
            // With one page or fewer the footer is removed for good, so no loading row can appear
            // again.
            if (totalpage <= 1 && mListView.getFooterViewsCount() > 0) {
                mListView.removeFooterView(mFooterView);
            }
        }
    };

    private final TaskListener mAdTaskListener = new TaskAdapter() {
        @Override
        public String getName() {
            return "AdTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (TaskResult.OK == result) {
                ArrayList<Ad> ads = ((AdTask) task).getAds();
                // An empty or missing ad list leaves the carousel as it was.
                if (ads != null && !ads.isEmpty()) {
                    carouselAd.setAds(ads);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The carousel runs only while the screen is in the foreground; onPause stops it.
        carouselAd.startAd();
    }

    @Override
    protected void onPause() {
        carouselAd.stopAd();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a true flag is recorded, so a later reply without it cannot clear an earlier
        // request to refresh.
        if (data != null && data.getBooleanExtra("refreshList", false)) {
            refreshList = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            leave();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void leave() {
        // Checked before isPush, so a link launch takes priority over a push. For a push,
        // CLEAR_TOP brings an existing HomeActivity forward and closes the activities above it.
        if (mSource == 101) {
            startActivity(new Intent(this, SplashActivity.class));
        } else if (isPush) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("refreshList", refreshList);
            // Result code 1 is set whether refreshList is true or not; the caller reads the extra
            // to decide.
            setResult(1, intent);
        }
        // Every path finishes this screen, including those that first start another activity.
        finish();
    }
}
