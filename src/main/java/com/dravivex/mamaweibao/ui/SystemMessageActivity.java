/*
 * Shows the system-message conversation as a pull-to-refresh list and lets the user post a comment
 * to it. getMessages runs SystemMessageTask. Its listener either replaces the list (isRefresh
 * true, used on start and after a post) or appends an older page (when the user pulls). Each
 * successful response stores page, totalPage, searchId and sincetime, which the next pull sends
 * back. Posting builds a JSON body for AddSystemCommentTask and, on success, reloads from page 1.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.adapter.SystemMessageAdapter;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.task.AddSystemCommentTask;
import com.dravivex.mamaweibao.task.SystemMessageTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 系统消息
 */
public class SystemMessageActivity extends BaseActivity {

    /* Views */
    private PullToRefreshListView listView;
    private SystemMessageAdapter adapter;
    private EditText etComment;
    private Button btnSend;
    private LayoutInflater mInflater;
    private Activity context;
    private Dialog loadingDialog;

    /* Tasks */
    private GenericTask myMessageTask;
    GenericTask addCommentTask;

    /**
     * Paging cursor copied from each successful response. totalPage starts at 0, so a pull made
     * before the first load returns reports that there are no more records.
     */
    private int page = 1, totalPage = 0, searchId = 0;
    private String sincetime = "";
    /**
     * Chooses between replacing the list and appending to it when a load returns, and is set
     * before each getMessages call.
     */
    private boolean isRefresh = true;

    /**
     * Ends the pull-to-refresh spinner when there is nothing to load. The message is queued, so
     * the stop runs after onRefresh returns.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            listView.onRefreshComplete();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_message);

        context = this;
        mInflater = LayoutInflater.from(context);
        initViews();
        // The dialog is dismissed by whichever task listener finishes next.
        loadingDialog.show();
        isRefresh = true;
        getMessages(1, 0, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {
        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(context, getString(R.string.loading));
        }

        View btnBack = findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.header_title)).setText("系统消息");

        listView = (PullToRefreshListView) findViewById(R.id.listview);

        listView.getLoadingLayoutProxy().setRefreshingLabel("加载中..");// 刷新时
        listView.getLoadingLayoutProxy().setPullLabel("加载更多记录");// 下拉刷新
        listView.getLoadingLayoutProxy().setReleaseLabel("松开加载");// 松开刷新

        adapter = new SystemMessageAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: after a response with page 2 and totalPage 3, a pull asks for page 3
                // with the stored searchId and sincetime. After page 3 of 3, it only shows the
                // toast.
                if (page < totalPage) {
                    isRefresh = false;
                    getMessages((page + 1), searchId, sincetime);
                } else {
                    showToastCenter("无更多记录");
                    handler.sendEmptyMessage(0);
                }
            }
        });


        etComment = (EditText) findViewById(R.id.et_comment);
        btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String content = etComment.getText().toString();
                // Only non-empty text is posted. Whitespace is not trimmed, so a single space is
                // still sent.
                if (!TextUtils.isEmpty(content)) {
                    addComment();
                } else {
                    showToastCenter("请输入内容！");
                }
            }
        });

    }

    /**
     * Handles a finished post: it dismisses the loading dialog, swallowing any error from
     * dismissing, and reports the result. On success it clears the input and reloads page 1.
     */
    private TaskListener mAddCommentListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "MyMessageTask";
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
            AddSystemCommentTask asmt = (AddSystemCommentTask) task;
            if (asmt.isAdd()) {
                etComment.setText("");
                page = 1;
                // reload from the first page, replacing the list
                isRefresh = true;
                getMessages(page, 0, "");
            } else {
                showToastCenter("发布失败！");
            }
        }

    };

    private void addComment() {

        // A tap while a post is still RUNNING is dropped.
        if (addCommentTask == null || addCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
            String content = etComment.getText().toString();
            TaskParams params = new TaskParams();
            JSONObject json = new JSONObject();
            try {
                // A JSONException here is only printed, and the body built so far is still sent as
                // param_json.
                json.put("conversation_id", 1);
                json.put("content", HttpRequestHelper.getInstance(context).encode(content));
                json.put("user_name",
                        HttpRequestHelper.getInstance(context).encode(Preferences.getSnsUserName()));
                json.put("account_id", Preferences.getAccountId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            params.put("param_json", json.toString());
            addCommentTask = new AddSystemCommentTask(context);
            addCommentTask.setListener(mAddCommentListener);
            addCommentTask.execute(params);
        }
    }

    /**
     * Handles a finished message load. The branch taken depends on isRefresh as it stands when the
     * load returns.
     */
    private TaskListener mMessageTaskListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "MyMessageTask";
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
            // A failed "load more" shows no toast and only ends the pull-to-refresh spinner.
            if (!isRefresh && result != TaskResult.OK) {
                listView.onRefreshComplete();
            }
            // A failed first load or reload shows a toast. On a reload, a result that is neither
            // OK nor FAILED shows nothing.
            if (isRefresh && result == TaskResult.FAILED) {
                showToastCenter("获取系统消息失败！");
            } else if (result == TaskResult.OK) {
                SystemMessageTask mt = (SystemMessageTask) task;
                if (isRefresh) {
                    // Replacing the list hides the view when the response has no messages, then
                    // selects the last row, at position count minus one.
                    adapter.refresh(mt.getSystemMessages());
                    if (mt.getSystemMessages() == null || mt.getSystemMessages().size() == 0) {
                        listView.setVisibility(View.INVISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                    }
                    ((ListView) listView.getRefreshableView()).setSelection(adapter.getCount() - 1);
                } else {
                    // Selects the position equal to the new batch size minus one; for example, a
                    // page of 20 messages selects position 19.
                    adapter.add(mt.getSystemMessages());
                    listView.onRefreshComplete();
                    int index = mt.getSystemMessages().size() - 1;
                    ((ListView) listView.getRefreshableView()).setSelection(index);
                }
                // The cursor fields change only on OK, so a failed pull asks for the same next
                // page again.
                page = mt.getPage();
                totalPage = mt.getTotalpage();
                searchId = mt.getSearchid();
                sincetime = mt.getSincetime();

            }

        }

    };

    /**
     * Parameters are sent as strings. A call made while a load is still RUNNING is dropped.
     */
    private void getMessages(int page, int searchId, String sincetime) {

        if (myMessageTask == null || myMessageTask.getStatus() != AsyncTask.Status.RUNNING) {
            TaskParams params = new TaskParams();
            params.put("p", String.valueOf(page));
            params.put("sid", String.valueOf(searchId));
            params.put("st", sincetime);
            myMessageTask = new SystemMessageTask(context);
            myMessageTask.setListener(mMessageTaskListener);
            myMessageTask.execute(params);
        }
    }

}
