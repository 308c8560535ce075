/*
 * Lets the user write a reply of at most 80 counted characters and post it through a
 * ReplyCommentTask. The static factories fill the intent extras that onCreate copies into fields.
 * The send click checks the text and the connection, then addReplyComment builds a JSON body from
 * those fields plus the stored user name and avatar, and starts the task. The task listener shows
 * one shared loading dialog while the task runs. On success it closes the screen; otherwise it
 * shows a failure toast and leaves the text in place. A main-thread Handler re-enables the send
 * button one second after each send.
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.task.ReplyCommentTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks; setListener registers it on the clear, back, send and share-toggle
 * views, and onClick dispatches by view id.
 */
public class ReplyCommentActivity extends BaseActivity implements View.OnClickListener {
    private EditText etComment;
    private TextView tvWordsCount;
    private TextView tvTitle;
    private ImageButton ibWordsCancel;
    private ImageView btnBack;
    private Button btnSend;
    private ImageView ivSelectReplay2Share;
    /**
     * Character limit used both by the live counter and by the send check; the count comes from
     * Utility.charCount, not String.length.
     */
    private int num = 80;// 最多能输入的个数;
    private String userName = "";
    private Dialog confirmDialog;
    /**
     * Starts true, so initNightModel first draws the selected icon. Only the share-toggle click in
     * onClick flips it.
     */
    private boolean replay2Share = true;// 同步到微报
    private LinearLayout llSynchronous;
    private TextView tvShareTip;
    private Context context;
    private long commentId = 0;
    /**
     * Sent as the JSON "id" when threadId is 0, and always sent as the "comment_id" task
     * parameter.
     */
    private long replyId;
    /**
     * Stays 0 for the article and weibo factories, which put no "thread_id" extra; 0 is what makes
     * addReplyComment fall back to replyId.
     */
    private long threadId;
    private String replyType;
    /**
     * Kept so addReplyComment can see whether a post is still RUNNING and refuse to start a second
     * one.
     */
    private ReplyCommentTask mReplyCommentTask;
    /**
     * Created lazily on the first onPreExecute and reused by later posts; the Handler and
     * onPostExecute dismiss it.
     */
    private Dialog loadingDialog;
    /**
     * Captured at send time, so addReplyComment posts the text as it was when send was pressed.
     */
    private String commentContent = "";

    /**
     * The only factory that sets "thread_id"; a non-zero threadId then becomes the JSON "id"
     * instead of the reply id.
     */
    public static Intent createThreadReplyIntent(Context context, long id, long commentId, long threadId,
            String type,
            String userName) {
        Intent intent = new Intent(context, ReplyCommentActivity.class);
        intent.putExtra("reply_id", id);
        intent.putExtra("comment_id", commentId);
        intent.putExtra("user_name", userName);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("type", type);
        return intent;
    }

    /**
     * The article id travels in the "comment_id" extra, so onCreate reads it into commentId.
     */
    public static Intent createArticleCommentReplyIntent(Context context, long id, long articleId,
            String userName,
            String type) {
        Intent intent = new Intent(context, ReplyCommentActivity.class);
        intent.putExtra("reply_id", id);
        intent.putExtra("comment_id", articleId);
        intent.putExtra("type", type);
        intent.putExtra("user_name", userName);
        return intent;
    }

    /**
     * Same extras as the article factory; the weibo id is carried as "comment_id".
     */
    public static Intent createWeiboCommentReplyIntent(Context context, long id, long weiboId,
            String userName,
            String type) {
        Intent intent = new Intent(context, ReplyCommentActivity.class);
        intent.putExtra("reply_id", id);
        intent.putExtra("comment_id", weiboId);
        intent.putExtra("type", type);
        intent.putExtra("user_name", userName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_comment);
        context = this;
        // Missing long extras default to 0, which addReplyComment treats as "no thread".
        replyId = getIntent().getLongExtra("reply_id", 0);
        commentId = getIntent().getLongExtra("comment_id", 0);
        threadId = getIntent().getLongExtra("thread_id", 0);
        userName = getIntent().getStringExtra("user_name");
        replyType = getIntent().getStringExtra("type");
        // Views must be looked up first, because initNightModel, setListener and setValues all
        // dereference the view fields.
        findViews();
        initNightModel();
        setListener();
        setValues();
    }

