/*
 * Shows the exhibitors of one expo page by page, for a category passed in the intent, for a typed
 * keyword, or as the favourites list. onCreate reads the extras, applies day or night styling and
 * requests page 1. Reaching the end of the list asks for the next page, and the search button
 * restarts at page 1. Each response from ExpoCompanyTask replaces or extends the adapter's rows
 * and updates the paging cursor (page, sid, sincetime, totalPage) that the next request sends
 * back. At most one request runs at a time.
 */
package com.dravivex.mamaweibao.expo;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.ui.WeibaoWebBrowser;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;

public class ExpoCompanyActivity extends Activity implements View.OnClickListener{
    private LayoutInflater mInflater = null;
    private ExpoCompanyAdapter mAdapter = null;
    private ListView mListView = null;
    private View mFooterView = null;
    private View mErrorView = null;
    private Button btnSearch;
    private ExpoCompanyType expoCompanyType;
    private GenericTask mCompanyTask;
    private boolean isSearch = false;
    /**
     * page, sid and sincetime form the cursor sent with each request; after every response they
     * are overwritten with the server's values.
     */
    private int page = 1;
    private int sid = 0;
    private String sincetime = "";
    /**
     * Kept so that scroll-triggered pages stay inside the current search; an empty value means the
     * plain category or favourites listing.
     */
    private String keyword = "";
    private int totalPage;
    private int expoid;
    private int categoryId;
    private boolean isFav = false;
    private Dialog loadingDialog;
    private EditText etSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.expo_company);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        expoid = getIntent().getIntExtra("expoid", 0);
        expoCompanyType = (ExpoCompanyType) getIntent().getSerializableExtra("category");
        isFav = getIntent().getBooleanExtra("isFavExpoCompany", false);
        // Favourites mode has no category. Otherwise the "category" extra is required, and its id
        // must parse as an integer.
        categoryId = isFav ? 0 : Integer.valueOf(expoCompanyType.getId());
        // Must run before the styling below, which uses btnSearch and mListView assigned there.
        initViews();

        if (Preferences.isNightModel()) {
            findViewById(R.id.ll_expo_company_search_view).setBackgroundResource(R.drawable.title_bar_night);
            btnSearch.setBackgroundResource(R.drawable.selector_btn_ok_night);
            btnSearch.setTextColor(getResources().getColor(R.color.white));  
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
            findViewById(R.id.expo_company_layout).setBackgroundResource(R.drawable.night_bg);
            mListView.setDivider(getResources().getDrawable(R.drawable.divider_line_night));
            mListView.setSelector(getResources().getDrawable(R.color.selector_list_item_night));
        } else {
            findViewById(R.id.ll_expo_company_search_view).setBackgroundColor(getResources().getColor(R.color.search_bg));
            btnSearch.setBackgroundResource(R.drawable.selector_btn_more);
            btnSearch.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));  
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
            findViewById(R.id.expo_company_layout).setBackgroundResource(R.drawable.bg);
            mListView.setDivider(getResources().getDrawable(R.drawable.divider_line));
            mListView.setSelector(getResources().getDrawable(R.color.selector_list_item));
        }

        doRetrieveCompany(page, sid, sincetime, categoryId);
    }

    private void initViews() {
        findViewById(R.id.header_btn_frist).setVisibility(View.VISIBLE);
        findViewById(R.id.header_btn_frist).setOnClickListener(this);
        findViewById(R.id.header_btn_second).setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.header_title);
        if (isFav) {
            title.setText("展商收藏");
            findViewById(R.id.ll_expo_company_search_view).setVisibility(View.GONE);
        } else {
            title.setText(expoCompanyType.getName());
        }
        
        btnSearch = (Button) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);
        
        etSearch = (EditText) findViewById(R.id.et_search_key);
        etSearch.setHint("搜索公司名称或品牌");

        if (mFooterView == null) {
            mFooterView = mInflater.inflate(R.layout.listview_footer_loading, null);
            mFooterView.setVisibility(View.GONE);
        }
        
        if (loadingDialog == null) {
            loadingDialog = Utility.createLoadingDialog(this, "加载中...");
        }

        mListView = (ListView) findViewById(R.id.home_content_listview);
        // The footer is added before setAdapter, which older Android versions require. The
        // ListView then wraps mAdapter, so the footer counts as one extra row.
        mListView.addFooterView(mFooterView);
        mAdapter = new ExpoCompanyAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onItemClickListener);
        mListView.setOnScrollListener(onScrollListener);
        // Hidden until the first response arrives in onPostExecute.
        mListView.setVisibility(View.GONE);
    }
    
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses the ListView's own adapter rather than mAdapter because positions include the
            // footer; the wrapping adapter returns null for the footer row, and the null check
            // skips it.
            Adapter adapter = parent.getAdapter();
            ExpoCompany company = (ExpoCompany) adapter.getItem(position);
            if (company == null) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(ExpoCompanyActivity.this, WeibaoWebBrowser.class);
            intent.setAction("ACTION.MMQ.BROWSER");
            intent.putExtra("entry", "expo");
            // The company's url becomes the intent data for the in-app browser, tagged with entry
            // "expo".
            intent.setData(Uri.parse(company.getUrl()));
            startActivity(intent);
        }
    };
    
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            switch (scrollState) {
            // 滚动停止
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    WeibaoApplication weibao = (WeibaoApplication) getApplicationContext();
                    // Reaching the last row advances the page counter and requests the next page
                    // while pages remain and auto-load is enabled.
                    if (view.getLastVisiblePosition() == (view.getCount() - 1) && weibao.isAutoLoadMore()
                            && page < totalPage) {
                        page++;
                        // This overload shows no loading dialog, so the footer is the only sign of
                        // progress for later pages.
                        doRetrieveCompany(page, sid, sincetime, keyword, categoryId);
                    }

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

        }
    };

    /**
     * Shows the full-screen loading dialog for first loads and cleared searches; onPostExecute
     * dismisses it.
     */
    private void doRetrieveCompany(int page, int sid, String sincetime, int category) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        doRetrieveCompany(page, sid, sincetime, "", category);
    }
    
    private void doRetrieveCompany(int page, int sid, String sincetime, String keyword, int category) {
        // A new request starts only when no task is running; otherwise the call does nothing.
        if (mCompanyTask == null || mCompanyTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (page != 0) {
                mFooterView.setVisibility(View.VISIBLE);
            }
            TaskParams params = new TaskParams();
            params.put("p", page);
            params.put("sid", sid);
            params.put("st", sincetime);
            params.put("expo_id", expoid);
            params.put("category_id", category);
            // The keyword and favourites entries are sent only when they apply; the task checks
            // whether each key exists, not its value.
            if (!TextUtils.isEmpty(keyword)) {
                params.put("keyword", keyword);
            }
            if(isFav){
                params.put("isFavExpoCompany", true);
            }
            mCompanyTask = new ExpoCompanyTask(this);
            mCompanyTask.setListener(mCompanyTaskListener);
            mCompanyTask.execute(params);
        }
    }
    
    private TaskListener mCompanyTaskListener = new TaskAdapter() {

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The result code is not inspected; the listener reads whatever the task's fields
            // hold.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            ExpoCompanyTask ct = (ExpoCompanyTask) task;
            // Both branches behave the same. Page 1 (the first load or a new search) replaces the
            // list, and any later page appends to it.
            if (isSearch) {
                if (ExpoCompanyActivity.this.page == 1) {
                    mAdapter.refresh(ct.getExpoCompanies());
                } else {
                    mAdapter.add(ct.getExpoCompanies());
                }
            } else {
                if (ExpoCompanyActivity.this.page == 1) {
                    mAdapter.refresh(ct.getExpoCompanies());
                } else {
                    mAdapter.add(ct.getExpoCompanies());
                }
            }

            // The cursor comes from the response so the next request continues where the server
            // left off. The replace-or-append choice above used the requested page, before this
            // block overwrites it.
            sid = ct.getSearchid();
            page = ct.getPage();
            totalPage = ct.getTotalpage();
            sincetime = ct.getSincetime();

            mListView.setVisibility(View.VISIBLE);
            mFooterView.setVisibility(View.GONE);
            // With one page or none, the footer is removed from the list, and nothing in this
            // class adds it back afterwards.
            if (totalPage <= 1) {
                mListView.removeFooterView(mFooterView);
            }
        }

        @Override
        public String getName() {
            // Label reported to the task framework.
            return "ArticleTask";
        }

        @Override
        public void onPreExecute(GenericTask task) {
            super.onPreExecute(task);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search:
                // Each search restarts from page 1 with search id 0; the last sincetime is still
                // passed along.
                keyword = etSearch.getText().toString();
                page = 1;
                if (!TextUtils.isEmpty(keyword)) {
                    // A keyword search goes through the overload without the loading dialog.
                    // isSearch is set after the task starts, but onPostExecute runs later on the
                    // main thread and so sees the new value.
                    doRetrieveCompany(page, 0, sincetime, keyword, categoryId);
                    isSearch = true;
                } else {
                    // An empty box clears the search and reloads the category listing with the
                    // loading dialog.
                    keyword = "";
                    isSearch = false;
                    doRetrieveCompany(page, 0, sincetime, categoryId);
                }
                break;
            case R.id.header_btn_frist:
                // The left header button closes the screen.
                finish();
                break;
        }
    }
}
