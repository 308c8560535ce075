/*
 * Shows a grid of topics from TopicTask one page at a time and subscribes to a topic when its
 * unchecked cell is tapped. onCreate shows a loading dialog and requests page 1 with search id 0.
 * Each successful result replaces the grid, updates the title and stores page, sid and totalPage,
 * and the next-page control uses these to request the following page. A tap checks the cell,
 * starts SubscibeTopicTask without a listener and records that something was subscribed; the
 * confirm button requires that before it broadcasts and finishes every registered activity.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.TopicAdapter;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Topic;
import com.dravivex.mamaweibao.task.SubscibeTopicTask;
import com.dravivex.mamaweibao.task.TopicTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;

//订阅妈问
public class SubInterestActivity extends BaseActivity implements View.OnClickListener {
    private TopicAdapter mTopicAdapter;
    private GridView topicGridView;
    private ImageView btnHeaderFirst;
    private Button btnHeaderSecond;
    private Dialog loadingDialog;
    private TextView tvHeaderTitle, tvTopicTitle, tvNextPage;
    /**
     * Current page request; doRetrieveTopic starts another only when this one is not RUNNING.
     */
    private GenericTask mTopicTask;
    /**
     * Set as soon as a subscribe request is started, not when it succeeds.
     */
    private boolean hasSubInterest = false;
    /**
     * Replaced from each successful TopicTask; the next-page tap requests page+1 with the stored
     * sid.
     */
    private int page = 1, sid = 0;
    /**
     * Starts at 1 so the first request for page 1 passes the page <= totalPage check.
     */
    private int totalPage = 1;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_interest);
        context = this;
        initViews();
        initNightModel();
        loadingDialog = Utility.createLoadingDialog(this, "加载中...");
        loadingDialog.show();
        doRetrieveTopic(1, 0);
    }

    private void initViews() {
        tvHeaderTitle = (TextView) findViewById(R.id.header_title);
        tvNextPage = (TextView) findViewById(R.id.tv_next_page);
        // The next-page control stays hidden until the first page loads successfully.
        tvNextPage.setVisibility(View.INVISIBLE);
        tvHeaderTitle.setText(R.string.sub_add_interest);
        btnHeaderSecond = (Button) findViewById(R.id.header_btn_second);
        btnHeaderSecond.setBackgroundResource(R.drawable.selector_btn_more);
        btnHeaderSecond.setVisibility(View.VISIBLE);
        btnHeaderSecond.setText(R.string.ok);
        btnHeaderFirst = (ImageView) findViewById(R.id.header_btn_frist);
        btnHeaderFirst.setVisibility(View.VISIBLE);
        btnHeaderFirst.setOnClickListener(this);

        topicGridView = (GridView) findViewById(R.id.gv_topic_list);
        mTopicAdapter = new TopicAdapter(this);
        mTopicAdapter.setType(1);
        topicGridView.setAdapter(mTopicAdapter);
        topicGridView.setOnItemClickListener(topicItemOnClickListener);

        tvTopicTitle = (TextView) findViewById(R.id.tv_topic_title);

        tvNextPage.setOnClickListener(this);

        btnHeaderSecond.setOnClickListener(this);
    }

    private void initNightModel() {
        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
            findViewById(R.id.sub_interest_layout).setBackgroundColor(getResources().getColor(R.color.night_bg));

            tvTopicTitle.setTextColor(getResources().getColor(R.color.night_title));
            tvNextPage.setTextColor(getResources().getColor(R.color.night_title));
            tvNextPage.setBackgroundResource(R.color.gray);
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
            findViewById(R.id.sub_interest_layout).setBackgroundResource(R.drawable.bg);

            tvTopicTitle.setTextColor(getResources().getColor(R.color.black));
            tvNextPage.setTextColor(getResources().getColor(R.color.white));
            tvNextPage.setBackgroundResource(R.color.grey_white);
        }
    }

    private void doRetrieveTopic(int page, int searchid) {
        // 取得话题
        if ((mTopicTask == null || mTopicTask.getStatus() != AsyncTask.Status.RUNNING) && page <= totalPage) {
            TaskParams params = new TaskParams();
            params.put("type", 2); //定制订阅话题元素
            params.put("p", page);   //设置当前页面
            params.put("sid", searchid);   //设置搜索的ID号码
            mTopicTask = new TopicTask(this);
            mTopicTask.setListener(mTopicTaskListener);
            mTopicTask.execute(params);
        }
    }

    private void doSubscibeTopic(int id, boolean check) {
        TaskParams params = new TaskParams();
        params.put("id", id);
        params.put("is_subscibe", check);
        // No listener is attached, so this screen never sees the subscribe result, and
        // hasSubInterest is set as soon as the task starts.
        new SubscibeTopicTask(this).execute(params);
        hasSubInterest = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_frist:
                finish();
                break;
            case R.id.header_btn_second:
                // Will not close until at least one topic subscription has been started; otherwise
                // it broadcasts ACTION.MMQ.TAB2 and finishes every non-null activity in
                // WeibaoApplication.activities and then this one.
                if (!hasSubInterest)
                    showToastCenter(getString(R.string.sub_no_sub_interest));
                else {
                    sendBroadcast(new Intent("ACTION.MMQ.TAB2"));
                    for (int i = 0; i < WeibaoApplication.activities.size(); i++) {
                        Activity activity = WeibaoApplication.activities.get(i);
                        if (activity != null)
                            activity.finish();
                    }

                    finish();
                }
                break;
            case R.id.tv_next_page:
                doRetrieveTopic(page + 1, sid);
                break;
            default:
                break;
        }
    }

    AdapterView.OnItemClickListener topicItemOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
            Topic topic = (Topic) parent.getAdapter().getItem(position);

            CheckedTextView check = ((CheckedTextView) view);
            // Only unchecked cells act, so tapping a checked cell never unsubscribes; the cell is
            // marked selected before the request so the grid changes at once.
            if (!check.isChecked()) {
                check.setBackgroundResource(R.drawable.ic_buzzword_selected);
                check.setChecked(true);
                // Records in the default preferences that the interest screen has been used;
                // commit writes it synchronously.
                WeibaoApplication.mDefaultPref.edit().putBoolean("FirstIntoInterest", false).commit();
                doSubscibeTopic(topic.getId(), check.isChecked());
                // Result code 402 tells the calling screen that a topic was subscribed.
                setResult(402);
            }
        }
    };

    private TaskListener mTopicTaskListener = new TaskAdapter() {
        @Override
        public String getName() {
            return "TopicTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The dismissal is guarded and any exception is swallowed, so a dialog whose window is
            // gone does not stop the result from being handled.
            try {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
            }

            TaskResultHandler.handerMessage(context, result);
            // The cast comes before the result check because the failure branch also reads the
            // task's message.
            TopicTask topicTask = (TopicTask) task;
            if (TaskResult.OK == result) {
                tvNextPage.setVisibility(View.VISIBLE);
                page = topicTask.getPage();
                sid = topicTask.getSearchid();
                totalPage = topicTask.getTotalpage();
                // Each page replaces the grid rather than appending to it, so only one page of
                // topics is shown at a time.
                mTopicAdapter.refresh(topicTask.getTopics());

                tvTopicTitle.setText(topicTask.getTitle());
            } else {
                showToastCenter(topicTask.getMessage());
            }
        }
    };
}
