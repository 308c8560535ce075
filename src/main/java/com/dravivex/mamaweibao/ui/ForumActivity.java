/*
 * Shows one forum's thread list under a header holding the forum's details and a banner ad, filled
 * by three background tasks. onCreate builds the views and shows the loading dialog. initData then
 * reads the forum id from the intent and starts the thread-list, forum-info and ad tasks, whose
 * listeners write results into shared fields and views. Paging state (page, sid, totalPage,
 * sincetime) is written by the thread listener and read by doRetrieve, and isRefresh tells that
 * listener whether to replace or append rows. Pull-to-refresh and a successful post reset paging
 * to page 1, scrolling to the bottom while idle loads the next page, and both sharing and posting
 * do nothing until the info task has set forum.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Activity;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.TweetAdapter;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Forum;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.mamaweibao.entity.ShowShare;
import com.dravivex.mamaweibao.entity.Tweet;
import com.dravivex.mamaweibao.share.ShareEditActivity;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.task.ForumInfoTask;
import com.dravivex.mamaweibao.task.ForumThreadListTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.PullToRefreshListView;
import com.dravivex.widget.ad.AdUtil;

import java.util.ArrayList;
import java.util.Map;

public class ForumActivity extends BaseActivity {
    /**
     * Request code for the post editor; onActivityResult reloads the thread list only when this
     * code comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE = 400;
    private Dialog loadingDialog;
    /**
     * Holds this activity so the anonymous listeners below can pass it where a Context or Activity
     * is needed.
     */
    private ForumActivity self;
    private LayoutInflater mInflater;
    private View mFooterView, forumInfo;
    private PullToRefreshListView mListView;
    private GenericTask mThreadTask, mForumInfoTask, mAdTask;
    private TweetAdapter mAdapter;
    // 100: normal launch, 101: launched from a push notification
    private int mSource = 100;
    /**
     * page, sid and totalPage are sent by doRetrieve and overwritten from each successful thread
     * result; refreshes put page back to 1 and sid back to 0, and forumId stays 0 when the intent
     * has no extras.
     */
    private int forumId, page = 1, sid = 0, totalPage;
    /**
     * Only append loads pass this value on; refreshes send an empty string instead.
     */
    private String sincetime = "";
    private ImageView btnBack, btnShare;
    private Button btnComment;
    private Forum forum;
    private TextView tvForumTitle, tvForumIntro, tvForumCount;
    private PopupWindow popupWindow;
    /**
     * Built on the first share tap and kept afterwards; the share methods look up their entry in
     * it by key.
     */
    private Map<String, Share> shares;
    private ArrayList<ShowShare> shareItems;
    /**
     * True makes the next thread result replace the adapter's rows, false appends them; every
     * caller sets it before calling doRetrieve.
     */
    private boolean isRefresh = true;

    private TaskListener mThreadTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The thread and info listeners both try to close the loading dialog; the isShowing
            // check lets whichever finishes second do nothing, and any exception from dismissing
            // is ignored.
            try {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            } catch (Exception e) {

            }
            TaskResultHandler.handerMessage(self, result);
            ForumThreadListTask at = (ForumThreadListTask) task;
            mListView.setVisibility(View.VISIBLE);
            if (TaskResult.OK == result) {
                if (isRefresh) {
                    // A refresh replaces the rows and also ends the pull-to-refresh indicator,
                    // which an append load never started.
                    mAdapter.refresh(at.getTweets());
                    mListView.onRefreshComplete();
                } else {
                    mAdapter.add(at.getTweets());
                }
                // Stores the server's paging values so the next scroll load asks for the page
                // after this one.
                sid = at.getSearchid();
                page = at.getPage();
                totalPage = at.getTotalpage();
                sincetime = at.getSincetime();
                // With one page, page < totalPage in the scroll listener is 1 < 1, which is false,
                // so no more pages can be requested and the loading footer is taken off the list.
                if (totalPage == 1) {
                    mListView.removeFooterView(mFooterView);
                }
                // The footer is hidden after every finished load, success or not; doRetrieve shows
                // it again when the next request starts.
                mFooterView.setVisibility(View.GONE);
            } else {
                if (isRefresh) {
                    mListView.onRefreshComplete();
                }
                mFooterView.setVisibility(View.GONE);
            }
            mListView.setVisibility(View.VISIBLE);
        }

        @Override
        public String getName() {
            return "SpecialTask";
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.self = this;
        setContentView(R.layout.forum);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initViews();
        // Shown before initData starts the tasks; the first of the thread or info listeners to
        // finish closes it.
        loadingDialog.show();
        initData();
    }

    private void initViews() {
        // The null checks let repeated calls reuse the same dialog, footer and header views
        // instead of creating new ones.
        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(self, getString(R.string.loading));
        }
        if (mFooterView == null) {
            mFooterView = mInflater.inflate(R.layout.listview_footer_loading, null);
            mFooterView.setVisibility(View.GONE);// 先隐藏
        }
        if (forumInfo == null) {
            forumInfo = mInflater.inflate(R.layout.forum_header, null);
            forumInfo.setVisibility(View.GONE);
        }
        tvForumTitle = (TextView) forumInfo.findViewById(R.id.tv_forum_title);
        tvForumIntro = (TextView) forumInfo.findViewById(R.id.tv_forum_intro);
        tvForumCount = (TextView) forumInfo.findViewById(R.id.tv_forum_count);
        mListView = (PullToRefreshListView) findViewById(R.id.home_content_listview);
        // Stays hidden until the first thread result, successful or not, makes it visible.
        mListView.setVisibility(View.GONE);// 先隐藏
        // Android versions before KitKat require headers and footers to be added before
        // setAdapter, which initData calls later.
        mListView.addFooterView(mFooterView);
        mListView.addHeaderView(forumInfo);
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshListView list) {
                // A pull resets paging, sends no sincetime, and also reloads the ad, but not the
                // forum info.
                isRefresh = true;
                page = 1;
                sid = 0;
                doRetrieve(forumId, "");
                getAd();
            }
        });
        btnBack = (ImageView) findViewById(R.id.btn_back);
        btnComment = (Button) findViewById(R.id.btn_et_comment);
        btnComment.setHint("参与话题");
        btnShare = (ImageView) findViewById(R.id.btn_share);
        btnShare.setVisibility(View.VISIBLE);
        btnComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The editor intent carries forum and its anonymous-post flag, so the button does
                // nothing until the info task has loaded forum. With no stored SNS type, the
                // account activity opens instead of the editor.
                if(forum!=null){
                    if (Preferences.getSnsType() == null) {
                        startActivity(new Intent(self, NewAccountActivity.class));
                    } else {
                        startActivityForResult(EditActivity.createPostStatusIntent(self,"forum",forumId,forum,forum.isAllowAnonymouspost()),REQUEST_CODE);
                    }
                }

            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After a push launch, the home activity is started with CLEAR_TOP and NEW_TASK
                // before this one finishes, so an existing home instance is brought forward and
                // everything above it is cleared.
                if(mSource== 101){
                    Intent intent = new Intent();
                    intent.setClass(self, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forum == null) {
                    return;
                }
                // Share data depends only on forum, so it is built once; the item list and popup
                // are rebuilt on every tap.
                if (shares == null) {
                    shares = ShareUtil.getShareInfo("forum",forum);
                }
                shareItems = ShareUtil.getShowShareItem(self,4);
                popupWindow = ShareUtil.doShare(self,shareItemClickListener,shareItems);
                popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    // 初始化数据
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            forumId = bundle.getInt("id");
        }
        // The intent action decides mSource, which the back button and the back key use to choose
        // whether to reopen the home activity.
        if ("ACTION.MMQ.PUSH.FORUM".equals(getIntent().getAction())) {
            mSource = 101;
        } else if ("ACTION.MMQ.PUSH.FORUM".equals(getIntent().getAction())) {
            mSource = 100;
        }
        mAdapter = new TweetAdapter(this);
        // The adapter is set after initViews has added the header and footer, so list positions
        // include those rows.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(OnItemClickListener);
        mListView.setOnScrollListener(onScrollListener);

        isRefresh = true;
        doRetrieve(forumId, "");
        doRetrieveInfo(forumId);
        getAd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful post only the thread list reloads from page 1; the header and ad keep
        // their content.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            isRefresh = true;
            page = 1;
            sid = 0;
            doRetrieve(forumId, "");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key follows the same push-launch rule as the back button.
            if(mSource== 101){
                Intent intent = new Intent();
                intent.setClass(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            self.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void doRetrieve(int interviewId, String sincetime) {
        // Only one thread request runs at a time; a call made while one is running is ignored.
        if ((mThreadTask == null || mThreadTask.getStatus() != AsyncTask.Status.RUNNING)) {
            // The footer is shown as a loading indicator for any page except 0.
            if (page != 0) {
                mFooterView.setVisibility(View.VISIBLE);
            }
            TaskParams params = new TaskParams();
            params.put("id", interviewId);
            params.put("p", page);
            params.put("sid", sid);
            params.put("st", sincetime);
            // A fresh task object is needed for every request, because an AsyncTask can be
            // executed only once.
            mThreadTask = new ForumThreadListTask(self);
            mThreadTask.setListener(mThreadTaskListener);
            mThreadTask.execute(params);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the thread task is cancelled here; the info and ad tasks are left to finish.
        if (mThreadTask != null && mThreadTask.getStatus() == AsyncTask.Status.RUNNING) {
            mThreadTask.cancel(true);
        }

    }

    private AdapterView.OnItemClickListener OnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
            // Reads from the list's own adapter, which includes the header and footer rows, so
            // position lines up with the row that was tapped.
            Adapter adapterView = av.getAdapter();
            Tweet t = (Tweet) adapterView.getItem(position);
            // header and footer rows carry no tweet
            if (t == null) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(self, StatusActivity.class);
            intent.putExtra("tweet", t);
            intent.putExtra("id", forumId);
            intent.putExtra("thread_id", t.getId());
            intent.putExtra("type", "forum");
            self.startActivity(intent);
        }
    };
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    /**
                     * 设置是否自动加载
                     */
                    WeibaoApplication weibao = (WeibaoApplication) self.getApplicationContext();
                    // 判断是否滚动到底部
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        // Loading more pages is skipped entirely when the application's auto-load
                        // setting is off.
                        if (weibao.isAutoLoadMore()) {
                            isRefresh = false;
                            // page is raised before the request: with page 2 of 3, page 3 is
                            // fetched, and afterwards 3 < 3 stops further loads.
                            if (page < totalPage) {
                                page++;
                                doRetrieve(forumId, sincetime);
                            }
                        }
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private void doRetrieveInfo(int interviewId) {
        // Like doRetrieve, a call is ignored while an earlier info request is still running.
        if ((mForumInfoTask == null || mForumInfoTask.getStatus() != AsyncTask.Status.RUNNING)) {
            TaskParams params = new TaskParams();
            params.put("id", interviewId);
            mForumInfoTask = new ForumInfoTask(self);
            mForumInfoTask.setListener(mForumInfoTaskListener);
            mForumInfoTask.execute(params);
        }
    }

    private TaskListener mForumInfoTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            try {
                if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
            } catch (Exception e) {

            }
            TaskResultHandler.handerMessage(self, result);
            // Only a successful result sets forum, which enables sharing and posting, and only
            // then are the header texts filled and the header shown.
            if (TaskResult.OK == result) {
                ForumInfoTask fit = (ForumInfoTask) task;
                forum = fit.getForum();
                // The title is shown wrapped in # characters.
                tvForumTitle.setText("#" + forum.getTitle() + "#");
                tvForumIntro.setText(forum.getDescription());
                tvForumCount.setText(forum.getCountInfo());
                forumInfo.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public String getName() {
            return "InterviewInfoTask";
        }
    };

    /**
     * Sends each share type code to its share method; a code with no case only closes the popup.
     */
    AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ShowShare ss = shareItems.get(position);
            switch (ss.getType()) {
                case 5:
                    shareToEmail();
                    break;
                case 3:
                    shareToWeichat();
                    break;
                case 1:
                    shareToSinaWeibo();
                    break;
                case 2:
                    shareToQqWeibo();
                    break;
                case 4:
                    shareToWeichatMoments();
                    break;
                case 10:
                    shareToQq();
                    break;
            }
            dismissPopupWindow();
        }
    };


    /**
     * On success with an ad present, the banner is shown in the include_adbar view inside the
     * forum header, so it appears or disappears with the header.
     */
    private TaskListener mAdTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            AdTask at = (AdTask) task;
            if (TaskResult.OK == result) {
                if (at.getAd() != null) {
                    AdUtil.showBannerAd(self, at.getAd(), forumInfo.findViewById(R.id.include_adbar));
                }
            }
        }

        @Override
        public String getName() {
            return "adTask";
        }
    };

    /**
     * Reports the share target code and forum id on a separate thread so the network call stays
     * off the UI thread; any failure is ignored. Only the methods that share directly call it; the
     * two that open the share editor do not.
     */
    private void doShareCount(final int shareTo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequestHelper.getInstance(self).shareForum(shareTo, forumId);
                } catch (Exception e) {

                }
            }
        }).start();
    }

    private void dismissPopupWindow() {
        // Safe to call when the popup was never created or is already closed.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Hands the forum to the share editor and marks the target and the source; no share count is
     * sent from here.
     */
    private void shareToSinaWeibo() {
        Intent intent = new Intent(self, ShareEditActivity.class);
        intent.putExtra("forum", forum);
        intent.putExtra("target", "sinaweibo");
        intent.putExtra("source", "forum");
        startActivity(intent);
    }

    /**
     * Same as the method above, with a different target value for the editor.
     */
    private void shareToQqWeibo() {
        Intent intent = new Intent(self, ShareEditActivity.class);
        intent.putExtra("forum", forum);
        intent.putExtra("target", "qweibo");
        intent.putExtra("source", "forum");
        startActivity(intent);
    }

    private void shareToQq() {
        doShareCount(10);
        // shares was filled on the share tap that opened this popup, so each lookup here reads
        // that map by key.
        Share share = shares.get("qq");
        ShareUtil.shareToQQ(share.getSubject(), share.getShareLink(), share.getBody(), share.getImageUrl());
    }


    private void shareToEmail() {
        doShareCount(5);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Html.fromHtml turns the HTML body into styled text for the mail app; the subject is
        // passed as plain text.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("message/rfc822");
        intent.setType("text/html");
        Share share = shares.get("email");
        intent.putExtra(Intent.EXTRA_SUBJECT, share.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(share.getBody()));
        startActivity(intent);
    }

    private void shareToWeichat() {
        doShareCount(3);
        // Counts the share first, then passes subject, body, link and image from the weixin entry
        // to ShareUtil.
        Share share = shares.get("weixin");
        ShareUtil.shareToWechat(share.getSubject(), share.getBody(), share.getShareLink(), share.getImageUrl());
    }

    private void shareToWeichatMoments() {
        doShareCount(4);
        // Works like the method above but reads the weixintimeline entry and calls a different
        // ShareUtil method.
        Share share = shares.get("weixintimeline");
        ShareUtil.shareWechatMoments(share.getSubject(), share.getBody(), share.getShareLink(), share.getImageUrl());
    }

    private void getAd() {
        // Like the other loaders, a call is ignored while an ad request is still running;
        // refreshes call it again to reload the banner.
        if ((mAdTask == null || mAdTask.getStatus() != AsyncTask.Status.RUNNING)) {
            mAdTask = new AdTask(self);
            TaskParams params = new TaskParams();
            params.put("type", 84);
            mAdTask.setListener(mAdTaskListener);
            mAdTask.execute(params);
        }
    }
}
