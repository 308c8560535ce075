/*
 * Shows a thread's comments and loads them one page at a time, adding the next page when the list
 * is scrolled to its bottom. ThreadCommentsTask fetches each page. Its listener either replaces
 * the list or appends to it, chosen by isRefresh, and stores the page, total, sid and since-time
 * cursor used by the next request. Tapping a comment opens a popup that offers delete for the
 * signed-in user's own comments (handled by DelCommentTask) and reply for any other comment.
 * Writing a comment or reply happens in another activity, and the list reloads from page 1 when
 * that activity returns without data.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.adapter.ThreadCommentAdapter;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.ThreadComment;
import com.dravivex.mamaweibao.task.DelCommentTask;
import com.dravivex.mamaweibao.task.ThreadCommentsTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;

import java.util.ArrayList;

public class ThreadCommentsActivity extends BaseActivity {
    private static final int STATUS_REQUEST_CODE = 100;
    private static final int STATUS_RESULT_CODE = 101;
    private Context context;
    private Dialog loadingDialog;
    private ThreadCommentsTask mCommentTask;
    /**
     * Kept so delComment can see whether a delete is still running before it starts another.
     */
    GenericTask mDelCommentTask;
    private LayoutInflater mInflater;
    private PopupWindow popMenu;
    private ArrayList<ThreadComment> commentList;
    private ThreadCommentAdapter commentAdapter;
    private ListView commentListView;
    private TextView btnReply;
    private View footer;

    /**
     * Paging cursor: page, total, sid and since-time come from the last successful
     * ThreadCommentsTask and are passed back with the next page request.
     */
    private int currentPage;
    private int totalPage;
    private String type;
    private int threadid;
    private int refid;
    private String currentUserName = "";
    private String sincetime = "";
    private long delCommentId = 0;
    private long runningDelCommentId = 0;
    private long replyCommentId = 0;
    private int requestCode = STATUS_REQUEST_CODE;
    /**
     * True while the next result should replace the whole list. It is false after a successful
     * reload, so later pages are appended.
     */
    private boolean isRefresh = true;
    /**
     * Makes sure the "no more comments" toast shows once per reload. It is reset when a reload
     * succeeds.
     */
    private boolean isTiped = false;
    private boolean canLoadMore = true;
    private int searchId;
    private ImageView ivNoComment;
    private Button btnEditComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment);

        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
        }

        this.context = this;
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            threadid = extras.getInt("thread_id");
            refid = extras.getInt("id");
            type = extras.getString("type");
        }

        // The inflater has to be ready before initReplayButton and the footer inflation below use
        // it.
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (footer == null) {
            footer = mInflater.inflate(R.layout.listview_footer_loading, null);
        }

        ivNoComment = (ImageView) findViewById(R.id.iv_no_comment);

        btnEditComment = (Button) findViewById(R.id.btn_et_comment);
        // The popup must exist before initCommentList, because the list's touch listener dismisses
        // popMenu.
        initReplayButton();
        initCommentList();

        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("全部评论");
        ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnEditComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newCommentIntent = EditActivity.createPostCommentIntent(context, type,refid,threadid);
                startActivityForResult(newCommentIntent, STATUS_REQUEST_CODE);
            }
        });

        if(loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(context, "加载中...");
        }
        loadingDialog.show();
        isRefresh = true;
        // searchId is still 0 here, so the first request asks for page 1 with sid 0 and an empty
        // since-time.
        doRetrieveComment(1,searchId,"");
    }

    //评论详细
    private void initCommentList() {
        commentListView = (ListView) findViewById(R.id.lv_comment);
        //这个footer用于滑动到底部时加载更多
        footer.setVisibility(View.GONE);
        commentListView.addFooterView(footer);
        commentListView.setVisibility(View.INVISIBLE);

        commentAdapter = new ThreadCommentAdapter(context);
        commentListView.setAdapter(commentAdapter);
        commentListView.setOnItemClickListener(newsOnItemClickListener);
        commentListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are not consumed (false is returned), so the list still scrolls and
                // clicks; any open menu just closes.
                if (popMenu.isShowing()) {
                    popMenu.dismiss();
                }
                return false;
            }
        });

        commentListView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    // getCount includes the footer while it is attached. With 20 comments plus the
                    // footer, the count is 21, so the load starts when position 20 is the last one
                    // visible.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (canLoadMore) {
                            // doRetrieveComment ignores this call if a fetch is still running, so
                            // repeated idle events cannot stack requests.
                            doRetrieveComment(currentPage + 1,searchId,sincetime);
                        }else{
                            if(!isTiped) {
                                showToastCenter("没有更多评论");
                                isTiped = true;
                            }  
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void initReplayButton() {
        View layout = mInflater.inflate(R.layout.comment_pop_menu, null);
        popMenu = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        popMenu.setOutsideTouchable(true);
        btnReply = (TextView) layout.findViewById(R.id.btn_popmenu);
        btnReply.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                popMenu.dismiss();
                // The button text set in onItemClick is the only thing that decides delete versus
                // reply.
                if(btnReply.getText().equals("删除")) {
                    delComment(delCommentId);
                }else {
                    String tempType;
                    // The reply screen gets "dialog" only when the list type is exactly
                    // "dialog_comment". Every other type is sent as "forum".
                    if (type.equals("dialog_comment")) {
                        tempType = "dialog";
                    } else {
                        tempType = "forum";
                    }
                    Intent intent = ReplyCommentActivity.createThreadReplyIntent(context, refid, replyCommentId , threadid, tempType, currentUserName);
                    // Uses the requestCode field (STATUS_REQUEST_CODE), so onActivityResult
                    // handles the reply like a new comment.
                    startActivityForResult(intent, requestCode);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reload happens only when the returned Intent is null. It restarts paging at page 1
        // with sid 0 and an empty since-time.
        if (data == null) {
            currentPage = 1;
            searchId = 0;
            isRefresh = true;
            doRetrieveComment(currentPage,searchId,"");
        }
    }

    private OnItemClickListener newsOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            View popView = popMenu.getContentView();
            // Positions include header views, so they are shifted to get a list index. A tap on
            // the footer gives an index at or past the list size and is ignored.
            int index = position - commentListView.getHeaderViewsCount();
            if (index >= commentList.size()) {
                return;
            }
            ThreadComment comment = commentList.get(index);
            // The raw username is stored for the reply screen, while the ownership check below
            // compares the decoded name.
            currentUserName = comment.getUser().getUsername();
            String  userName = HttpRequestHelper.getInstance(context).decode(comment.getUser().getUsername());
            // Own comments get a delete option and record delCommentId. Other comments get reply
            // and record replyCommentId. Each id is kept separately until the next tap changes it.
            if (userName.equals(Preferences.getSnsUserName())) {
                btnReply.setText("删除");
                delCommentId = comment.getId();
            } else {
                replyCommentId = comment.getId();
                btnReply.setText("回复");
            }
            // Before the popup has been measured (first show), fixed offsets are used. After that
            // it is centred on the row.
            if (popView.getMeasuredHeight() == 0) {
                int x = view.getMeasuredWidth() / 2 - 78;
                int y = view.getMeasuredHeight() / 2 + 43;
                popMenu.showAsDropDown(view, x, -y);
            } else {
                // showAsDropDown places the popup below the row, and the negative y moves it up.
                // For a 720x200 row and a 160x80 popup: x = 360-80 = 280, y = 100+40 = 140. The
                // popup top lands 60 px below the row top, so both centres line up at 100 px.
                int x = view.getMeasuredWidth() / 2 - popView.getMeasuredWidth() / 2 ;
                int y = view.getMeasuredHeight() / 2 + popView.getMeasuredHeight() / 2;
                popMenu.showAsDropDown(view, x, -y);
            }
        }
    };

    private void delComment(final long id) {
        delCommentId = id;
        // Only one delete runs at a time. A tap during a running delete only updates delCommentId;
        // the running delete keeps its own id.
        if (mDelCommentTask != null && mDelCommentTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        // The listener matches removals against this value, not delCommentId, which a later tap
        // may overwrite.
        runningDelCommentId = id;
        TaskParams params = new TaskParams();
        params.put("id", String.valueOf(id));
        params.put("type", type);
        mDelCommentTask = new DelCommentTask(context);
        mDelCommentTask.setListener(mDelCommentTaskListener);
        mDelCommentTask.execute(params);
    }

    private TaskListener mDelCommentTaskListener = new TaskAdapter() {
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            DelCommentTask dct = (DelCommentTask) task;
            // On success, the first comment with a matching id is removed from both the local list
            // and the adapter. The break stops the for-each loop before it would read past a
            // removal. On failure, the user is told and may try again.
            if (dct.isDel()) {
                showToastCenter("删除成功");
                for (ThreadComment c : commentList) {
                    if (c.getId() == runningDelCommentId) {
                        commentList.remove(c);
                        commentAdapter.removeComment(c);
                        break;
                    }
                }
            } else {
                showToastCenter("删除失败");
            }
        }

        @Override
        public String getName() {
            return "DelCommentTask";
        }
    };
    //评论网络请求
    private void doRetrieveComment(int page, int searchId, String sincetime) {
        // While a fetch is running, a new request is dropped, not queued.
        if (mCommentTask == null || mCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
            // The loading footer shows only for "load more". A reload relies on the dialog or on
            // the list already shown.
            if(!isRefresh) {
                footer.setVisibility(View.VISIBLE);
            }
            TaskParams params = new TaskParams();
            params.put("id", refid);
            params.put("thread_id", threadid); 
            params.put("type", type);
            params.put("p", String.valueOf(page));
            params.put("sid", String.valueOf(searchId));
            params.put("st", sincetime);
            mCommentTask = new ThreadCommentsTask(context);
            mCommentTask.setListener(mCommentTaskListener);
            mCommentTask.execute(params);
        }
    }
    //评论网络请求回调
    private TaskListener mCommentTaskListener = new TaskAdapter() {
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            try
            {
                // Dismissal is wrapped so that an exception from the dialog cannot stop the result
                // from being handled.
                if(loadingDialog != null )
                {
                    if ( loadingDialog.isShowing() )
                    {
                        loadingDialog.dismiss();
                    }
                }
            }
            catch(Exception e)
            {
            }
            TaskResultHandler.handerMessage(context, result);
            // Only a failed reload replaces the list with the error view. A failed "load more"
            // keeps the current list and just hides the footer below.
            if (isRefresh && result == TaskResult.FAILED) {
                setErrorView();
            } else {
                if (result == TaskResult.OK) {
                    ThreadCommentsTask ct = (ThreadCommentsTask) task;


                    // The empty image appears only when a reload returns zero comments. An empty
                    // later page leaves the list visible.
                    if ( isRefresh && ct.getComments() != null && ct.getComments().size() == 0)
                    {
                        ivNoComment.setVisibility(View.VISIBLE);
                        commentListView.setVisibility(View.GONE);
                    }else{
                        ivNoComment.setVisibility(View.GONE);
                        commentListView.setVisibility(View.VISIBLE);  
                    }
                    currentPage = ct.getPage();
                    totalPage = ct.getTotalpage();
                    searchId = ct.getSearchid();
                    sincetime = ct.getSincetime();
                    // On the last page the footer is taken out of the list, which also changes
                    // getCount in the scroll check.
                    if (currentPage >= totalPage) {
                        canLoadMore = false;
                        commentListView.removeFooterView(footer);
                    } else {
                        canLoadMore = true;
                    }
                    if (isRefresh) {
                        // The activity keeps its own copy of the comments for lookup by index. The
                        // adapter is given the task's list.
                        commentList = new ArrayList<ThreadComment>(ct.getComments());
                        commentAdapter.refresh(ct.getComments());
                        isRefresh = false;
                        isTiped = false;
                    } else {
                        commentList.addAll(ct.getComments());
                        commentAdapter.add(ct.getComments());
                    }
                }
                // Reached on success and on a failed "load more", so the footer never stays
                // visible after a fetch ends.
                footer.setVisibility(View.GONE);
            }
        }

        @Override
        public String getName() {
            return "CommentTask";
        }
    };

    public void setErrorView() {
        final View showView = commentListView;
        final View errorView = findViewById(R.id.error_view);
        errorView.setVisibility(View.VISIBLE);
        showView.setVisibility(View.GONE);
        Button btn = (Button) findViewById(R.id.btn_reload);
        // The listener is set again on each failure, so only the newest one is kept.
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.show();
                errorView.setVisibility(View.GONE);
                showView.setVisibility(View.VISIBLE);
                doRetrieveComment(1,searchId,"");
                // Set after starting the fetch. The task's result is handled later, so it still
                // sees a reload and replaces the list.
                isRefresh = true;                
            }
        });
    }

}
