/*
 * Shows one thread post with its quoted reply, like count and a preview of recent comments, all in
 * one ListView: the post is the list header and a "more comments" view is the footer. onCreate
 * reads thread_id, id and type from the intent and builds the views. It draws any Tweet passed in
 * the extras at once, then starts an ad request and a ThreadInfoTask. When that task succeeds, its
 * listener replaces the tweet, redraws the header through initData and loads the comments into the
 * adapter. Returning from the comment editor under STATUS_REQUEST_CODE reloads the thread, and
 * initViews must run before initData because initData writes into the views it looks up.
 */
package com.dravivex.mamaweibao.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.StatusCommentAdapter;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.ThreadComment;
import com.dravivex.mamaweibao.entity.Tweet;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.task.LikeTask;
import com.dravivex.mamaweibao.task.ThreadInfoTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.ad.AdUtil;

import java.util.List;

public class StatusActivity extends BaseActivity {
    /**
     * Lets anonymous listeners pass this activity as a Context; it is set first thing in onCreate,
     * before any task or listener can run.
     */
    private StatusActivity self;

    /**
     * Filled from the intent extras; type picks the comment kind, the ad slot and whether the like
     * button is shown.
     */
    private int threadid;
    private int refid;
    private String type;

    /**
     * Comes from the "tweet" extra and is replaced on each successful ThreadInfoTask; initData,
     * the like result and the image click handler all read it.
     */
    private Tweet tweet;
    private List<ThreadComment> comments;

    // 用户信息
    private ImageView btnBack;
    private TextView tweetUsername;
    private TextView tweetPubTime;
    private TextView tweetContent;
    private ImageView tweetAvatar;
    private ImageView tweetImg;
    private TextView tweetReplyUserName;
    private TextView tweetReplyContent;
    private ImageView tweetReplyImg;
    private Button btnComment;
    private Button btnLike;
    private LinearLayout tweetReplyLayout;

    // 评论信息
    private ListView mListView;
    /**
     * Inflated from status_content and added as the list header, so the post views are found
     * inside it rather than in the activity and scroll along with the comments.
     */
    private View mListHeader;
    /**
     * Footer view that is inflated hidden in initViews, attached to the list by initData and made
     * visible only after the first load finishes.
     */
    private View btnMoreComments;
    private View recentCommentLine;
    private View recentCommentTip;

    private StatusCommentAdapter mCommentAdapter;

    /**
     * Kept so doRetrieveInfo can skip a new request while the previous one is still running.
     */
    private GenericTask mThreadInfoTask;
    /**
     * Request code for the comment editor; onActivityResult reloads the thread only for this code.
     */
    private static final int STATUS_REQUEST_CODE = 100;

