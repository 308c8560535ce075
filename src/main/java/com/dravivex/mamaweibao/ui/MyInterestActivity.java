/*
 * Shows the user's subscribed interest topics in a grid, where a tap toggles that topic's
 * subscription. onCreate shows a loading dialog and starts a TopicTask; its listener closes the
 * dialog and fills the grid, or shows the empty-state image. Each tap sends a SubscibeTopicTask
 * without a listener. The add button opens SubInterestActivity with request 401, and a 402 result
 * triggers a fresh fetch.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Dialog;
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
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;

/**
 * 订阅兴趣主题管理
 */
public class MyInterestActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Holds this activity for use inside the anonymous listeners, where `this` means the listener.
	 */
	private MyInterestActivity self;
	private Dialog loadingDialog;
	private ImageView ivNoInterest;
	private GridView gvTopic;
	private TopicAdapter mTopicAdapter;
	/**
	 * The most recent fetch task, kept so doRetrieveTopic can skip starting a second one while it
	 * runs.
	 */
	private GenericTask mTopicTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_interest_manager);
		self = this;

		initViews();
		initNightModel();

		// The dialog stays up until mTopicTaskListener dismisses it.
		loadingDialog = Utility.createLoadingDialog(self,
				getString(R.string.loading));
		loadingDialog.show();
		doRetrieveTopic();
	}

	private void initViews() {
		ivNoInterest = (ImageView) findViewById(R.id.iv_no_interest);

		TextView tvHeaderTitle = (TextView) findViewById(R.id.header_title);
		ImageView btnHeaderFirst = (ImageView) findViewById(R.id.header_btn_frist);
		Button btnHeaderSecond = (Button) findViewById(R.id.header_btn_second);

		tvHeaderTitle.setText(R.string.sub_my_interest);

		btnHeaderFirst.setVisibility(View.VISIBLE);

		btnHeaderSecond.setBackgroundResource(R.drawable.selector_btn_add2);
		// The padding values are in dp (20 left, 5 right) and converted to pixels.
		btnHeaderSecond.setPadding(Utility.dip2px(self, 20.0F), 0, Utility.dip2px(self, 5.0F), 0);
		btnHeaderSecond.setVisibility(View.VISIBLE);
		btnHeaderSecond.setText(R.string.add);

		btnHeaderFirst.setOnClickListener(this);
		btnHeaderSecond.setOnClickListener(this);

		gvTopic = (GridView) findViewById(R.id.gv_topic_list);

		mTopicAdapter = new TopicAdapter(self);
		mTopicAdapter.setType(0);
		gvTopic.setAdapter(mTopicAdapter);
		gvTopic.setOnItemClickListener(topicItemOnClickListener);
	}

	private void initNightModel() {
		if (Preferences.isNightModel()) {

			findViewById(R.id.title_bar).setBackgroundResource(
					R.drawable.ic_topbar_night);

			findViewById(R.id.my_interest_layout).setBackgroundColor(
					getResources().getColor(R.color.night_bg));
		} else {

			findViewById(R.id.title_bar).setBackgroundResource(
					R.drawable.ic_topbar);
			findViewById(R.id.my_interest_layout).setBackgroundResource(
					R.drawable.bg);
		}
	}

	private TaskListener mTopicTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "TopicTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Exceptions from dismiss are swallowed so the result is still handled.
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {

			}
			// Every result goes to the shared handler before the OK check.
			TaskResultHandler.handerMessage(self, result);
			if (result == TaskResult.OK) {
				TopicTask tt = (TopicTask) task;
				// An empty topic list hides the grid and shows the placeholder image.
				if (tt.getTopics().size() > 0) {
					gvTopic.setVisibility(View.VISIBLE);
					ivNoInterest.setVisibility(View.GONE);
					mTopicAdapter.refresh(tt.getTopics());
				} else {
					gvTopic.setVisibility(View.GONE);
					ivNoInterest.setVisibility(View.VISIBLE);
				}

			}
		}
	};

	AdapterView.OnItemClickListener topicItemOnClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The topic is read from the grid's adapter at the tapped position.
			Topic topic = (Topic) parent.getAdapter().getItem(position);
			CheckedTextView check = ((CheckedTextView) view);
			// Unchecking resets the background and hides the cell's view; the adapter itself is
			// left unchanged here.
			if (check.isChecked()) {
				check.setBackgroundResource(R.drawable.ic_buzzword_normal);
				check.setChecked(false);
				check.setVisibility(View.GONE);
			} else {
				check.setBackgroundResource(R.drawable.ic_buzzword_selected);
				check.setChecked(true);
			}

			// Sends the state after the toggle: tapping a checked topic sends false, and tapping
			// an unchecked one sends true.
			doSubscibeTopic(topic.getId(), check.isChecked());
		}
	};

	private void doRetrieveTopic() {
		// A call made while a fetch is running is dropped.
		if (mTopicTask == null || mTopicTask.getStatus() != AsyncTask.Status.RUNNING) {
			TaskParams params = new TaskParams();
			// Each fetch sends these same fixed values.
			params.put("type", 1);
			params.put("p", 1);
			params.put("sid", 0);
			mTopicTask = new TopicTask(this);
			mTopicTask.setListener(mTopicTaskListener);
			mTopicTask.execute(params);
		}
	}

	private void doSubscibeTopic(int id, boolean check) {
		TaskParams params = new TaskParams();
		params.put("id", id);
		params.put("is_subscibe", check);

		// No listener is set, so the task's outcome never changes this screen.
		GenericTask mSubscibeTopicTask = new SubscibeTopicTask(this);
		mSubscibeTopicTask.execute(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_frist:
			finish();
			break;
		case R.id.header_btn_second:
			if (!Connectivity.isConnected(self)) {
				showToastCenter(getString(R.string.no_network_label));
				return;
			}
			// Adds this activity to the shared application list only once, so repeated taps leave
			// no duplicates.
			if (!WeibaoApplication.activities.contains(this)) {
				WeibaoApplication.activities.add(this);
			}
			// 401 is matched in onActivityResult, together with result 402, to decide whether to
			// reload.
			startActivityForResult(new Intent(this, SubInterestActivity.class),
					401);
			break;

		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hides the placeholder on stop; onActivityResult shows it again if the grid is still
		// empty.
		ivNoInterest.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 401 with result 402 reloads. Any other return shows the placeholder when
		// the adapter is missing or has no items.
		if (requestCode == 401 && resultCode == 402) {
			doRetrieveTopic();
		} else {
			if (mTopicAdapter == null) {
				ivNoInterest.setVisibility(View.VISIBLE);
			} else {
				if (mTopicAdapter.getCount() == 0) {
					ivNoInterest.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