    /**
     * Applies night or day colours and backgrounds, chosen by Preferences.isNightModel, to the
     * title bar, editor, tip text and send button.
     */
    private void initNightModel() {
        Resources res = getResources();
        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(
                    R.drawable.ic_topbar_night);
            findViewById(R.id.edit_comment_layout).setBackgroundColor(
                    res.getColor(R.color.night_bg));
            etComment.setBackgroundColor(res.getColor(R.color.night_edit_bg));
            etComment.setTextColor(res.getColor(R.color.night_title));
            tvShareTip.setTextColor(res.getColor(R.color.night_title));
            btnSend.setBackgroundResource(R.drawable.selector_btn_ok_night);
            btnSend.setTextColor(getResources().getColor(R.color.white));
            btnSend.setTextSize(15);
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(
                    R.drawable.ic_topbar);
            findViewById(R.id.edit_comment_layout).setBackgroundResource(
                    R.drawable.bg);
            etComment.setBackgroundColor(res.getColor(R.color.white));
            etComment.setTextColor(res.getColor(R.color.black));
            tvShareTip.setTextColor(res.getColor(R.color.black));
            btnSend.setBackgroundResource(R.drawable.selector_btn_more);
            btnSend.setTextColor(getResources().getColor(
                    R.color.home_tab_text_color_press));
        }