    private TaskListener mThreadInfoTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // Every result, failures included, goes to TaskResultHandler before the OK check.
            TaskResultHandler.handerMessage(self, result);
            if (TaskResult.OK == result) {
                ThreadInfoTask tit = (ThreadInfoTask) task;
                tweet = tit.getTweet();

                // Redraws the whole header from the fresh tweet, including the like count and
                // liked state.
                initData();

                // A non-empty list replaces the adapter contents and enables the footer; a null or
                // empty list leaves the adapter as it was.
                if (tit.getComments() != null && tit.getComments().size() > 0) {
                    comments = tit.getComments();
                    mCommentAdapter.refresh(comments);
                    recentCommentLine.setVisibility(View.VISIBLE);
                    recentCommentTip.setVisibility(View.VISIBLE);
                    ((TextView) btnMoreComments.findViewById(R.id.more_comment)).setText("查看更多评论");
                    btnMoreComments.setVisibility(View.VISIBLE);
                    btnMoreComments.setClickable(true);
                } else {
                    // With no comments the header tip still shows, but the footer reads as having
                    // no comments and is not clickable.
                    recentCommentLine.setVisibility(View.VISIBLE);
                    recentCommentTip.setVisibility(View.VISIBLE);
                    ((TextView) btnMoreComments.findViewById(R.id.more_comment)).setText("暂无评论");
                    btnMoreComments.setVisibility(View.VISIBLE);
                    btnMoreComments.setClickable(false);
                }
            }
        }

        @Override
        public String getName() {
            return "InterviewInfoTask";
        }
    };

    /**
     * Each callback is handed to the image cache with a URL; its refresh puts the loaded bitmap
     * into the matching view.
     */
    private ImageCacheCallback avatarCallback = new ImageCacheCallback() {
        public void refresh(String url, Bitmap bitmap) {
            tweetAvatar.setImageBitmap(bitmap);
        }
    };
    private ImageCacheCallback tweetCallback = new ImageCacheCallback() {
        public void refresh(String url, Bitmap bitmap) {
            tweetImg.setImageBitmap(bitmap);
        }
    };
    private ImageCacheCallback tweetReplyCallback = new ImageCacheCallback() {
        public void refresh(String url, Bitmap bitmap) {
            tweetReplyImg.setImageBitmap(bitmap);
        }
    };

    private GenericTask mAdTask;
    private TaskListener mAdTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            AdTask at = (AdTask) task;
            // A banner is shown in status_adbar only when the task returned OK and actually
            // carries an ad.
            if (TaskResult.OK == result && at.getAd() != null) {
                AdUtil.showBannerAd(self, at.getAd(), findViewById(R.id.status_adbar));
            }
        }

        @Override
        public String getName() {
            return "adTask";
        }
    };

    /**
     * 图片点击
     */
    View.OnClickListener clickImg = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the reply image opens the reply's original picture, and any other view using
            // this listener opens the post's; with an empty URL nothing happens.
            String url = null;
            if (v == tweetReplyImg) {
                url = tweet.getReplyInfo().getImgOroginal();
            } else {
                url = tweet.getImgOroginal();
            }

            if (!TextUtils.isEmpty(url)) {
                Intent photoViewIntent = new Intent();
                photoViewIntent.setClass(self, ZoomActivity.class);
                photoViewIntent.putExtra("PhotoUrl", url);
                photoViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                self.startActivity(photoViewIntent);
            }

        }
    };

    /**
     * Like
     */
    View.OnClickListener clickLike = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only one like request runs at a time, so a tap while one is still running is
            // ignored.
            if (likeTask == null || likeTask.getStatus() != AsyncTask.Status.RUNNING) {
                TaskParams params = new TaskParams();
                // The request always uses type "tweet" and sends threadid as a string.
                params.put("type", "tweet");
                params.put("id", String.valueOf(threadid));
                likeTask = new LikeTask(StatusActivity.this);
                likeTask.setListener(new TaskAdapter() {
                    @Override
                    public void onPostExecute(GenericTask task, TaskResult result) {
                        super.onPostExecute(task, result);

                        LikeTask lt = (LikeTask) task;
                        Message msg = lt.getMsg();
                        // Success needs an OK result plus a returned message whose isResult is
                        // true; only then is the button switched to liked and disabled.
                        if (result == TaskResult.OK && msg != null && msg.isResult()) {
                            showToastCenter("赞了一个");
                            btnLike.setCompoundDrawablesWithIntrinsicBounds(null,
                                    getResources().getDrawable(R.drawable.ic_bottom_action_liked), null, null);
                            btnLike.setEnabled(false);
                            // Evaluation runs left to right, so the int sum comes first: a loaded
                            // count of 4 shows "5", not "41".
                            btnLike.setText(tweet.getCountLike() + 1 + "");

                            // A failure to play the sound is swallowed so the liked state stays on
                            // screen.
                            try {
                                Utility.ring(StatusActivity.this, "sendmessage.mp3");
                            } catch (Exception e) {

                            }
                        } else {
                            // On any failure the button is re-enabled and the unliked icon
                            // restored, so the user can try again.
                            btnLike.setEnabled(true);
                            btnLike.setCompoundDrawablesWithIntrinsicBounds(null,
                                    getResources().getDrawable(R.drawable.ic_bottom_action_like), null, null);
                        }
                    }

                    @Override
                    public String getName() {
                        return null;
                    }
                });
                likeTask.execute(params);
            }
        }
    };

    /**
     * 更多评论
     */
    View.OnClickListener clickMoreComment = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The type "dialog" maps to "dialog_comment" and "forum" maps to "forum_comment"; any
            // other type makes the tap do nothing.
            String commentType;
            if ("dialog".equals(type)) {
                commentType = "dialog_comment";
            } else if ("forum".equals(type)) {
                commentType = "forum_comment";
            } else {
                return;
            }

            Intent intent = new Intent();
            intent.setClass(self, ThreadCommentsActivity.class);
            // ThreadCommentsActivity receives refid under "id" and threadid under "thread_id".
            intent.putExtra("id", refid);
            intent.putExtra("thread_id", threadid);
            intent.putExtra("type", commentType);
            self.startActivity(intent);
        }
    };

    /**
     * The like request in flight or last run; clickLike checks its status before starting another.
     */
    private LikeTask likeTask;

    /**
     * 初始化数据
     */
    private void initData() {
        // Two tabs are put before the post and reply text as a first-line indent.
        String txtformat = "\t\t";
        tweetAvatar.setImageBitmap(WeibaoApplication.mImageCacheManager.get(tweet.getUser().getAvater(), avatarCallback));
        tweetUsername.setText(tweet.getUser().getUsername());
        tweetPubTime.setText(Utility.getRelativeDate(this, tweet.getDate()));
        tweetContent.setText(txtformat + tweet.getContent());

        // The picture is shown only when the original URL is non-empty, but the thumbnail is
        // loaded from getImg. The reply image is hidden here and shown again below if the reply
        // has its own picture.
        if (!TextUtils.isEmpty(tweet.getImgOroginal()) && !"".equals(tweet.getImgOroginal())) {
            tweetImg.setVisibility(View.VISIBLE);
            tweetReplyImg.setVisibility(View.GONE);
            tweetImg.setImageBitmap(WeibaoApplication.mImageCacheManager.get(tweet.getImg(), new ImageCacheCallback() {
                public void refresh(String url, Bitmap bitmap) {
                    tweetImg.setImageBitmap(bitmap);
                }
            }));
        } else {
            tweetImg.setVisibility(View.GONE);
        }

        // The quoted block appears only when the post has reply info; otherwise the whole layout
        // is gone.
        Tweet replyTweet = tweet.getReplyInfo();
        if (replyTweet != null) {
            tweetReplyLayout.setVisibility(View.VISIBLE);
            tweetReplyUserName.setText(replyTweet.getUser().getUsername() + "：");
            tweetReplyContent.setText(txtformat + replyTweet.getContent());
            if (!TextUtils.isEmpty(replyTweet.getImgOroginal()) && !"".equals(replyTweet.getImgOroginal())) {
                tweetReplyImg.setVisibility(View.VISIBLE);
                tweetReplyImg.setImageBitmap(WeibaoApplication.mImageCacheManager.get(replyTweet.getImg(), tweetReplyCallback));
            } else {
                tweetReplyImg.setVisibility(View.GONE);
            }
        } else {
            tweetReplyLayout.setVisibility(View.GONE);
        }

        // Zero likes shows the like label, and any other count shows the number itself, e.g. 12
        // shows "12".
        if (tweet.getCountLike() == 0) {
            btnLike.setText(R.string.like);
        } else {
            btnLike.setText(tweet.getCountLike() + "");
        }
        // A post the user already liked gets the liked icon and a disabled button.
        if (tweet.isLike()) {
            btnLike.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.ic_bottom_action_liked), null, null);
            btnLike.setEnabled(false);
        }

        // initData runs once from the extras and again after each load, so the footer is added
        // only while the list has none.
        if (mListView.getFooterViewsCount() <= 0) {
            mListView.addFooterView(btnMoreComments);
        }
    }

    private void initViews() {
        // Post views are looked up in the inflated header, while the back, comment and like
        // buttons come from the activity layout.
        mListHeader = View.inflate(this, R.layout.status_content, null);

        tweetAvatar = (ImageView) mListHeader.findViewById(R.id.iv_avatar);
        tweetUsername = (TextView) mListHeader.findViewById(R.id.tv_username);
        tweetPubTime = (TextView) mListHeader.findViewById(R.id.tv_date);
        tweetContent = (TextView) mListHeader.findViewById(R.id.tv_status_content);
        tweetImg = (ImageView) mListHeader.findViewById(R.id.iv_status_img);
        tweetReplyUserName = (TextView) mListHeader.findViewById(R.id.tv_status_reply_username);
        tweetReplyContent = (TextView) mListHeader.findViewById(R.id.tv_status_reply_content);
        tweetReplyImg = (ImageView) mListHeader.findViewById(R.id.iv_status_reply_img);
        tweetReplyLayout = (LinearLayout) mListHeader.findViewById(R.id.ll_status_relpy);
        recentCommentLine = mListHeader.findViewById(R.id.v_pic_line);
        recentCommentTip = mListHeader.findViewById(R.id.tv_recent_comment);

        // 顶部
        btnBack = (ImageView) this.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // 底部编辑框
        btnComment = (Button) this.findViewById(R.id.btn_et_comment);
        btnComment.setHint(R.string.hint_comment_edit);
        btnComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a token, a tap opens NewAccountActivity with bindType "comment"; with
                // one, it opens the editor for a result.
                if (checkToken()) {
                    String commentType;
                    if ("dialog".equals(type)) {
                        commentType = "dialog_comment";
                    } else if ("forum".equals(type)) {
                        commentType = "forum_comment";
                    } else {
                        return;
                    }
                    // Uses the same type mapping as clickMoreComment, and the result brings this
                    // activity back through onActivityResult to reload.
                    startActivityForResult(EditActivity.createPostCommentIntent(self, commentType, refid, threadid), STATUS_REQUEST_CODE);
                } else {
                    Intent intent = new Intent(self, NewAccountActivity.class);
                    intent.putExtra("bindType", "comment");
                    StatusActivity.this.startActivity(intent);
                }
            }
        });
        btnLike = (Button) this.findViewById(R.id.btn_like);
        btnLike.setOnClickListener(clickLike);

        // 列表
        mListView = (ListView) this.findViewById(R.id.comments_listview);

        // listview add tweet,and title
        mListView.addHeaderView(mListHeader);
        // The adapter needs type and refid here, which is why onCreate reads the extras before
        // calling initViews.
        mCommentAdapter = new StatusCommentAdapter(self);
        mCommentAdapter.setType(type, refid);
        mListView.setAdapter(mCommentAdapter);

        tweetImg.setOnClickListener(clickImg);
        tweetReplyImg.setOnClickListener(clickImg);

        // 底部更多评论
        btnMoreComments = View.inflate(this, R.layout.listview_footer_more, null);
        // The footer gets its listener now but stays hidden and unattached until initData and the
        // first load.
        btnMoreComments.setOnClickListener(clickMoreComment);
        btnMoreComments.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;

        setContentView(R.layout.status);

        // Read before initViews so the comment adapter can be given type and refid.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            threadid = extras.getInt("thread_id");
            refid = extras.getInt("id");
            type = extras.getString("type");
        }

        initViews();

        if (extras != null) {
            threadid = extras.getInt("thread_id");
            refid = extras.getInt("id");
            type = extras.getString("type");
            // A tweet passed in the extras is drawn at once, so the post shows before the network
            // load returns.
            if (extras.containsKey("tweet")) {
                tweet = (Tweet) extras.get("tweet");
                initData();
            }

            // Likes are offered only for forum threads; other types show empty_view in their
            // place.
            if (type.equals("forum")) {
                btnLike.setVisibility(View.VISIBLE);
            } else {
                this.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                btnLike.setVisibility(View.GONE);
            }

            // Both requests start only when extras were supplied.
            getAd();
            doRetrieveInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any return from the editor reloads the thread, a cancel
        // included.
        if (STATUS_REQUEST_CODE == requestCode) {
            doRetrieveInfo();
        }
    }

    private void doRetrieveInfo() {
        // Same guard as the like button: no second thread request while one is running.
        if (mThreadInfoTask == null || mThreadInfoTask.getStatus() != AsyncTask.Status.RUNNING) {
            TaskParams params = new TaskParams();
            params.put("type", type);
            params.put("id", refid);
            params.put("thread_id", threadid);
            mThreadInfoTask = new ThreadInfoTask(self);
            mThreadInfoTask.setListener(mThreadInfoTaskListener);
            mThreadInfoTask.execute(params);
        }
    }

    private void getAd() {
        if (mAdTask == null || mAdTask.getStatus() != AsyncTask.Status.RUNNING) {
            mAdTask = new AdTask(self);
            TaskParams params = new TaskParams();
            // The "dialog" type requests ad type 96, and every other type requests 95.
            if ("dialog".equals(type)) {
                params.put("type", 96);
            } else {
                params.put("type", 95);
            }
            mAdTask.setListener(mAdTaskListener);
            mAdTask.execute(params);
        }
    }

}
