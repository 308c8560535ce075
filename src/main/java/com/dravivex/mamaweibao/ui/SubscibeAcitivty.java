/*
 * Lets the user review and change what they follow: it loads the subscribed topics and authors
 * into two grids, toggles a subscription when a grid cell is tapped, and offers buttons that open
 * separate screens for adding interests or authors and for binding a Sina or Tencent weibo
 * account. onCreate builds the views and starts both loads. Each load's listener either installs a
 * new adapter on its grid or shows that section's empty-state hint. Returning from an add screen
 * with the matching result code reloads that grid. Finishing or pressing back broadcasts
 * ACTION.MMQ.MY.FOCUS.
 */
package com.dravivex.mamaweibao.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.adapter.SubedAuthorAdapter;
import com.dravivex.mamaweibao.adapter.TopicAdapter;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Author;
import com.dravivex.mamaweibao.entity.Topic;
import com.dravivex.mamaweibao.task.AuthorTask;
import com.dravivex.mamaweibao.task.LoginTask;
import com.dravivex.mamaweibao.task.SubscibeAuthorTask;
import com.dravivex.mamaweibao.task.SubscibeTopicTask;
import com.dravivex.mamaweibao.task.TopicTask;
import com.dravivex.sns.Authorization;
import com.dravivex.sns.AuthorizeHelper;
import com.dravivex.sns.AuthorizeListener;
import com.dravivex.sns.SNSProvider;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class SubscibeAcitivty extends BaseActivity implements View.OnClickListener {

    /**
     * Empty-state hints for the two sections. They are hidden whenever the matching grid has
     * items, and toggled in onStop and onActivityResult when it has none.
     */
    private LinearLayout layoutSubTopicDes, layoutSubAuthorDes;
    private TextView tvHeaderTips;
    private ImageView btnHeaderFirst, ivSinaSign, ivTencentSign;
    private Button btnHeaderSecond, btnSubInterest, btnSubAuthor;
    private GridView gvTopic, gvAuthor;
    private LinearLayout layoutSubSnsBind;
    private TextView tvHeaderTitle;
    /**
     * Same object as this, used inside the anonymous listeners below, where this would refer to
     * the listener instead.
     */
    private SubscibeAcitivty self;
    /**
     * Both adapters stay null until a load returns at least one item, and each non-empty load
     * builds a new adapter instead of reusing the old one.
     */
    private TopicAdapter mTopicAdapter;
    /**
     * Kept so that doRetrieveTopic can skip starting a second load while one is still RUNNING.
     */
    private GenericTask mTopicTask;
    private SubedAuthorAdapter mAuthorAdapter;
    private GenericTask mAuthorTask;
    /**
     * Kept after a bind button is tapped so that onActivityResult can hand the returning result to
     * it.
     */
    private AuthorizeHelper authorizeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.sub_manager);
        if(Preferences.isNightModel()){
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
        }
        initViews();
        // The account counts as already bound only when both an SNS type and an access token are
        // stored. In that case the bind row is hidden and tip sub_des_5 is shown; if either is
        // null, the bind row stays and tip sub_des_1 appears.
        if (Preferences.getSnsType() != null && Preferences.getSnsAccesstoken() != null) {
            layoutSubSnsBind.setVisibility(View.GONE);
            tvHeaderTips.setText(R.string.sub_des_5);
        } else {
            tvHeaderTips.setText(R.string.sub_des_1);
        }
        // Both loads start in parallel, each with its own listener, so they may finish in either
        // order.
        doRetrieveTopic();
        doRetrieveAuthor();
    }

    private void initViews() {

        tvHeaderTips = (TextView) findViewById(R.id.ll_sub_des);
        layoutSubSnsBind = (LinearLayout) findViewById(R.id.ll_sub_sns_bind);
        layoutSubTopicDes = (LinearLayout) findViewById(R.id.ll_sub_topic);
        layoutSubAuthorDes = (LinearLayout) findViewById(R.id.ll_sub_author);
        ivSinaSign = (ImageView) findViewById(R.id.iv_sina_weibo);
        ivTencentSign = (ImageView) findViewById(R.id.iv_tencent_weibo);
        btnSubInterest = (Button) findViewById(R.id.btn_sub_interest);
        btnSubAuthor = (Button) findViewById(R.id.btn_sub_author);

        tvHeaderTitle = (TextView) findViewById(R.id.header_title);
        btnHeaderFirst = (ImageView) findViewById(R.id.header_btn_frist);
        btnHeaderSecond = (Button) findViewById(R.id.header_btn_second);

        tvHeaderTitle.setText(R.string.sub_title_manager);

        // The left header button is hidden but keeps its space. The right one becomes the
        // Completed button handled in onClick.
        btnHeaderFirst.setVisibility(View.INVISIBLE);
        btnHeaderSecond.setBackgroundResource(R.drawable.selector_btn_more);
        btnHeaderSecond.setVisibility(View.VISIBLE);
        btnHeaderSecond.setText(R.string.completed);

        gvTopic = (GridView) findViewById(R.id.gv_topic_list);
        gvAuthor = (GridView) findViewById(R.id.gv_author_list);

        ivSinaSign.setOnClickListener(this);
        ivTencentSign.setOnClickListener(this);
        btnHeaderSecond.setOnClickListener(this);
        btnSubInterest.setOnClickListener(this);
        btnSubAuthor.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each bind or subscribe action first checks connectivity and shows the no-network toast
        // when offline. The Completed button always broadcasts and closes the screen.
        switch (v.getId()) {
            case R.id.header_btn_second:
                //完成
                sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
                self.finish();
                break;
            case R.id.iv_sina_weibo:
                // 绑定新浪微博
                if (Connectivity.isConnected(self)) {
                    try {
                        // A new helper replaces any earlier one, so only the latest bind attempt
                        // receives results in onActivityResult. An exception while starting the
                        // request is printed, and the tap does nothing else.
                        authorizeHelper = new AuthorizeHelper(this, new Authorization(SNSProvider.Sina), authorizeListener);
                        authorizeHelper.requestAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showToastCenter(getString(R.string.no_network_label));
                }
                break;
            case R.id.iv_tencent_weibo:
                // 绑定腾讯微博
                if (Connectivity.isConnected(self)) {
                    try {
                        authorizeHelper = new AuthorizeHelper(this, new Authorization(SNSProvider.Tencent), authorizeListener);
                        authorizeHelper.requestAccessToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showToastCenter(getString(R.string.no_network_label));
                }
                break;
            case R.id.btn_sub_interest:
                //订阅兴趣
                if (Connectivity.isConnected(self)) {
                    // Request code 401 pairs with result code 402 in onActivityResult, which then
                    // reloads the topic grid.
                    startActivityForResult(new Intent(SubscibeAcitivty.this, SubInterestActivity.class),
                            401);
                } else {
                    showToastCenter(getString(R.string.no_network_label));
                }
                break;
            case R.id.btn_sub_author:
                //订阅作者
                if (Connectivity.isConnected(self)) {
                    // Request code 301 pairs with result code 302 in onActivityResult, which then
                    // reloads the author grid.
                    startActivityForResult(new Intent(SubscibeAcitivty.this, SubAuthorActivity.class),
                            301);
                } else {
                    showToastCenter(getString(R.string.no_network_label));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the same broadcast as the Completed button, then passes the key on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When a section has nothing to show, its hint is made INVISIBLE while the screen is
        // stopped. onActivityResult makes it VISIBLE again on return unless a reload was
        // requested.
        if (mTopicAdapter == null) {
            layoutSubTopicDes.setVisibility(View.INVISIBLE);
        } else if (mTopicAdapter.getCount() == 0) {
            layoutSubTopicDes.setVisibility(View.INVISIBLE);
        }
        if (mAuthorAdapter == null) {
            layoutSubAuthorDes.setVisibility(View.INVISIBLE);
        } else if (mAuthorAdapter.getCount() == 0) {
            layoutSubAuthorDes.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the exact pair 301/302 reloads authors. Every other result, including results for
        // topics or for the bind flow, restores the author hint if the grid is still empty.
        if (requestCode == 301 && resultCode == 302) {
            doRetrieveAuthor();
        } else {
            if (mAuthorAdapter == null) {
                layoutSubAuthorDes.setVisibility(View.VISIBLE);
            } else if (mAuthorAdapter.getCount() == 0) {
                layoutSubAuthorDes.setVisibility(View.VISIBLE);
            }
        }
        // Same rule for topics, using the pair 401/402.
        if (requestCode == 401 && resultCode == 402) {
            doRetrieveTopic();
        } else {
            if (mTopicAdapter == null) {
                layoutSubTopicDes.setVisibility(View.VISIBLE);
            } else if (mTopicAdapter.getCount() == 0) {
                layoutSubTopicDes.setVisibility(View.VISIBLE);
            }
        }

        // Once a bind has been started, every result reaches the helper, whatever its request
        // code.
        if (authorizeHelper != null) {
            authorizeHelper.parserSinaCallback(requestCode, resultCode, data);
        }
    }

    /**
     * Handles a finished topic load by first reporting the result through TaskResultHandler. With
     * topics, it fills the grid through a fresh adapter and hides the hint; with zero topics, it
     * hides the grid and shows the hint.
     */
    private final TaskListener mTopicTaskListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "TopicTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            TaskResultHandler.handerMessage(self, result);
            TopicTask tt = (TopicTask) task;
            // With zero topics, mTopicAdapter keeps its earlier value, which onStop and
            // onActivityResult read.
            if (tt.getTopics().size() > 0) {
                mTopicAdapter = new TopicAdapter(self);
                mTopicAdapter.setType(0);
                gvTopic.setAdapter(mTopicAdapter);
                gvTopic.setVisibility(View.VISIBLE);
                gvTopic.setOnItemClickListener(topicItemOnClickListener);
                layoutSubTopicDes.setVisibility(View.GONE);
                mTopicAdapter.refresh(tt.getTopics());
            } else {
                layoutSubTopicDes.setVisibility(View.VISIBLE);
                gvTopic.setVisibility(View.GONE);
            }
        }

    };

    /**
     * Mirrors the topic listener for the author grid, using SubedAuthorAdapter and no type
     * setting.
     */
    private final TaskListener mAuthorTaskListener = new TaskAdapter() {
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            TaskResultHandler.handerMessage(self, result);
            AuthorTask au = (AuthorTask) task;
            if (au.getAuthors().size() > 0) {
                mAuthorAdapter = new SubedAuthorAdapter(self);
                gvAuthor.setAdapter(mAuthorAdapter);
                gvAuthor.setVisibility(View.VISIBLE);
                gvAuthor.setOnItemClickListener(authorItemOnClickListener);
                layoutSubAuthorDes.setVisibility(View.GONE);
                mAuthorAdapter.refresh(au.getAuthors());
            } else {
                layoutSubAuthorDes.setVisibility(View.VISIBLE);
                gvAuthor.setVisibility(View.GONE);
            }

        }

        @Override
        public String getName() {
            return "AuthorTask";
        }

    };

    /**
     * Topic cells toggle first and then send the new state. A checked cell becomes unchecked, is
     * hidden from the grid and sends false; an unchecked cell becomes checked and sends true.
     */
    AdapterView.OnItemClickListener topicItemOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Topic topic = (Topic) parent.getAdapter().getItem(position);
            CheckedTextView check = (CheckedTextView) view;
            if (check.isChecked()) {
                check.setBackgroundResource(R.drawable.ic_buzzword_normal);
                check.setChecked(false);
                check.setVisibility(View.GONE);
            } else {
                check.setBackgroundResource(R.drawable.ic_buzzword_selected);
                check.setChecked(true);
            }

            doSubscibeTopic(topic.getId(), check.isChecked());
        }
    };

    AdapterView.OnItemClickListener authorItemOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            Author author = (Author) adapter.getItem(position);
            CheckedTextView check = (CheckedTextView) view;
            // Unlike topics, the state read here is the one before the toggle: SubscibeAuthorTask
            // takes true as "unsubscribe", so a checked cell sends true and is unsubscribed.
            doSubscibeAuthor(author.getId(), check.isChecked());

            // After the request is started, the cell toggles the same way a topic cell does, so a
            // cell that was checked disappears from the grid.
            if (check.isChecked()) {
                check.setBackgroundResource(R.drawable.ic_buzzword_normal);
                check.setChecked(false);
                check.setVisibility(View.GONE);
            } else {
                check.setBackgroundResource(R.drawable.ic_buzzword_selected);
                check.setChecked(true);
            }

        }

    };

    /**
     * Starts a topic load only when no earlier one is still RUNNING; a call made while one runs is
     * dropped, not queued. It always asks for type 1, page 1 and sid 0.
     */
    private void doRetrieveTopic() {
        if (mTopicTask == null || mTopicTask.getStatus() != AsyncTask.Status.RUNNING) {
            TaskParams params = new TaskParams();
            params.put("type", 1);
            params.put("p", 1);
            params.put("sid", 0);
            mTopicTask = new TopicTask(this);
            mTopicTask.setListener(mTopicTaskListener);
            mTopicTask.execute(params);
        }
    }

    /**
     * Uses the same guard and values as doRetrieveTopic, and also sends an empty st value.
     */
    private void doRetrieveAuthor() {
        if (mAuthorTask == null || mAuthorTask.getStatus() != AsyncTask.Status.RUNNING) {
            TaskParams params = new TaskParams();
            params.put("type", 1);
            params.put("p", 1);
            params.put("sid", 0);
            params.put("st", "");
            mAuthorTask = new AuthorTask(self);
            mAuthorTask.setListener(mAuthorTaskListener);
            mAuthorTask.execute(params);
        }
    }

    /**
     * Starts a new SubscibeTopicTask on every tap with no listener set, so this screen does not
     * react to its result.
     */
    private void doSubscibeTopic(int id, boolean check) {
        TaskParams params = new TaskParams();
        params.put("id", id);
        params.put("is_subscibe", check);
        new SubscibeTopicTask(this).execute(params);
    }

    /**
     * Same shape as doSubscibeTopic, but runs a SubscibeAuthorTask.
     */
    private void doSubscibeAuthor(int id, boolean check) {
        TaskParams params = new TaskParams();
        params.put("id", id);
        params.put("is_subscibe", check);
        new SubscibeAuthorTask(this).execute(params);
    }

    /**
     * Only a completed authorization changes the screen: the token is stored, LoginTask runs with
     * type 1001, and the bind row is hidden. Failure, cancel, a missing app and a version mismatch
     * leave everything as it was.
     */
    AuthorizeListener authorizeListener = new AuthorizeListener() {

        @Override
        public void onNotInstalled() {
        }

        @Override
        public void onFailed(int requestType, String errMsg) {
        }

        @Override
        public void onComplete(Authorization authorization) {
            Preferences.setSnsUserToken(authorization);
            TaskParams params = new TaskParams();
            params.put("type", 1001);
            new LoginTask(self).execute(params);
            layoutSubSnsBind.setVisibility(View.GONE);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onVersionMisMatch() {
        }
    };

}
