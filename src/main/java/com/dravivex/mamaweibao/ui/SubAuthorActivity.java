/*
 * Shows a paged list of authors fetched by AuthorTask and lets the user subscribe to them one at a
 * time. onCreate builds the views, shows a loading dialog and requests the first page. The author
 * task listener then fills or extends the adapter and stores page, totalPage and searchid, and the
 * scroll listener uses these to request the next page once the list is idle at its last row.
 * Tapping an author's subscribe button starts SubscibeAuthorTask, whose listener writes the
 * server's answer back onto the shared author field. The confirm button closes every registered
 * activity only after some subscribe result has come back, and a 302 result from the author page,
 * opened with request code 301, reloads the list.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.AuthorAdapter;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Author;
import com.dravivex.mamaweibao.task.AuthorTask;
import com.dravivex.mamaweibao.task.SubscibeAuthorTask;
import com.dravivex.mamaweibao.ui.listener.TitlebarOnClickListener;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;

//定制订阅作者界面
public class SubAuthorActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate so the anonymous listeners can use this activity as a Context and as the
     * source of intents.
     */
    private SubAuthorActivity self;
    private LayoutInflater mInflater;
    /**
     * Shown only for the first load, but the author task listener dismisses it after every load.
     */
    private Dialog dialog;

    private TextView tvHeaderTitle;
    private Button btnHeaderSecond;
    private ListView mAuthorListView;
    private View mFooterView;
    private AuthorAdapter mAuthorAdapter;
    /**
     * Latest author request; doRetrieveAuthor starts a new one only when this is null or no longer
     * RUNNING, so overlapping loads are dropped rather than queued.
     */
    private GenericTask mAuthorTask;
    private SubscibeAuthorTask subscibeAuthorTask;

    /**
     * Paging state copied from each successful AuthorTask; all three start at 0, so the first
     * request sends p=0 and sid=0.
     */
    private int page;
    private int totalPage;
    private int searchid;
    /**
     * Becomes true when any subscribe request completes, whatever its result; the confirm button
     * will not close the screen until then.
     */
    private boolean hasSubAuthor = false;
    /**
     * True means the next successful load replaces the list; false means it is appended. Set false
     * by scroll-to-bottom auto-loading and back to true by the reload after the author page.
     */
    private boolean isRefresh = true;

    /**
     * Author whose subscribe button was tapped last; the subscribe listener updates this object's
     * flag when the result arrives.
     */
    private Author author;

    //当item,实现跳转
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Adapter adapter = parent.getAdapter(); //定义适配器
            Author author = (Author) adapter.getItem(position);//获取该位置的作者
            // The footer was added without data, so tapping it yields a null item and nothing
            // happens.
            if (author == null) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(self,AuthorActivity.class);
            intent.putExtra("author", author);
            // onActivityResult matches request code 301; the author page reports a subscription
            // change by returning 302.
            startActivityForResult(intent, 301);
        }
    };

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                    WeibaoApplication weibao = (WeibaoApplication) self.getApplicationContext();
                    // Loads more only when scrolling stops with the last row visible, which counts
                    // the footer row because getCount includes it, and only when auto loading is
                    // turned on in the application.
                    if (view.getLastVisiblePosition() == (view.getCount() - 1) && weibao.isAutoLoadMore()) {
                        //如果是自动加载
                        isRefresh = false;
                        //当前页小于总页
                        if (page < totalPage) {
                            // Example: after page 2 of 5 arrives, reaching the bottom requests
                            // page 3 with the stored searchid; once page equals totalPage nothing
                            // is requested.
                            doRetrieveAuthor(page + 1, searchid);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

    //取得作者任务
    private TaskListener mAuthorTaskListener = new TaskAdapter() {
        @Override
        public String getName() {
            return "AuthorTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (dialog != null)
                dialog.dismiss();

            // Hidden on success and failure alike, ending the loading state that doRetrieveAuthor
            // shows for appends.
            mFooterView.setVisibility(View.GONE);
            // Every result, failures included, goes to the shared handler; the list and paging
            // state change only on OK.
            TaskResultHandler.handerMessage(self, result);
            if (TaskResult.OK == result) {
                AuthorTask authorTask = (AuthorTask) task;
                if (isRefresh)
                    mAuthorAdapter.refresh(authorTask.getAuthors());
                else
                    mAuthorAdapter.add(authorTask.getAuthors());

                // Paging values come from the server's response rather than the requested page, so
                // the next scroll request is built from what the server reported.
                page = authorTask.getPage();
                totalPage = authorTask.getTotalpage();
                searchid = authorTask.getSearchid();
            }
        }

    };

    //订阅作者任务
    private TaskListener subscibeAuthorTaskListener = new TaskAdapter() {
        @Override
        public String getName() {
            return "SubscibeAuthorTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // Set before the result is checked, so even a failed request lets the confirm button
            // close the screen.
            hasSubAuthor = true;

            TaskResultHandler.handerMessage(self, result);
            if (TaskResult.OK == result) {
                SubscibeAuthorTask subscribeTask = (SubscibeAuthorTask) task;
                // The response message carries its own success flag, separate from the task
                // result; when that flag is false its text is shown to the user.
                if (!subscribeTask.getMsg().isResult()) {
                    showToastCenter(subscribeTask.getMsg().getMsg());
                }

                if (author != null) {
                    // Overwrites the optimistic true set in onClick with the server's answer;
                    // result 302 tells the caller a subscription changed, and the adapter is
                    // refreshed so the button matches.
                    author.setSubscribed(subscribeTask.getMsg().isResult());
                    setResult(302);
                    mAuthorAdapter.refresh();
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.sub_author);
        //获取LayoutInflater对象
        mInflater = (LayoutInflater) self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initViews();
        // Must follow initViews, because it styles mAuthorListView and mFooterView, which are
        // created there.
        initNightModel();
        isRefresh = true;
        dialog = Utility.createLoadingDialog(self, "加载中...");
        dialog.show();
        // The first load uses the field defaults, page 0 and search id 0, with isRefresh true so
        // the result replaces the empty list.
        doRetrieveAuthor(page, searchid);
    }

    private void initViews() {
        tvHeaderTitle = (TextView) findViewById(R.id.header_title);
        tvHeaderTitle.setOnClickListener(new TitlebarOnClickListener(0));
        ImageView btnHeaderFirst = (ImageView) findViewById(R.id.header_btn_frist);
        btnHeaderFirst.setVisibility(View.VISIBLE);
        btnHeaderFirst.setOnClickListener(this);
        btnHeaderSecond = (Button) findViewById(R.id.header_btn_second);
        tvHeaderTitle.setText(R.string.sub_author);
        btnHeaderSecond.setText(R.string.ok);
        btnHeaderSecond.setBackgroundResource(R.drawable.selector_btn_more);
        btnHeaderSecond.setVisibility(View.VISIBLE);
        btnHeaderSecond.setOnClickListener(this);

        if (mFooterView == null)
            mFooterView = mInflater.inflate(R.layout.listview_footer_loading, null);

        mAuthorListView = (ListView) findViewById(R.id.home_content_listview);
        // The footer is attached before setAdapter so the list wraps the adapter with room for it.
        mAuthorListView.addFooterView(mFooterView);
        mAuthorAdapter = new AuthorAdapter(this);
        // Subscribe buttons in the rows call back into this activity's onClick; onClick expects
        // each button to carry its Author as the view tag.
        mAuthorAdapter.setSubButtonClickLinstener(this);
        mAuthorListView.setAdapter(mAuthorAdapter);
        mAuthorListView.setOnScrollListener(onScrollListener);
        mAuthorListView.setOnItemClickListener(onItemClickListener);
    }

    private void initNightModel() {
        // The night and day branches style the same views, so any newly styled view has to be
        // added to both.
        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
            findViewById(R.id.sub_author_layout).setBackgroundColor(getResources().getColor(R.color.night_bg));

            mAuthorListView.setBackgroundColor(getResources().getColor(R.color.night_bg));
            mAuthorListView.setDivider(getResources().getDrawable(R.drawable.divider_line_night));
            mAuthorListView.setSelector(getResources().getDrawable(R.color.selector_list_item_night));
            ((TextView) mFooterView.findViewById(R.id.tvLoading)).setTextColor(getResources().getColor(R.color.night_title));
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
            findViewById(R.id.sub_author_layout).setBackgroundResource(R.drawable.bg);

            mAuthorListView.setBackgroundColor(getResources().getColor(R.color.white));
            mAuthorListView.setDivider(getResources().getDrawable(R.drawable.divider_line));
            mAuthorListView.setSelector(getResources().getDrawable(R.color.selector_list_item));
            ((TextView) mFooterView.findViewById(R.id.tvLoading)).setTextColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_author_add_sub:
                // A tap while a subscribe request runs is ignored, so the running task's author
                // stays the one its result updates.
                if (subscibeAuthorTask != null && subscibeAuthorTask.getStatus() == AsyncTask.Status.RUNNING) {
                    break;
                }
                author = (Author) v.getTag();
                // Only unsubscribed authors get a request, always sent with is_subscibe false (the
                // current state); the flag is set true before the reply so the row reads
                // subscribed at once.
                boolean issub = author.isSubscribed();
                if (!issub) {
                    doSubscibeAuthor(author.getId(), issub);
                    author.setSubscribed(true);
                }
                break;
            case R.id.header_btn_frist:
                self.finish();
                break;
            case R.id.header_btn_second:
                if (!hasSubAuthor) {
                    showToastCenter(getString(R.string.sub_no_sub_author));
                } else {
                    // Broadcasts ACTION.MMQ.TAB4, then finishes every non-null activity in
                    // WeibaoApplication.activities and finally this one.
                    sendBroadcast(new Intent("ACTION.MMQ.TAB4"));
                    for (int i = 0; i < WeibaoApplication.activities.size(); i++) {
                        Activity activity = WeibaoApplication.activities.get(i);
                        if (activity != null) {
                            activity.finish();
                        }
                    }

                    self.finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A subscription change on the author page reloads page 1 with search id 0, replacing
        // the list.
        if (requestCode == 301 && resultCode == 302) {
            isRefresh = true;
            doRetrieveAuthor(1, 0);
        }
    }

    private void doRetrieveAuthor(int page, int sid) {
        // Only one load runs at a time; a call made while a load is running does nothing.
        if (mAuthorTask == null || mAuthorTask.getStatus() != AsyncTask.Status.RUNNING) {
            // The loading footer is shown only for appends; the listener hides it again when the
            // task ends.
            if (!isRefresh)
                mFooterView.setVisibility(View.VISIBLE);
            TaskParams params = new TaskParams();
            params.put("type", 3); //定制订阅作者元素
            params.put("p", page);                           //当前页面
            params.put("sid", sid);                          //搜索ID
            // This screen always sends st empty.
            params.put("st", "");
            mAuthorTask = new AuthorTask(self);
            mAuthorTask.setListener(mAuthorTaskListener);
            mAuthorTask.execute(params);
        }
    }

    private void doSubscibeAuthor(int id, boolean check) {
        // A request made while another is still running is dropped; onClick ignores such taps
        // first, so no author is marked subscribed without a request.
        if (subscibeAuthorTask == null || subscibeAuthorTask.getStatus() != AsyncTask.Status.RUNNING) {
            TaskParams params = new TaskParams();
            params.put("id", id);
            params.put("is_subscibe", check);
            subscibeAuthorTask = new SubscibeAuthorTask(this);
            subscibeAuthorTask.setListener(subscibeAuthorTaskListener);
            subscibeAuthorTask.execute(params);
        }
    }
}
