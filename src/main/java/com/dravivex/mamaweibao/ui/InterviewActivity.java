/*
 * Shows one interview as a pull-to-refresh list of its threads, with a title bar, a comment button
 * and a share popup. onCreate reads the interview id and title from the intent extras, shows a
 * loading dialog and starts three background tasks: the paged thread list, the interview info and
 * an ad. Their listeners write results into the adapter and into the shared paging fields page,
 * totalPage, sid and sincetime. Pull-to-refresh and a successful post from the edit screen reset
 * page to 1 and reload. Scrolling to the last row loads the next page. The share button opens a
 * popup whose items dispatch by type to share methods that read the lazily fetched Share map.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.TweetAdapter;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Interview;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.mamaweibao.entity.ShowShare;
import com.dravivex.mamaweibao.entity.Tweet;
import com.dravivex.mamaweibao.share.ShareEditActivity;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.task.InterviewInfoTask;
import com.dravivex.mamaweibao.task.InterviewThreadListTask;
import com.dravivex.mamaweibao.ui.listener.TitlebarOnClickListener;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Map;

public class InterviewActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Shown in onCreate and dismissed by whichever of the thread or info listeners finishes first;
     * the other finds it already closed.
     */
    private Dialog loadingDialog;
    /**
     * Alias of this, used as the Context inside the anonymous listener classes.
     */
    private InterviewActivity self;
    private PullToRefreshListView mListView;
    private TweetAdapter mAdapter;
    private TextView tvTitle;
    private Interview interview;
    private Button btnComment;
    private LinearLayout bottomActionBar;
    /**
     * Loading footer, visible while a page request is running; it is removed for good once a
     * result reports a single page.
     */
    private View mFooterView;
    private int interviewId;
    /**
     * 101 when started with the push-dialog action and 100 with the intent-dialog action; only 101
     * changes back navigation.
     */
    private int mSource = 0;
    private LayoutInflater mInflater;
    /**
     * Paging state, overwritten from every successful thread task; sid and sincetime are sent back
     * with the next request.
     */
    private int totalPage;
    private int page = 1;
    private int sid = 0;
    private String sincetime = "";
    /**
     * Share texts keyed by channel ("qq", "email", "weixin", "weixintimeline"), fetched on the
     * first share tap and then reused.
     */
    private Map<String, Share> shares;
    private boolean isRefresh = true;
    /**
     * Items shown in the share popup; a clicked position indexes into this list.
     */
    private ArrayList<ShowShare> shareItems;
    private PopupWindow popupWindow;
    private ImageView btnBack, btnShare;

    /**
     * Each task field holds the latest task so that a second one is not started while it is still
     * RUNNING.
     */
    private GenericTask mThreadTask;
    private GenericTask mInterviewInfoTask;
    private GenericTask mAdTask;

    /**
     * Request code for EditActivity; a RESULT_OK reply reloads the first page.
     */
    private static final int REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.interview);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // initViews must run first because it creates the dialog shown next and the list that
        // initData configures.
        initViews();
        loadingDialog.show();
        initData();
    }

    private void initViews() {
        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(self, getString(R.string.loading));
        }

        if (mFooterView == null) {
            // Inflated without a parent and kept hidden until doRetrieve shows it.
            mFooterView = mInflater.inflate(R.layout.listview_footer_loading, null);
            mFooterView.setVisibility(View.GONE);
        }
        tvTitle = (TextView)findViewById(R.id.header_title);
        tvTitle.setOnClickListener(new TitlebarOnClickListener(0));
        mListView = (PullToRefreshListView)findViewById(R.id.home_content_listview);
        // The list stays hidden until the first successful page arrives.
        mListView.setVisibility(View.GONE);
        // The footer is added here, before initData sets the adapter, which older ListView
        // versions require.
        mListView.addFooterView(mFooterView);
        bottomActionBar = (LinearLayout)findViewById(R.id.bottom_actionbar);
        btnComment = (Button)findViewById(R.id.btn_et_comment);
        btnBack = (ImageView)findViewById(R.id.btn_back);
        btnShare = (ImageView)findViewById(R.id.btn_share);
        btnComment.setHint(R.string.hint_ask_edit);
        btnShare.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        btnComment.setOnClickListener(this);
        btnShare.setOnClickListener(this);
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("title")) {
                tvTitle.setText(bundle.getString("title"));
            }
            // Bundle.getInt yields 0 when "id" is absent, so requests then go out with id 0.
            this.interviewId = bundle.getInt("id");

        }
        if ("ACTION.MMQ.PUSH.DIALOG".equals(getIntent().getAction())) {
            mSource = 101;
        } else if ("ACTION.MMQ.INTENT.DIALOG".equals(getIntent().getAction())) {
            mSource = 100;
        }
        mAdapter = new TweetAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(OnItemClickListener);
        mListView.setOnScrollListener(onScrollListener);
        // A refresh resets page to 1 so the listener replaces the list rather than appending, and
        // it passes an empty sincetime.
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshListView view) {
                page = 1;
                doRetrieve(interviewId, "");
                doRetrieveInfo(interviewId);
                getAd();
            }
        });
        // First load: page is still 1, sid 0 and sincetime empty.
        doRetrieve(interviewId, "");
        doRetrieveInfo(interviewId);
        getAd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The edit screen returns RESULT_OK after a post; reloading page 1 shows the new thread.
        // The reload is skipped if a thread task is already running.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            page = 1;
            doRetrieve(interviewId, "");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // From a push dialog, back starts HomeActivity with CLEAR_TOP and NEW_TASK before
        // finishing; other sources only finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSource == 101) { //推送消息
                Intent intent = new Intent();
                intent.setClass(self, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            self.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private TaskListener mThreadTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // Any exception from dismissing is swallowed so the result below is still handled.
            try {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
            }

            TaskResultHandler.handerMessage(self, result);
            InterviewThreadListTask at = (InterviewThreadListTask) task;
            if (TaskResult.OK == result) {
                // Page 1 replaces the adapter contents and ends the pull animation; later pages
                // are appended.
                if (page == 1) {
                    mAdapter.refresh(at.getTweets());
                    mListView.onRefreshComplete();
                } else {
                    mAdapter.add(at.getTweets());
                }
                // The server's paging values replace the local ones, so the next scroll continues
                // from what it reported.
                sid = at.getSearchid();
                page = at.getPage();
                totalPage = at.getTotalpage();
                sincetime = at.getSincetime();

                // With a single page the footer is removed and is not added back by a later
                // refresh.
                if (totalPage == 1) {
                    mListView.removeFooterView(mFooterView);
                }
                mListView.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.GONE);
            } else {
                // On failure the scroll listener's increment is undone, e.g. a failed page 3 sets
                // page back to 2 so the next scroll retries page 3.
                mListView.onRefreshComplete();
                if (page > 1) {
                    page--;
                }
            }
        }

        @Override
        public String getName() {
            return "ThreadTask";
        }
    };

    private TaskListener mInterviewInfoTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            try {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
            }

            TaskResultHandler.handerMessage(self, result);
            // On success the server title replaces the one from the extras, and interview becomes
            // non-null, which enables the comment button.
            if (TaskResult.OK == result) {
                InterviewInfoTask iit = (InterviewInfoTask) task;
                interview = iit.getInterview();
                tvTitle.setText(interview.getTitle());
                // An interview closed to new posts hides the comment button as INVISIBLE, keeping
                // its layout space.
                if (interview.isClosedNewpost()) { //已封贴
                    btnComment.setVisibility(View.INVISIBLE);
                } else {
                    btnComment.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public String getName() {
            return "InterviewInfoTask";
        }
    };

    private AdapterView.OnItemClickListener OnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The parent's adapter is used because positions count the pull-to-refresh header; a
            // header or footer position yields a null item and is ignored.
            Adapter adapter = parent.getAdapter();
            Tweet t = (Tweet)adapter.getItem(position);
            if (t == null) {
                return;
            }
            // Opens the thread in StatusActivity with the tweet, the interview id, the thread id
            // and the type "dialog".
            Intent intent = new Intent();
            intent.setClass(self, StatusActivity.class);
            intent.putExtra("tweet", t);
            intent.putExtra("id", interviewId);
            intent.putExtra("thread_id", t.getId());
            intent.putExtra("type", "dialog");
            self.startActivity(intent);
        }
    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    WeibaoApplication weibao = (WeibaoApplication)self.getApplicationContext();
                    // Loads more only when scrolling stops on the last row and auto-load is
                    // enabled in the application settings.
                    if (view.getLastVisiblePosition() == view.getCount() - 1
                            && weibao.isAutoLoadMore()) {
                        isRefresh = false;
                        // page is incremented before the request, e.g. page 2 of 5 requests p=3;
                        // no request is made once page reaches totalPage or while a load runs.
                        if (page < totalPage && (mThreadTask == null
                                || mThreadTask.getStatus() != AsyncTask.Status.RUNNING)) {
                            page++;
                            doRetrieve(interviewId, sincetime);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private void doRetrieve(int interviewId, String sincetime) {
        // When a thread task is running the call is dropped silently, so a refresh during a
        // load-more does nothing.
        if (mThreadTask == null || mThreadTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (page != 0) {
                mFooterView.setVisibility(View.VISIBLE);
            }
            // The sincetime argument shadows the field; callers pass "" for page 1 and the stored
            // value for later pages.
            TaskParams params = new TaskParams();
            params.put("id", interviewId);
            params.put("p", page);
            params.put("sid", sid);
            params.put("st", sincetime);
            mThreadTask = new InterviewThreadListTask(self);
            mThreadTask.setListener(mThreadTaskListener);
            mThreadTask.execute(params);
        }
    }

    private void doRetrieveInfo(int interviewId) {
        // Same guard as doRetrieve: no second info request while one is running.
        if (mInterviewInfoTask == null || mInterviewInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
            TaskParams params = new TaskParams();
            params.put("id", interviewId);
            mInterviewInfoTask = new InterviewInfoTask(self);
            mInterviewInfoTask.setListener(mInterviewInfoTaskListener);
            mInterviewInfoTask.execute(params);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the thread task is cancelled here; the info and ad tasks are left as they are.
        if (mThreadTask != null && mThreadTask.getStatus() == AsyncTask.Status.RUNNING) {
            mThreadTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_et_comment:
                // Taps are ignored until the interview info has loaded.
                if (interview != null) {
                    // Without a stored SNS type the account screen opens; otherwise EditActivity
                    // starts for a result so onActivityResult can reload.
                    if (Preferences.getSnsType() == null) {
                        startActivity(new Intent(self, NewAccountActivity.class));
                    } else {
                        startActivityForResult(EditActivity.createPostStatusIntent(self, "dialog", interviewId, interview, interview.isAllowAnonymouspost()), REQUEST_CODE);
                    }
                }
                break;
            case R.id.btn_back:
                if (mSource == 101) { //推送消息
                    Intent intent = new Intent();
                    intent.setClass(self, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.btn_share:
                // Share texts are fetched once and cached in shares for later taps.
                if (shares == null) {
                    shares = ShareUtil.getShareInfo("dialog", interview);
                }
                // The item list is rebuilt on every tap, and the popup is anchored at the bottom
                // centre of the screen.
                shareItems = ShareUtil.getShowShareItem(self, 3);
                popupWindow = ShareUtil.doShare(self, shareItemClickListener, shareItems);
                popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
        }
    }


    /**
     * Reports a share to the server on a new thread, passing the same number as the menu item
     * type; any failure is ignored.
     */
    private void doShareCount(final int shareTo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequestHelper.getInstance(self).shareDialog(shareTo, interviewId);
                } catch (Exception e) {

                }
            }
        }).start();
    }

    AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ShowShare ss = shareItems.get(position);
            // Types map as 1 Sina Weibo, 2 QQ Weibo, 3 WeChat, 4 WeChat Moments, 5 email and 10
            // QQ; any other type only closes the popup.
            switch (ss.getType()) {
                case 1:
                    shareToSinaWeibo();
                    break;
                case 2:
                    shareToQqWeibo();
                    break;
                case 3:
                    shareToWeichat();
                    break;
                case 4:
                    shareToWeichatMoments();
                    break;
                case 5:
                    shareToEmail();
                    break;
                case 10:
                    shareToQq();
                    break;
            }
            dismissPopupWindow();
        }
    };

    private void dismissPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * The two Weibo targets hand the whole interview to ShareEditActivity and do not call
     * doShareCount, unlike the other channels.
     */
    private void shareToSinaWeibo() {
        Intent intent = new Intent(self, ShareEditActivity.class);
        intent.putExtra("interview", interview);
        intent.putExtra("target", "sinaweibo");
        intent.putExtra("source", "dialog");
        startActivity(intent);
    }

    private void shareToQqWeibo() {
        Intent intent = new Intent(self, ShareEditActivity.class);
        intent.putExtra("interview", interview);
        intent.putExtra("target", "qweibo");
        intent.putExtra("source", "dialog");
        startActivity(intent);
    }

    /**
     * Reads the "qq" entry from shares, so it depends on the share button having filled the map
     * first.
     */
    private void shareToQq() {
        doShareCount(10);
        Share share = shares.get("qq");
        ShareUtil.shareToQQ(share.getSubject(), share.getShareLink(), share.getBody(), share.getImageUrl());
    }

    private void shareToEmail() {
        doShareCount(5);
        // Sends through ACTION_SEND; the HTML body is converted with Html.fromHtml into styled
        // text for EXTRA_TEXT.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("message/rfc822");
        emailIntent.setType("text/html");

        Share share = shares.get("email");

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, share.getSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(share.getBody()));
        startActivity(emailIntent);
    }

    /**
     * The WeChat share passes an empty image URL, while the Moments share below passes the Share's
     * image URL.
     */
    private void shareToWeichat() {
        doShareCount(3);
        Share share = shares.get("weixin");
        ShareUtil.shareToWechat(share.getSubject(), share.getBody(), share.getShareLink(), "");
    }

    private void shareToWeichatMoments() {
        doShareCount(4);
        Share share = shares.get("weixintimeline");
        ShareUtil.shareWechatMoments(share.getSubject(), share.getBody(), share.getShareLink(), share.getImageUrl());
    }

    private TaskListener mAdTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            AdTask at = (AdTask) task;
            // Only a non-null ad reaches the adapter; a failed result is ignored and, unlike the
            // other listeners, no dialog is touched.
            if (TaskResult.OK == result) {
                if (at.getAd() != null) {
                    mAdapter.refreshAd(at.getAd());
                }
            }
        }

        @Override
        public String getName() {
            return "adTask";
        }
    };

    private void getAd() {
        // Requests an ad with a fixed type parameter and skips the call while an ad task is
        // running.
        if (mAdTask == null || mAdTask.getStatus() != AsyncTask.Status.RUNNING) {
            mAdTask = new AdTask(self);
            TaskParams params = new TaskParams();
            params.put("type", 81);
            mAdTask.setListener(mAdTaskListener);
            mAdTask.execute(params);
        }
    }
}
