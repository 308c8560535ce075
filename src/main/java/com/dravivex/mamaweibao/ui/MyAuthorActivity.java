/*
 * Shows the user's subscribed authors and lets them unsubscribe or go add more. onCreate builds
 * the views, shows a loading dialog and starts an AuthorTask. That task's listener closes the
 * dialog and either fills the adapter or shows the empty-state image. Tapping a row's subscribe
 * button sends a SubscibeAuthorTask and removes the row at once; when that task finishes, the
 * adapter is refreshed and a broadcast is sent. When SubAuthorActivity returns with result 302,
 * the list is fetched again.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;

/**
 * 订阅作者管理
 */
public class MyAuthorActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds this activity so the anonymous listeners below can use it where `this` would mean the
	 * listener.
	 */
	private MyAuthorActivity self;
	private Dialog loadingDialog;
	private ImageView ivNoAuthor;
	private ListView mAuthorListView;
	private AuthorAdapter mAuthorAdapter;
	/**
	 * The most recent fetch task, kept so doRetrieveAuthor can tell whether one is still running.
	 */
	private GenericTask mAuthorTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_author_manager);

		self = this;
		// initViews must run before initNightModel, because initNightModel styles mAuthorListView,
		// which only initViews assigns.
		initViews();
		initNightModel();
		// The dialog stays up until mAuthorTaskListener dismisses it when the first fetch
		// finishes.
		loadingDialog = Utility.createLoadingDialog(self, "加载中...");
		loadingDialog.show();
		doRetrieveAuthor();
	}

	private void initViews() {
		TextView tvHeaderTitle = (TextView) findViewById(R.id.header_title);
		ImageView btnHeaderFirst = (ImageView) findViewById(R.id.header_btn_frist);
		Button btnHeaderSecond = (Button) findViewById(R.id.header_btn_second);

		tvHeaderTitle.setOnClickListener(new TitlebarOnClickListener(0));
		tvHeaderTitle.setText(R.string.sub_title_manager);

		btnHeaderFirst.setVisibility(View.VISIBLE);

		btnHeaderSecond.setBackgroundResource(R.drawable.selector_btn_add2);
		// The left and right padding are given in dp (20 and 5) and converted to pixels for this
		// screen's density.
		btnHeaderSecond.setPadding(Utility.dip2px(self, 20.0F), 0, Utility.dip2px(self, 5.0F), 0);
		btnHeaderSecond.setVisibility(View.VISIBLE);
		btnHeaderSecond.setText(R.string.add);

		mAuthorListView = (ListView) findViewById(R.id.home_content_listview);
		ivNoAuthor = (ImageView) findViewById(R.id.iv_no_author);

		btnHeaderSecond.setOnClickListener(this);
		btnHeaderFirst.setOnClickListener(this);

		mAuthorAdapter = new AuthorAdapter(self);
		mAuthorAdapter.setCanCancel(true);
		// The adapter's per-row subscribe buttons send their clicks to this activity's onClick,
		// where they arrive as tv_author_add_sub.
		mAuthorAdapter.setSubButtonClickLinstener(this);
		mAuthorListView.setAdapter(mAuthorAdapter);
	}

	private void initNightModel() {
		if (Preferences.isNightModel()) {
			findViewById(R.id.title_bar).setBackgroundResource(
					R.drawable.ic_topbar_night);
			findViewById(R.id.my_sub_author_manager_layout)
					.setBackgroundColor(
							getResources().getColor(R.color.night_bg));
			mAuthorListView.setBackgroundColor(getResources().getColor(
					R.color.night_bg));
			mAuthorListView.setDivider(getResources().getDrawable(
					R.drawable.divider_line_night));
			mAuthorListView.setSelector(getResources().getDrawable(
					R.color.selector_list_item_night));
		} else {
			findViewById(R.id.title_bar).setBackgroundResource(
					R.drawable.ic_topbar);
			findViewById(R.id.my_sub_author_manager_layout)
					.setBackgroundResource(R.drawable.bg);
			mAuthorListView.setBackgroundColor(getResources().getColor(
					R.color.white));
			mAuthorListView.setDivider(getResources().getDrawable(
					R.drawable.divider_line));
			mAuthorListView.setSelector(getResources().getDrawable(
					R.color.selector_list_item));
		}
	}

	private void doRetrieveAuthor() {
		// A call made while a fetch is running is dropped, not queued. A fetch can start again
		// once the old task is finished or has not yet run.
		if (mAuthorTask == null || mAuthorTask.getStatus() != AsyncTask.Status.RUNNING) {
			TaskParams params = new TaskParams();
			// Every call sends these same fixed values, so this screen always asks for the same
			// single request and never pages.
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
	 * check is the author's subscribed state before the toggle, as passed from onClick. The task's
	 * listener refreshes and broadcasts whatever the result is.
	 */
	private void doSubscibeAuthor(int id, boolean check) {
		TaskParams params = new TaskParams();
		params.put("id", id);
		params.put("is_subscibe", check);

		GenericTask mSubscibeAuthorTask = new SubscibeAuthorTask(this);
		mSubscibeAuthorTask.setListener(mSubscibeAuthorListener);
		mSubscibeAuthorTask.execute(params);
	}

	private TaskListener mAuthorTaskListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Any exception from dismissing is swallowed so the rest of the handler still runs.
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {

			}

			// The result is passed to the shared handler for every outcome, before the OK check
			// below.
			TaskResultHandler.handerMessage(self, result);
			if (TaskResult.OK == result) {
				AuthorTask au = (AuthorTask) task;
				// An empty list hides the ListView and shows the placeholder image instead.
				if (au.getAuthors().size() > 0) {
					mAuthorListView.setVisibility(View.VISIBLE);
					ivNoAuthor.setVisibility(View.GONE);
					mAuthorAdapter.refresh(au.getAuthors());
				} else {
					mAuthorListView.setVisibility(View.GONE);
					ivNoAuthor.setVisibility(View.VISIBLE);
				}

			}
		}

		@Override
		public String getName() {
			return "AuthorTask";
		}
	};

	private TaskListener mSubscibeAuthorListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// This runs for every result, OK or not, and tells other screens listening for this
			// action that subscriptions changed.
			mAuthorAdapter.refresh();
			sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
		}

		@Override
		public String getName() {
			return "mSubscibeAuthorListener";
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 301 is the request code used when SubAuthorActivity is started in onClick. Only result
		// 302 reloads; any other result just shows the placeholder again when the list is empty,
		// since onStop hid it.
		if (requestCode == 301 && resultCode == 302) {
			doRetrieveAuthor();
			sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
		} else {
			if (mAuthorAdapter == null) {
				ivNoAuthor.setVisibility(View.VISIBLE);
			} else if (mAuthorAdapter.getCount() == 0) {
				ivNoAuthor.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_frist:
			self.finish();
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
			startActivityForResult(new Intent(this, SubAuthorActivity.class),
					301);
			break;
		case R.id.tv_author_add_sub:
			// The clicked view's tag carries the Author for that row.
			Author author = (Author) v.getTag();
			boolean issub = author.isSubscribed();
			// The request goes out with the state from before the toggle. The local flag is then
			// flipped and the row removed at once, without waiting for the task to finish.
			doSubscibeAuthor(author.getId(), issub);
			author.setSubscribed(!issub);
			mAuthorAdapter.removeAuthor(author);

			// Removing the last row swaps the list for the placeholder image.
			if (mAuthorAdapter.getCount() == 0) {
				mAuthorListView.setVisibility(View.GONE);
				ivNoAuthor.setVisibility(View.VISIBLE);
			}

			break;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hides the placeholder while the screen is stopped; onActivityResult shows it again if
		// the adapter is still empty.
		ivNoAuthor.setVisibility(View.GONE);
	}

}
