/*
 * Shows the user's own dynamics in a pull-to-refresh list that loads further pages on scroll.
 * Pulling down fetches page 1; reaching the last row while idle fetches the next page, with the
 * footer spinner showing. The isRefresh flag is set by whichever starts the fetch and read by
 * mDynamicTaskListener, which either replaces the list or appends to it. After a successful
 * result, the listener stores the paging cursor returned by the task for the next request.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.adapter.DynamicAdapter;
import com.dravivex.mamaweibao.task.MyDynamicTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.PullToRefreshListView;

/**
 * 我的动态
 * 
 */
public class MyDynamicActivity extends BaseActivity {

	private Activity context;

	private LayoutInflater mInflater;
	private PullToRefreshListView listView;
	private DynamicAdapter dynamicAdapter;
	private View footer;
	private Dialog loadingDialog;
	private ImageView ivNoDynamic;
	/**
	 * page, searchId and sincetime come from the last successful task; a next-page request sends
	 * page + 1 together with the stored searchId and sincetime.
	 */
	private int page = 1;
	/**
	 * Stays 0 until the first successful result, so no next-page load can start before then.
	 */
	private int totalPage = 0;
	private int searchId = 0;
	private String sincetime = "";
	private GenericTask myDynamicTask;
	/** 是否下拉刷新,true 刷新,false 加载下一页 */
	private boolean isRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_dynamic);
		context = this;

		// Must be set before initViews, which uses it to inflate the footer.
		mInflater = LayoutInflater.from(context);

		initViews();

		// loadingDialog is created inside initViews, so show must come after that call.
		loadingDialog.show();

		isRefresh = true;
		getDynamics(1, 0, "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	private void initViews() {
		// The null checks let initViews run again without re-creating the dialog or the footer.
		if (loadingDialog == null) {
			loadingDialog = Utility.createLoadingDialog(context,
					getString(R.string.loading));
		}

		if (footer == null) {
			footer = mInflater.inflate(R.layout.listview_footer_loading, null);
		}
		// The footer stays hidden until getDynamics starts a next-page load.
		footer.setVisibility(View.GONE);

		View btnBack = findViewById(R.id.header_btn_frist);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.header_title)).setText("我的动态");
		listView = (PullToRefreshListView) findViewById(R.id.listview);

		dynamicAdapter = new DynamicAdapter(context);
		dynamicAdapter.setIsMyDynamic(true);
		// The footer is added before setAdapter, since older platform versions accept footers only
		// before an adapter is set.
		listView.addFooterView(footer);
		listView.setAdapter(dynamicAdapter);
		listView.setVisibility(View.GONE);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshListView list) {
				// While a fetch is running, a pull just ends the refresh animation and is dropped.
				if (myDynamicTask != null
						&& myDynamicTask.getStatus() == AsyncTask.Status.RUNNING) {
					listView.onRefreshComplete();
					return;
				}
				isRefresh = true;
				getDynamics(1, 0, "");
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Loads more only with at least 10 rows and the last one in view. For example,
					// with page 1 of totalPage 3, it requests page 2.
					if (10 <= listView.getCount()
							&& view.getLastVisiblePosition() == view.getCount() - 1) {
						// 滚动到最后一项时加载下一页
						if (page < totalPage) {
							isRefresh = false;
							getDynamics(page + 1, searchId, sincetime);// 加载更多
						}
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// 滚动的时候
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING: // 滚动做出了抛的动作

					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		ivNoDynamic = (ImageView) findViewById(R.id.iv_guide);
	}

	/**
	 * The parameters shadow the fields of the same names; all values are sent as strings.
	 */
	private void getDynamics(int page, int searchId, String sincetime) {
		if (myDynamicTask == null
				|| myDynamicTask.getStatus() != AsyncTask.Status.RUNNING) {

			// The footer spinner is shown only for next-page loads, not for refreshes.
			if (isRefresh == false) {
				footer.setVisibility(View.VISIBLE);
			}
			TaskParams params = new TaskParams();
			params.put("p", String.valueOf(page));
			params.put("sid", String.valueOf(searchId));
			params.put("st", sincetime);

			myDynamicTask = new MyDynamicTask(context);
			myDynamicTask.setListener(mDynamicTaskListener);
			myDynamicTask.execute(params);
		}
	}

	private TaskListener mDynamicTaskListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {

			}

			TaskResultHandler.handerMessage(context, result);
			// The pull animation is ended for every result.
			listView.onRefreshComplete();
			// A failed refresh only shows a toast, leaving the footer and paging untouched. A
			// failed next-page load falls through to the else branch and only hides the footer.
			if (isRefresh && result == TaskResult.FAILED) {
				showToastCenter("获取我的动态失败！");
			} else {
				if (result == TaskResult.OK) {
					MyDynamicTask mt = (MyDynamicTask) task;
					if (isRefresh) {
						if (mt.getDynamics() == null
								|| mt.getDynamics().size() == 0) {
							ivNoDynamic.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						} else {
							ivNoDynamic.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							dynamicAdapter.refresh(mt.getDynamics());
						}
					} else {
						dynamicAdapter.add(mt.getDynamics());
					}

					// The cursor moves only on OK, so after a failed load the next scroll asks for
					// the same page again.
					page = mt.getPage(); 
					totalPage = mt.getTotalpage();
					searchId = mt.getSearchid();
					sincetime = mt.getSincetime();
				}
				footer.setVisibility(View.GONE);

				// For example, with totalPage 1 the footer is removed; nothing in this class adds
				// it back.
				if (totalPage <= 1 && listView.getFooterViewsCount() > 0) {
					listView.removeFooterView(footer);
				}
			}

		}

		@Override
		public String getName() {
			return "MyDynamicTask";
		}
	};
}