        // Draws the share toggle to match replay2Share; onClick later swaps the same four
        // drawables when it is tapped.
        if (replay2Share) {
            if (Preferences.isNightModel()) {
                ivSelectReplay2Share.setImageDrawable(getResources()
                        .getDrawable(R.drawable.selected_night));
            } else {
                ivSelectReplay2Share.setImageDrawable(getResources()
                        .getDrawable(R.drawable.selected));
            }
        } else {
            if (Preferences.isNightModel()) {
                ivSelectReplay2Share.setImageDrawable(getResources()
                        .getDrawable(R.drawable.select_bg_night));
            } else {
                ivSelectReplay2Share.setImageDrawable(getResources()
                        .getDrawable(R.drawable.select_bg));
            }
        }
    }

    /**
     * Shows the full limit as the starting counter and puts the decoded user name in the title.
     */
    private void setValues() {
        tvWordsCount.setText(num + "");
        String name = HttpRequestHelper.getInstance(context).decode(userName);
        // Long names are cut to six characters, e.g. "abcdefgh" becomes "abcdef", so the title
        // shows "回复:abcdef".
        if (name.length() > 6) {
            name = name.substring(0, 6);
        }
        tvTitle.setText("回复:" + name);
        // Hides the share row, so the toggle cannot be seen even though its click handler is
        // registered.
        llSynchronous.setVisibility(View.GONE);
    }

    private void setListener() {
        etComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remaining characters = 80 minus the counted length; with a count of 85 this
                // gives -5.
                int number = (int) (num - Utility.charCount(s.toString()));
                // A negative remainder turns the counter red; sending is still blocked separately
                // by the length check in onClick.
                if (number < 0) {
                    tvWordsCount.setTextColor(getResources().getColor(R.color.red));
                } else {
                    tvWordsCount.setTextColor(getResources().getColor(R.color.edittext_word));
                }
                tvWordsCount.setText(number + "");
            }
        });
        ibWordsCancel.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        ivSelectReplay2Share.setOnClickListener(this);

    }

    /**
     * Also sets up the shared header: the first header button acts as back and the second becomes
     * the send button.
     */
    private void findViews() {
        etComment = (EditText) findViewById(R.id.et_comment);
        tvWordsCount = (TextView) findViewById(R.id.tv_words_count);
        ibWordsCancel = (ImageButton) findViewById(R.id.ib_cancel_words);
        btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnSend = (Button) findViewById(R.id.header_btn_second);
        btnSend.setText(getString(R.string.send));
        btnBack.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.VISIBLE);
        tvTitle = (TextView) findViewById(R.id.header_title);
        tvShareTip = (TextView) findViewById(R.id.tv_share_tip);
        llSynchronous = (LinearLayout) findViewById(R.id.ll_synchronous);
        ivSelectReplay2Share = (ImageView) findViewById(R.id.iv_select_reply2share);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_select_reply2share:// 同步到微报动态
                if (replay2Share) {
                    if (Preferences.isNightModel()) {
                        ivSelectReplay2Share.setImageResource(R.drawable.select_bg_night);
                    } else {
                        ivSelectReplay2Share.setImageResource(R.drawable.select_bg);
                    }
                    replay2Share = false;
                } else {
                    if (Preferences.isNightModel()) {
                        ivSelectReplay2Share.setImageResource(R.drawable.selected_night);
                    } else {
                        ivSelectReplay2Share.setImageResource(R.drawable.selected);
                    }
                    replay2Share = true;
                }
                break;
            case R.id.ib_cancel_words:
                // Nothing happens on empty text, so no confirm dialog is built.
                if (!etComment.getText().toString().equals("")) {
                    // The dialog is stored in a field so the anonymous listener can dismiss it
                    // after clearing the text.
                    confirmDialog = Utility.createConfirmDialog(context, "确认清除文字?", new View.OnClickListener() {

                        @Override
                        public void onClick(View paramView) {
                            etComment.setText("");
                            confirmDialog.dismiss();
                        }
                    });
                }
                break;
            case R.id.header_btn_frist:
                finish();
                break;
            // The checks run in this order: empty text, then length over the limit, then
            // connectivity. Only when all three pass is the post started.
            case R.id.header_btn_second:
                commentContent = etComment.getText().toString();
                if (commentContent.equals("")) {
                    showToastCenter("请输入文字！");
                } else if (Utility.charCount(commentContent) > num) {// 输入字太多
                    showToastCenter("输入的文字太长!");
                } else {
                    // Without a connection no task is started and the button stays enabled.
                    if (!Connectivity.isConnected(context)) {
                        showToastCenter("发布失败！");
                        return;
                    }
                    addReplyComment();
                    // Disabled right after the task starts, to stop repeated taps. addReplyComment
                    // also refuses to start while a task is RUNNING.
                    btnSend.setEnabled(false);
                    // Message code 1000 makes the Handler re-enable the button after 1000 ms,
                    // whatever the task's outcome.
                    handler.sendEmptyMessageDelayed(1000, 1000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the main thread, where it can touch views. Code 0 re-runs addReplyComment, code 1
     * reports a failure, and each of them closes the loading dialog. Code 1000 re-enables the send
     * button.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    addReplyComment();
                    // Any exception raised while dismissing the dialog is ignored, so the message
                    // handling still finishes.
                    try {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {

                    }
                    break;
                case 1:
                    showToastCenter("发布失败!");
                    try {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {

                    }
                    break;
                case 1000:
                    btnSend.setEnabled(true);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Builds the request and starts a new ReplyCommentTask. It does nothing while a previous task
     * is still RUNNING, so a finished or cancelled task can be replaced.
     */
    private void addReplyComment() {
        if (mReplyCommentTask == null
                || mReplyCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
            JSONObject obj = new JSONObject();
            HttpRequestHelper helper = HttpRequestHelper.getInstance(context);
            try {
                // The posted text is prefixed with the decoded target name; e.g. user "Lily" and
                // text "ok" give "回复  @Lily:ok". The name and content are re-encoded before they
                // go into the JSON.
                String content = "回复  @" + helper.decode(userName) + ":" + commentContent;
                // Thread replies target the thread, e.g. threadId 42 and replyId 7 send id 42;
                // with threadId 0 they send id 7.
                if (threadId != 0) {
                    obj.put("id", threadId);
                } else {
                    obj.put("id", replyId);
                }
                obj.put("commentid", commentId);
                obj.put("content", helper.encode(content));
                obj.put("username", helper.encode(Preferences.getSnsUserName()));
                obj.put("avtar", Preferences.getUserAvatar());
            } catch (JSONException e) {
                // The exception is only printed, and the request is then still sent with whichever
                // keys were already put.
                e.printStackTrace();
            }

            TaskParams params = new TaskParams();
            params.put("type", replyType);
            params.put("param_json", obj.toString());
            // The task receives replyId under "comment_id", while the JSON's "commentid" holds
            // commentId; the two are different values.
            params.put("comment_id", replyId);
            params.put("thread_id", threadId);
            mReplyCommentTask = new ReplyCommentTask(context);
            mReplyCommentTask.setListener(mReplyCommentTaskListener);
            mReplyCommentTask.execute(params);
        }
    }

    private TaskListener mReplyCommentTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            // Only one loading dialog is ever created, so repeated posts do not stack dialogs.
            if (loadingDialog == null) {
                loadingDialog = Utility.createLoadingDialog(context, "正在发布..");
            }
            loadingDialog.show();
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            try {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {

            }
            // Success needs both an OK result and rt.isAdd(). Any other outcome shows the same
            // failure toast and keeps the activity open with the text.
            if (TaskResult.OK == result) {
                ReplyCommentTask rt = (ReplyCommentTask) task;
                if (rt != null && rt.isAdd()) {
                    showToastCenter("发布成功！");
                    // Closing the activity on success returns the user to the screen that launched
                    // the reply.
                    finish();
                } else {
                    showToastCenter("发布失败！");
                }
            } else {
                showToastCenter("发布失败！");
            }
        }

        @Override
        public String getName() {
            return "ReplyCommentTask";
        }
    };
}
