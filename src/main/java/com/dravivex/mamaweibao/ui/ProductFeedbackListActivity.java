/*
 * Shows the feedback entries for one product in a paged list and lets a signed-in user open the
 * feedback form for it. onCreate reads the product id and type from the launching intent, starts a
 * product-info task whose result the submit button needs, and requests page 1. Each later page is
 * requested when the list comes to rest at its last row, and the task listener either replaces or
 * appends rows depending on isRefresh. The page, sid and sinceTime fields form a cursor shared by
 * the scroll listener and the task listener, and only one feedback task runs at a time.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.adapter.FeedbackAdapter;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.entity.ProductFeedback;
import com.dravivex.mamaweibao.task.FeedbackListTask;
import com.dravivex.mamaweibao.task.ProductInfoTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;

public class ProductFeedbackListActivity extends Activity {
	private Context context;
	/**
	 * Request code for the feedback form; a RESULT_OK reply from it reloads the list from page 1.
	 */
	private static final int REQUEST_CODE = 302;

	/**
	 * sinceTime, sid, page and totalPage hold the paging cursor from the last non-empty response;
	 * the scroll listener sends them back to fetch page + 1 while page < totalPage.
	 */
	private String sinceTime = "";
	private int sid = 0;
	private int page = 1;
	private int totalPage = 0;
	private int pid = 0;
	private String type;
	private FeedbackAdapter mFeedbackAdapter;
	private GenericTask mFeedbackTask;
	private ListView mListView;
	private View footer;
	private View viewLoad;
	/**
	 * True when the next result should replace the adapter contents and false when it should be
	 * appended; the scroll listener sets it false and every reload sets it true.
	 */
	private boolean isRefresh = true;
	/**
	 * Set by the product-info task; it stays null until that task succeeds, so the submit button
	 * does nothing before then.
	 */
	private Product product;

	private GenericTask mProductInfoTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_feedback);
		context = this;
		Intent intent = getIntent();
		pid = intent.getIntExtra("id", 0);
		type = intent.getStringExtra("type");
		// The type extra is read before this call because doRetrieveInfo turns it into the numeric
		// type parameter.
		doRetrieveInfo(pid);
		if (footer == null) {
			footer = LayoutInflater.from(this).inflate(R.layout.listview_footer_loading, null);
		}
		((TextView) findViewById(R.id.header_title)).setText("全部反馈");
		findViewById(R.id.header_btn_frist).setVisibility(View.VISIBLE);
		mListView = (ListView) findViewById(R.id.feedback_list);
		viewLoad = findViewById(R.id.loading);
		viewLoad.setVisibility(View.VISIBLE);
		findViewById(R.id.header_btn_frist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.submit_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Preferences.getSnsType() == null) {
					startActivity(new Intent(context, NewAccountActivity.class));
				} else {
					if (product != null) {
						startActivityForResult(
								ProductFeedbackActivity.createProductFeedbackIntent(
										ProductFeedbackListActivity.this, type, product), REQUEST_CODE);
					}
				}
			}
		});
		mFeedbackAdapter = new FeedbackAdapter(this);
		// The footer is added hidden so that it shows only while a next-page request runs.
		footer.setVisibility(View.GONE);
		mListView.addFooterView(footer);
		mListView.setAdapter(mFeedbackAdapter);
		mListView.setOnScrollListener(onScrollListener);
		doGetFeedbackList(pid, 1, 0, "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 500 the cursor is cleared and the list reloaded whatever the result
		// code is.
		if (requestCode == 500) {
			page = 1;
			sid = 0;
			sinceTime = "";
			isRefresh = true;
			doGetFeedbackList(pid, 1, 0, "");
		} else if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				isRefresh = true;
				// The request for page 1 with an empty cursor makes the task listener overwrite
				// page, sid and sinceTime from the response.
				doGetFeedbackList(pid, 1, 0, "");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

				// getCount includes the footer row, so this holds once the user has scrolled to
				// the very end of the list.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					isRefresh = false;
					if (page < totalPage) {
						doGetFeedbackList(pid, page + 1, sid, sinceTime);
						// The footer is shown whenever a task is running after the call, and that
						// includes the case where an earlier request was still busy and this one
						// was skipped.
						if (mFeedbackTask != null && mFeedbackTask.getStatus() == AsyncTask.Status.RUNNING) {
							footer.setVisibility(View.VISIBLE);
						}
					}
				}

				break;
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	};

	private void doGetFeedbackList(int pid, int page, int sid, String sinceTime) {
		// Returns without queueing while a feedback task runs, so repeated scroll events do not
		// start overlapping requests.
		if (mFeedbackTask != null && mFeedbackTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		} else {
			if (Connectivity.isConnected(this)) {
				TaskParams params = new TaskParams();
				params.put("id", pid);
				params.put("type", type);
				params.put("p", page);
				params.put("sid", sid);
				params.put("st", sinceTime);
				mFeedbackTask = new FeedbackListTask(this);
				mFeedbackTask.setListener(taskListener);
				mFeedbackTask.execute(params);
			} else {
				Toast.makeText(this, getString(R.string.no_network_label), Toast.LENGTH_LONG).show();
			}
		}
	}

	private TaskListener taskListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Both loading indicators are hidden on every completion, failures included.
			viewLoad.setVisibility(View.GONE);
			footer.setVisibility(View.GONE);
			if (result == TaskResult.OK) {
				FeedbackListTask fTask = (FeedbackListTask) task;
				ArrayList<ProductFeedback> feedbacks = fTask.getFeedbacks();
				// An empty or failed result leaves the list, cursor and page counters as they
				// were, and the footer is hidden.
				if (feedbacks != null && feedbacks.size() > 0) {
					if (isRefresh) {
						mFeedbackAdapter.refesh(feedbacks);
					} else {
						mFeedbackAdapter.addMore(feedbacks);
					}
					// The cursor comes from the response, so page reflects what the server
					// returned rather than what was requested.
					page = fTask.getPage();
					totalPage = fTask.getTotalpage();
					sid = fTask.getSearchid();
					sinceTime = fTask.getSincetime();
				}
			}
		}

		@Override
		public String getName() {
			return "FeedbackListTask";
		}
	};

	/**
	 * 获取商品信息
	 */
	private void doRetrieveInfo(int pid) {
		if (mProductInfoTask != null && mProductInfoTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		} else {
			TaskParams params = new TaskParams();
			params.put("id", pid);
			// The type "product_feedback_trial" is sent as 0 and any other type as 1.
			if (type.equals("product_feedback_trial")) {
				params.put("type", 0);
			} else {
				params.put("type", 1);
			}
			mProductInfoTask = new ProductInfoTask(context);
			mProductInfoTask.setListener(mProductInfoTaskListener);
			mProductInfoTask.execute(params);
		}
	}

	private TaskListener mProductInfoTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			super.onPreExecute(task);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The shared handler reports the result to the user before the product is stored.
			TaskResultHandler.handerMessage(context, result);
			if (TaskResult.OK == result) {
				ProductInfoTask pit = (ProductInfoTask) task;
				product = pit.getProduct();
			}
		}

		@Override
		public String getName() {
			return "ProductInfoTask";
		}
	};

}
