/*
 * Runs a paged company keyword search for a single expo and shows the results in a list whose
 * items open a company's URL in the in-app browser. A search button starts a fresh search from
 * page 1, and scrolling to the bottom requests the next page. Every request goes through doSearch,
 * which starts a SearchCompanyTask only when none is running. mSearchListener then merges the
 * result into the adapter and stores the page, total page count, search id and since-time that
 * later page requests send back. The isRefresh flag is shared by both paths and decides whether
 * the loading dialog or the list footer is shown, and whether a failure replaces the list with the
 * error view.
 */
package com.dravivex.mamaweibao.expo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.task.SearchCompanyTask;
import com.dravivex.mamaweibao.ui.WeibaoWebBrowser;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;

public class SearchCompanyResultActivity extends BaseActivity implements View.OnClickListener {
	private boolean isRefresh = true;
	private LayoutInflater mInflater;
	private ImageView btnBack;
	private Button btnSearch;
	private EditText etSearchKey;
	private Context context;
	private Dialog loadingDialog;
	private SearchCompanyTask mSearchTask;
	private ListView listView;
	private View searchTipView;
	private TextView tvSearchResultCount;
	private int page = 1;
	private int sid = 0;
	private String searchKey;
	private String sincetime = "";
	private View mFooterView;
	private int totalPage = 0;
	private ExpoCompanyAdapter adapter;
	int expoId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);

		context = this;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The expo id defaults to 0 when the extra is absent and is sent as expo_id with every
		// request.
		this.expoId= getIntent().getIntExtra("expoid",0);
		initViews();
		initValues();
	}

	private void initViews() {
		btnBack = (ImageView) findViewById(R.id.header_btn_frist);
		btnBack.setVisibility(View.VISIBLE);
		btnSearch = (Button) findViewById(R.id.header_btn_second);
		etSearchKey = (EditText) findViewById(R.id.et_search_key);
		etSearchKey.setHint("搜索展商");
		// The footer starts hidden and is only attached to the list once a result reports more
		// than one page.
		if (mFooterView == null) {
			mFooterView = mInflater.inflate(R.layout.listview_footer_loading, null);
			mFooterView.setVisibility(View.GONE);
		}
		listView = (ListView) this.findViewById(R.id.lv_search_result);
		adapter = new ExpoCompanyAdapter(this.context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				Adapter adapter = parent.getAdapter();
				ExpoCompany company = (ExpoCompany) adapter.getItem(position);
				// A click on the attached footer yields a null item, because addFooterView(View)
				// registers the footer with null data, so it opens nothing.
				if (company == null)
					return;
				Intent intent = new Intent();
				intent.setClass(context, WeibaoWebBrowser.class);
				intent.setAction("ACTION.MMQ.BROWSER");
				intent.putExtra("entry", "expo");
				intent.setData(Uri.parse(company.getUrl()));
				startActivity(intent);
			}
		});
		this.tvSearchResultCount = (TextView) this.findViewById(R.id.tv_search_result_count);
		tvSearchResultCount.setVisibility(View.VISIBLE);
		// The count label is the same view as searchTipView; it stays hidden until the first page
		// of results arrives.
		searchTipView = tvSearchResultCount;
		searchTipView.setVisibility(View.GONE);
		findViewById(R.id.iv_delete_searchkey).setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
	}

	private void initValues() {
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Load the next page when scrolled to the bottom and auto-loading is enabled
					Context content = view.getContext();
					WeibaoApplication weibao = (WeibaoApplication) content.getApplicationContext();
					// getCount includes an attached footer, so the last visible position must
					// reach the footer or final row. Example: with 20 rows plus the footer, the
					// count is 21 and position 20 must be visible.
					if (view.getLastVisiblePosition() == view.getCount() - 1 && weibao.isAutoLoadMore()) {
						isRefresh = false;
						// Only pages up to totalPage are requested. Example: if totalPage is 3 and
						// page was 1, this sends page 2 with the stored sid and sincetime.
						page++;
						if (page <= totalPage) {
							doSearch(page, sid, searchKey, sincetime);
						}
					}
					break;
				default:
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_frist:
			this.finish();
			break;
		case R.id.header_btn_second:
			// A new search resets paging and the search id so the server starts a new result set.
			page = 1;
			sid = 0;
			String temp = etSearchKey.getText().toString();
			if (TextUtils.isEmpty(temp)) {
				showToastCenter("关键词为空");
				return;
			} else {
				searchKey = temp;
			}
			doSearch(page, sid, searchKey, "");
			// This is set after doSearch, so it controls how onPostExecute treats the result but
			// not whether this call shows the dialog or the footer.
			isRefresh = true;
			break;
		case R.id.iv_delete_searchkey:
			etSearchKey.setText("");
			break;
		}
	}

	private void doSearch(int page, int sid, String searchKey, String sincetime) {
		// While a task is running, the request is dropped with no retry.
		if ((mSearchTask == null || mSearchTask.getStatus() != AsyncTask.Status.RUNNING)) {
			if (loadingDialog == null)
				loadingDialog = Utility.createLoadingDialog(context, "搜索中...");
			// A fresh search blocks with the dialog, while a next-page load shows only the footer
			// spinner.
			if (isRefresh) {
				loadingDialog.show();
				mFooterView.setVisibility(View.GONE);
			} else
				mFooterView.setVisibility(View.VISIBLE);
			TaskParams params = new TaskParams();
			params.put("keyword", searchKey);
			params.put("p", page);
			params.put("sid", sid);
			params.put("category_id", 0);
			params.put("expo_id", expoId);
			params.put("st", sincetime);

			mSearchTask = new SearchCompanyTask(context);
			mSearchTask.setListener(mSearchListener);
			mSearchTask.execute(new TaskParams[] { params });
		}
	}

	private TaskListener mSearchListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The footer is hidden first and reshown below only when more than one page exists.
			mFooterView.setVisibility(View.GONE);
			try {
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
			} catch (Exception e) {
			}
			// Only a failed fresh search swaps in the error view; a failed page load falls through
			// to the generic result handler.
			if ((isRefresh) && (result == TaskResult.FAILED)) {
				setErrorView();
			} else {
				TaskResultHandler.handerMessage(context, result);
				if (TaskResult.OK == result) {
					SearchCompanyTask st = (SearchCompanyTask) task;
					ExpoCompanyWrapper wrapper = st.getWrapper();
					if (wrapper != null) {
						// page still holds the requested page here, so page 1 replaces the list
						// contents and later pages are appended.
						if (page == 1) {
							adapter.refresh(wrapper.getExpoCompanies());
							tvSearchResultCount.setText(wrapper.getTotalSize() + "条搜索结果");
							searchTipView.setVisibility(View.VISIBLE);
						} else {
							adapter.add(wrapper.getExpoCompanies());
						}
						// The server's page and totalPage replace the local values, so the next
						// scroll increment starts from what was actually returned.
						page = wrapper.getPage();
						totalPage = wrapper.getTotalPage();
						if (totalPage > 1) {
							// The footer count check keeps the footer from being added twice
							// across searches.
							if (listView.getFooterViewsCount() == 0)
								listView.addFooterView(mFooterView);
							mFooterView.setVisibility(View.VISIBLE);
						}
						// The search id and since-time are kept so that next-page requests
						// continue the same server-side search.
						sid = wrapper.getSearchId();
						sincetime = wrapper.getSinceTime();
					}
				}
			}
		}

		@Override
		public String getName() {
			return "searchTask";
		}
	};

	/**
	 * Each call installs a new reload listener, replacing the previous one on the same button.
	 */
	public void setErrorView() {
		final View showView = listView;
		final View errorView = findViewById(R.id.error_view);
		errorView.setVisibility(View.VISIBLE);
		showView.setVisibility(View.GONE);

		Button btn = (Button) findViewById(R.id.btn_reload);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.show();
				errorView.setVisibility(View.GONE);
				showView.setVisibility(View.VISIBLE);
				// Reload repeats the request with the current page, search id and key, but sends
				// an empty since-time like a fresh search.
				doSearch(page, sid, searchKey, "");
				isRefresh = true;
			}
		});
	}
}
