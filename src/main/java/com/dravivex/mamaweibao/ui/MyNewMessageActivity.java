/*
 * Shows the user's messages as a paged list that reloads on pull-down and loads more when scrolled
 * to the end. onCreate builds the views and shows a loading dialog, then requests page 1. Each
 * request runs a MyNewMessageTask, and only one runs at a time. When it finishes, the shared
 * listener replaces or extends the adapter contents, depending on the isRefresh flag. It also
 * stores the paging cursor (page, totalPage, searchId, sincetime) that the next load-more request
 * sends back.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.DynamicAdapter;
import com.dravivex.mamaweibao.task.MyNewMessageTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.PullToRefreshListView;

public class MyNewMessageActivity extends BaseActivity {
	private PullToRefreshListView listView;
	private DynamicAdapter adapter;
	/**
	 * Last page loaded and the page count, both taken from the task result; more pages are
	 * requested only while page is below totalPage.
	 */
	private int page = 1;
	private int totalPage = 0;
	/**
	 * searchId and sincetime are copied from the last successful result and echoed on next-page
	 * requests, while refreshes send 0 and "".
	 */
	private int searchId = 0;
	private String sincetime = "";
	private View footer;
	private LayoutInflater mInflater;
	private SharedPreferences mPreferences;
	private Activity context;

	private GenericTask myMessageTask;
	private Dialog loadingDialog;
	/**
	 * Set before each getMessages call and read in onPostExecute to choose between replacing and
	 * appending the adapter data.
	 */
	private boolean isRefresh = true;
	private ImageView ivNoDynamic;
	private View btnSysMessage;
	/**
	 * Preferences key whose boolean value controls the new-message badge on the list header.
	 */
	private final String sysMsgId = "56";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_message_new);
		mPreferences = WeibaoApplication.mCheckUpdatePref;
		context = this;
		mInflater = LayoutInflater.from(context);
		initViews();
		// The dialog covers the first load and is dismissed in the task listener.
		loadingDialog.show();
		isRefresh = true;
		getMessages(1, 0, "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initViews() {
		// The dialog and footer are created only when still null, so repeated calls reuse them.
		if (loadingDialog == null) {
			loadingDialog = Utility.createLoadingDialog(context, getString(R.string.loading));
		}
		if (footer == null) {
			footer = mInflater.inflate(R.layout.listview_footer_loading, null);
		}
		
		View btnSysMsg = mInflater.inflate(R.layout.sys_msg_header, null);
		final ImageView newmsg = (ImageView) btnSysMsg.findViewById(R.id.iv_msg_new);
		// A missing key reads as false, so the badge stays hidden.
		boolean isNew = mPreferences.getBoolean(sysMsgId, false);
		if (isNew) {
			newmsg.setVisibility(View.VISIBLE);
		}else {
			newmsg.setVisibility(View.INVISIBLE);
		}
		btnSysMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				// Clearing the stored flag before opening the system messages keeps the badge
				// hidden on later launches too.
				mPreferences.edit().putBoolean(sysMsgId, false).commit();
				newmsg.setVisibility(View.INVISIBLE);
				startActivity(new Intent(context,SystemMessageActivity.class));
			}
		});
		
		// This second entry to system messages is shown only when a refresh returns no messages.
		btnSysMessage = (View)findViewById(R.id.btn_sys_message);
		btnSysMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				startActivity(new Intent(context,SystemMessageActivity.class));
			}
		});

		View btnBack = findViewById(R.id.header_btn_frist);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.header_title)).setText("我的消息");

		listView = (PullToRefreshListView)findViewById(R.id.listview);
		adapter = new DynamicAdapter(context);

		// The header and footer are added before setAdapter.
		listView.addHeaderView(btnSysMsg);
		listView.addFooterView(footer);

		listView.setAdapter(adapter);

		// The list stays hidden until a refresh returns at least one message.
		listView.setVisibility(View.GONE);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshListView list) {
				isRefresh = true;
				getMessages(1, 0, "");
			}
		});

		// listview监听滑动停止事件
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 判断滚动到底部
					if (10 <= listView.getCount() && view.getLastVisiblePosition() == (view.getCount() -1)) {
						// With page 2 and totalPage 3, this requests page 3; at page 3 nothing is
						// requested.
						if (page < totalPage) { 
							isRefresh = false;
							getMessages(page+1, searchId, sincetime);
						}
					}
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		ivNoDynamic = (ImageView) findViewById(R.id.iv_guide);
	}

	private void getMessages(int page, int searchId, String sincetime) {
		// While a task is still running the call does nothing, so repeated scroll stops never
		// start parallel loads.
		if (myMessageTask == null || myMessageTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The footer spinner is only for load-more; refreshes show the pull header or the
			// dialog.
			if (!isRefresh) {
				footer.setVisibility(View.VISIBLE);
			}

			TaskParams params = new TaskParams();
			params.put("p", String.valueOf(page));//页码
			params.put("sid", String.valueOf(searchId));//搜索id
			params.put("st", sincetime);//时间戳
			myMessageTask = new MyNewMessageTask(context);
			myMessageTask.setListener(mMessageTaskListener);
			myMessageTask.execute(params);
		}
	}

	private TaskListener mMessageTaskListener = new TaskAdapter() {
		@SuppressWarnings("deprecation")
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) { 
					loadingDialog.dismiss(); 
				}
			} catch (Exception e) { }

			// The result is passed to the shared handler before the list-specific handling below.
			TaskResultHandler.handerMessage(context, result);
			listView.onRefreshComplete();

			// A failed refresh shows a toast; any other non-OK result skips the data update and
			// only hides the footer.
			if (isRefresh && result == TaskResult.FAILED) {
				showToastCenter("获取我的消息失败！");
			} else {
				if (result == TaskResult.OK) {
					MyNewMessageTask mt = (MyNewMessageTask) task;

					if (isRefresh) {
						adapter.refresh(mt.getDynamics());
						// An empty refresh shows the guide image and system-message button in
						// place of the list.
						if (mt.getDynamics() == null || mt.getDynamics().size() == 0 ) {
							//没有数据
							ivNoDynamic.setVisibility(View.VISIBLE); //显示没有数据的ImageView
							btnSysMessage.setVisibility(View.VISIBLE);//显示系统消息
							listView.setVisibility(View.GONE);
						}else {
							ivNoDynamic.setVisibility(View.GONE);    //显示有数据不显示ImageView
							btnSysMessage.setVisibility(View.GONE);  //隐藏系统消息
							listView.setVisibility(View.VISIBLE);
						}
					} else {
						adapter.add(mt.getDynamics());
					}

					// The cursor is overwritten only on success, so a failed load-more retries the
					// same page.
					page = mt.getPage();
					totalPage = mt.getTotalpage();
					searchId = mt.getSearchid();
					sincetime = mt.getSincetime();
				}
				footer.setVisibility(View.GONE);

				// With one page or none, the footer is removed; the count check avoids removing it
				// twice.
				if (totalPage <= 1 && listView.getFooterViewsCount() > 0) {
					listView.removeFooterView(footer);
				}
			}
		}

		@Override
		public String getName() {
			return "MyMessageTask";
		}
	};
}
