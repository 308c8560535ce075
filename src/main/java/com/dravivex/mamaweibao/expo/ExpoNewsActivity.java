/*
 * Shows a list of expo news articles under an auto-scrolling ad banner. onCreate builds the views,
 * applies the night or day theme, then initData reads the news id and launch source from the
 * intent and starts two background tasks: ExpoNewsTask fills the article adapter and AdTask fills
 * adList. When ads arrive, handler message 1 builds one dot per ad, gives the list to the pager
 * adapter and starts a message-0 loop that moves the pager on every five seconds. Touching the
 * pager pauses that loop until the finger lifts. Tapping an article records it in the Markread
 * provider and opens ArticleActivity, and a push launch with source 101 returns through
 * SplashActivity.
 */
package com.dravivex.mamaweibao.expo;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.adapter.AdImageAdapter;
import com.dravivex.mamaweibao.adapter.ArticleAdapter;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.db.Weibao;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.ui.ArticleActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;
import com.dravivex.mamaweibao.ui.listener.TitlebarOnClickListener;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.FixedSpeedScroller;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ExpoNewsActivity extends BaseActivity {

    /**
     * Alias for the activity, used inside the anonymous listeners and the handler, where `this`
     * would be the inner object.
     */
    private ExpoNewsActivity self;

    private ImageView btnBack;
    private TextView tvTitle;

    private ListView mArticleListView;
    private ArticleAdapter mArticleAdapter;

    /**
     * News id from the "expo_news_id" extra; stays 0 when there are no extras. It is sent both as
     * the article request id and as the ad "groupid".
     */
    private int artid;

    private GenericTask mArticleTask;

    private GenericTask mAdTask;
    /**
     * Ads appended by each successful AdTask result. The page listener and the handler index into
     * it, so it must stay in step with dots.
     */
    private ArrayList<Ad> adList = new ArrayList<Ad>();

    LayoutInflater mInflater;
    /**
     * Page indicators, one per ad, created in handler message 1 and shown in llDots.
     */
    private ArrayList<ImageView> dots;
    private LinearLayout llDots;
    private TextView tvAdTitle;
    private ViewPager adViewPager;
    private AdImageAdapter imageAdapter;

    /**
     * Delay between automatic page advances, and before resuming after a touch: 5000 ms.
     */
    private int timeDelay = 5 * 1000;
    /**
     * Launch source: 0 unless the push action supplied a "source" extra. The value 101 makes both
     * back paths open SplashActivity first.
     */
    private int mSource = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = ExpoNewsActivity.this;
        setContentView(R.layout.special);

        // Must be set before initViews, because initAd (called from initViews) inflates the banner
        // with it.
        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initViews();
        // Runs after initViews because it styles mArticleListView, which initViews looks up.
        initNightModel();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the ad task keeps its listener from touching views or posting banner messages
        // after the activity is gone.
        if (mAdTask != null) {
            mAdTask.cancel(true);
        }
        // A null token removes every pending message, which ends the self-reposting auto-scroll
        // loop.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {
        btnBack = findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);

        tvTitle = findViewById(R.id.header_title);
        tvTitle.setText("展会新闻");
        tvTitle.setOnClickListener(new TitlebarOnClickListener(0));

        mArticleListView = findViewById(R.id.home_content_listview);
        // The header is added here, before initData calls setAdapter, which is the order older
        // ListView versions require.
        mArticleListView.addHeaderView(initAd());

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts SplashActivity before finishing when the screen was opened from a push,
                // so the user lands in the app rather than leaving it.
                if (mSource == 101) {
                    Intent intent = new Intent(ExpoNewsActivity.this, SplashActivity.class);
                    startActivity(intent);
                }
                self.finish();
            }
        });
    }

    private void initNightModel() {
        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
            findViewById(R.id.special_layout).setBackgroundColor(getResources().getColor(R.color.night_bg));
            mArticleListView.setBackgroundColor(getResources().getColor(R.color.night_bg));
            mArticleListView.setDivider(getResources().getDrawable(
                    R.drawable.divider_line_night));
            mArticleListView.setSelector(getResources().getDrawable(
                    R.color.selector_list_item_night));
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
            findViewById(R.id.special_layout).setBackgroundResource(R.drawable.bg);
            mArticleListView.setBackgroundColor(getResources().getColor(R.color.white));
            mArticleListView.setDivider(getResources().getDrawable(
                    R.drawable.divider_line));
            mArticleListView.setSelector(getResources().getDrawable(
                    R.color.selector_list_item));
        }
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            artid = extras.getInt("expo_news_id");
        }
        // Only the push action carries a meaningful source, so other launches keep mSource at 0.
        if ("ACTION.MMQ.PUSH.EXPO.NEWS".equals(getIntent().getAction())) {
            mSource = getIntent().getIntExtra("source", 0);
        }

        mArticleAdapter = new ArticleAdapter(this);
        mArticleListView.setAdapter(mArticleAdapter);
        mArticleListView.setOnItemClickListener(articleOnItemClickListener);

        // artid must already be read, since both requests use it. The two tasks run independently,
        // and either may finish first.
        doRetrieveArticle(artid);
        doRetrieveAd();
    }

    private View initAd() {
        View adView = mInflater.inflate(R.layout.ad_viewpager, null);
        llDots = adView.findViewById(R.id.ll_dots);
        tvAdTitle = adView.findViewById(R.id.tv_ad_title);

        dots = new ArrayList<ImageView>();

        adViewPager = adView.findViewById(R.id.ad_pager);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                Utility.getBannerAdHeight(this));
        adViewPager.setLayoutParams(params);

        imageAdapter = new AdImageAdapter(self);
        adViewPager.setAdapter(imageAdapter);

        adViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Skips the update while no ads have loaded; this also avoids a modulo by zero
                // below.
                if (adList.size() != 0) {
                    // Uses the smaller of the two list sizes so index i is valid in both dots and
                    // adList.
                    int size;
                    if (adList.size() < dots.size()) {
                        size = adList.size();
                    } else {
                        size = dots.size();
                    }
                    // The pager position is mapped back to an ad index. For example, with 3 ads,
                    // positions 300, 301 and 302 give 0, 1 and 2, and 303 wraps back to 0.
                    int i = position % (size); // 小圆点的位置
                    for (int j = 0; j < size; j++) {
                        dots.get(j).setImageDrawable(
                                getResources().getDrawable(R.drawable.dot));
                    }
                    dots.get(i).setImageDrawable(
                            getResources().getDrawable(R.drawable.dot_press));
                    tvAdTitle.setText(adList.get(i).getTitle());
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        adViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch cancels the pending tick, so the banner does not jump while the user
                // is dragging it.
                handler.removeMessages(0);
                PointF downP = new PointF();
                PointF curP = new PointF();
                int act = event.getAction();
                if (act == MotionEvent.ACTION_UP) {
                    // 手指松开时，重新开始自动滚动
                    handler.sendEmptyMessageDelayed(0, timeDelay);
                }
                // Asks the parent views, including the ListView, not to intercept. This keeps
                // horizontal swipes on the banner. Returning false still lets the ViewPager handle
                // the event itself.
                if (act == MotionEvent.ACTION_DOWN
                        || act == MotionEvent.ACTION_MOVE
                        || act == MotionEvent.ACTION_UP) {
                    ((ViewGroup) v).requestDisallowInterceptTouchEvent(true);

                    if (downP.x == curP.x && downP.y == curP.y) {
                    }
                }
                return false;
            }
        });

        // 通过反射替换 scroller，设置 viewpager 的滚动速度
        try {
            // Replaces ViewPager's private mScroller field by reflection so that page changes use
            // FixedSpeedScroller with an accelerating curve. If the field cannot be found or set,
            // the exception is only printed and the default scroller stays.
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            FixedSpeedScroller mScroller = new FixedSpeedScroller(
                    adViewPager.getContext(), new AccelerateInterpolator());

            mScroller.setmDuration(300);
            mField.set(adViewPager, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back from a push launch, opens SplashActivity and finishes. The key event is still
        // passed to super either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && mSource == 101) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private AdapterView.OnItemClickListener articleOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list's own adapter wraps mArticleAdapter and counts the banner header as
            // position 0. Its getItem returns null for the header, so a tap on the banner row
            // stops at the null check.
            Adapter adapter = parent.getAdapter();
            Article article = ((Article) adapter.getItem(position));
            if (article == null) {
                return;
            }
            ContentValues values = new ContentValues();
            // The article id is stored as a string, with isread set to 1.
            values.put("_id", "" + article.getArticleId());
            values.put("isread", Integer.valueOf(1));

            // Inserts only when no row exists for this id, so repeated taps do not add duplicate
            // read marks.
            if (!isExists(article.getArticleId())) {
                self.getContentResolver().insert(Weibao.Markread.CONTENT_URI, values);
            }

            mArticleAdapter.refresh();

            Intent intent = new Intent();
            // The article URL goes in as the intent data, together with the browser action, and
            // the whole Article is passed as an extra.
            String url = HttpRequestHelper.getInstance(self).buildArticleUrl(article.getArticleId());
            intent.setClass(self, ArticleActivity.class);
            intent.setAction("ACTION.MMQ.BROWSER");
            intent.setData(Uri.parse(url));
            intent.putExtra("article", article);
            self.startActivity(intent);
        }
    };

    /**
     * Starts a new request only when no article task is running; a call made during a run is
     * ignored. The int artid is widened to long here.
     */
    private void doRetrieveArticle(long artid) {
        if (mArticleTask == null
                || mArticleTask.getStatus() != AsyncTask.Status.RUNNING) {
            TaskParams params = new TaskParams();
            params.put("artid", artid);
            // First page ("p" 0) with search id 0. ExpoNewsTask reads back exactly these three
            // keys.
            params.put("p", 0);
            params.put("sid", 0);

            mArticleTask = new ExpoNewsTask(self);
            mArticleTask.setListener(mArticleTaskListener);
            mArticleTask.execute(params);
        }
    }

    private void doRetrieveAd() {
        if (mAdTask == null
                || mAdTask.getStatus() != AsyncTask.Status.RUNNING) {
            mAdTask = new AdTask(self);
            TaskParams params = new TaskParams();
            // Ad request type 30, grouped by the same news id used for the articles.
            params.put("type", 30);
            params.put("groupid", artid);
            mAdTask.setListener(mAdTaskListener);
            mAdTask.execute(params);
        }

    }

    private TaskListener mArticleTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // Every result, including failures, is passed to TaskResultHandler first. The list is
            // refreshed only on OK.
            TaskResultHandler.handerMessage(self, result);
            if (TaskResult.OK == result) {
                ExpoNewsTask expoTask = (ExpoNewsTask) task;
                mArticleAdapter.refresh(expoTask.getArticles());
            }
        }

        @Override
        public String getName() {
            return "ExpoNewsTask";
        }
    };

    private TaskListener mAdTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);

        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                AdTask adTask = (AdTask) task;
                // A null ad list ends the callback with no banner. A non-null but empty list calls
                // doRetrieveAd instead of building the banner. Otherwise message 1 builds it.
                if (adTask.getAds() != null) { //若获取广告为空，则进行重新获取
                    adList.addAll(adTask.getAds());
                    if (adList.size() == 0) {
                        doRetrieveAd();
                    }else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }

        @Override
        public String getName() {
            return "AdTask";
        }

    };

    /**
     * Message 1 builds the banner once. Any other what, in practice the 0 ticks, advances one
     * page. Every handled message ends by rescheduling a tick.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                for (int i = 0; i < adList.size(); i++) {
                    ImageView iv = new ImageView(self);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    iv.setLayoutParams(layoutParams);
                    int padding = Utility.dip2px(self, 5);
                    iv.setPadding(padding, padding, padding, padding);
                    // The first dot starts pressed and the title shows the first ad, which matches
                    // position 0 of the modulo mapping.
                    if (i == 0) {
                        iv.setImageDrawable(self.getResources().getDrawable(R.drawable.dot_press));
                        tvAdTitle.setText(adList.get(0).getTitle());
                    }
                    dots.add(iv);
                    llDots.addView(iv);
                }
                imageAdapter.setAdList(adList);
                // The start position is a multiple of the ad count, so its modulo is 0. For
                // example, 4 ads start at 400, and 400 % 4 = 0 selects the first dot.
                adViewPager.setCurrentItem(100 * adList.size());
            } else {
                // With only one ad there is nothing to advance to, but the loop below still
                // reschedules itself.
                if (adList.size() > 1) {
                    adViewPager.setCurrentItem(adViewPager.getCurrentItem() + 1, true);
                }
            }
            // Removing before reposting keeps at most one tick pending, even when message 1 and an
            // existing tick overlap.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, timeDelay);
        }

    };

    private boolean isExists(long id) {
        // Matches the row whose _id equals the article id. It returns true for any non-zero count,
        // and the cursor is closed before returning.
        String selection = "_id = " + id;
        Cursor c = self.getContentResolver().query(Weibao.Markread.CONTENT_ID_URI, null, selection, null, null);
        boolean exists = c.getCount() != 0 ? true : false;
        c.close();
        return exists;
    }
}
