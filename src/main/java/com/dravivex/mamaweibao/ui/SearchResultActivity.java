/*
 * Runs a keyword search for articles (type 100) or news (type 103) and shows the results in a
 * paged list. onCreate reads the type and keyword and starts the first search. doSearch starts a
 * SearchTask only when none is running, and mSearchListener handles the result. On success the
 * listener copies the paging state (page, totalPage, sid, sincetime) from the task, then either
 * rebuilds the list or appends to it, depending on the shared isRefresh flag. Scrolling to the
 * last row requests the next page, and tapping a row marks an article read or opens a news item.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.dravivex.mamaweibao.adapter.ArticleAdapter;
import com.dravivex.mamaweibao.adapter.NewsAdapter;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.db.Weibao;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.Author;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.mamaweibao.task.SearchTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResultActivity extends BaseActivity implements OnClickListener {
    /**
     * Set to this activity in onCreate; the listeners use it to start activities and reach the
     * content resolver.
     */
    private Context context;
    private ListView listView;
    private ImageView btnBack;
    private Button btnSearch;
    private EditText etSearchKey;
    private TextView tvSearchResultCount;
    private Dialog loadingDialog;
    private ArticleAdapter mArticleAdapter;
    /**
     * Mirrors the news adapter's rows so the click listener can pass the tapped News object; it is
     * replaced on a refresh and extended on load-more.
     */
    private ArrayList<News> newsList;
    private LayoutInflater mInflater;
    private int searchType; // 搜索类型，是新闻还是文章
    private String searchKey; // 搜索关键字
    /**
     * A new search or reload sets this true and the scroll listener sets it false; onPostExecute
     * reads it to choose between replacing and appending rows, and between the error view and a
     * toast on failure.
     */
    private boolean isRefresh = true; // 标记下拉刷新操作还是下拉加载操作
    private int page = 1; // 下拉刷新是重新加载的page，下拉加载时是+1后的page
    /**
     * sid and sincetime come from the last successful task and go out with later page requests;
     * the search button resets sid to 0 and sends an empty sincetime.
     */
    private int sid = 0; // 搜索id
    private String sincetime = ""; // 搜索起始时间
    /**
     * Stays 0 until the first successful result, so the scroll listener requests no further page
     * before then.
     */
    private int totalPage = 0; // 总page
    private NewsAdapter mNewsAdapter;
    private View mFooterView;

    private OnItemClickListener newsOnItemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The loading footer is also a list row, so a tap on it must not open a news page.
            if (view == mFooterView) {
                return;
            }
            Intent intent = new Intent(context, NewsActivity.class);
            // position includes header rows, so subtracting getHeaderViewsCount gives the newsList
            // index; with one header, position 3 maps to index 2.
            intent.putExtra("intoPosition", position - listView.getHeaderViewsCount());
            intent.putExtra("news", (Serializable) newsList.get(position - listView.getHeaderViewsCount()));
            context.startActivity(intent);
        }
    };
    private OnItemClickListener authorOnItemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            Author author = (Author) adapter.getItem(position);
            if (author == null) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(context, AuthorActivity.class);
            intent.putExtra("author", author);
            startActivityForResult(intent, 301);
        }
    };
    private OnItemClickListener articleOnItemClickListener = new OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            // Once a footer is added, the list wraps the adapter, and the footer row's item is
            // null; the check below ignores such taps.
            Article article = (Article) adapter.getItem(position);
            if (article == null) {
                return;
            }
            // 标记为已读
            // 如果不在已读table中于此集合中，则添加，反之，不动剧本，继续查看。
            ContentValues values = new ContentValues();
            // The article id is stored as a string key; isExists is checked first so each article
            // is inserted at most once.
            values.put("_id", "" + article.getArticleId());
            values.put("isread", 1);
            if (!isExists(article.getArticleId())) {
                context.getContentResolver().insert(Weibao.Markread.CONTENT_URI, values);
            }
            // 刷新文章列表
            mArticleAdapter.refresh();
            // 跳转文章页阅读
            Intent intent = new Intent();
            // The article URL is built from its id and passed as intent data, together with a
            // custom action and the Article itself.
            String url = HttpRequestHelper.getInstance(context).buildArticleUrl(article.getArticleId());
            intent.setClass(context, ArticleActivity.class);
            intent.setAction("ACTION.MMQ.BROWSER");

            intent.setData(Uri.parse(url));
            intent.putExtra("article", article);
            context.startActivity(intent);
        }
    };
    private SearchTask mSearchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result);
        context = this;
        // Defaults to 0 when the extra is missing; only 100 and 103 get an adapter in initValues.
        searchType = getIntent().getIntExtra("search_type", 0);
        searchKey = getIntent().getStringExtra("search_keyword");
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initViews();
        // The first search uses page 1, sid 0 and an empty sincetime; isRefresh starts true, so
        // the loading dialog shows and the results fill the list.
        doSearch(page, sid, searchKey, "");
    }

    private void initViews() {
        btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnSearch = (Button) findViewById(R.id.header_btn_second);
        etSearchKey = (EditText) findViewById(R.id.et_search_key);
        etSearchKey.setText(searchKey);
        // Places the cursor after the keyword.
        etSearchKey.setSelection(searchKey.length());
        // Inflated once and hidden until a load-more request; it is added to the list before any
        // adapter is set.
        if (mFooterView == null) {
            mFooterView = mInflater.inflate(R.layout.listview_footer_loading, null);
            mFooterView.setVisibility(View.GONE);
        }
        listView = (ListView) findViewById(R.id.lv_search_result);
        listView.addFooterView(mFooterView);
        tvSearchResultCount = (TextView) findViewById(R.id.tv_search_result_count);
        findViewById(R.id.iv_delete_searchkey).setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSearch.setOnClickListener(this);

    }

    /**
     * Runs on each successful refresh rather than at creation: it installs the scroll listener and
     * creates a new adapter for the type, so a new search drops the earlier rows.
     */
    private void initValues(int searchType) {
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // 滚动状态改变时调用
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // 空闲状态
                        Context context = view.getContext();
                        WeibaoApplication weibao = (WeibaoApplication) context.getApplicationContext();

                        // The last visible position equals count - 1 when the final row, the
                        // footer included, is on screen; auto-loading also depends on a setting
                        // held by the application object.
                        if (view.getLastVisiblePosition() == (view.getCount() - 1) && weibao.isAutoLoadMore()) {// 定位到最后一行

                            isRefresh = false;
                            // The next page is requested as page + 1, and page itself changes only
                            // when a successful result sets it from the task's own page, which
                            // keeps paging in line with the server.
                           if (page < totalPage) {
                                // For example, with page 2 and totalPage 5 this requests page 3;
                                // at page 5 nothing is requested.
                                doSearch(page + 1, sid, searchKey, sincetime);
                            }

                        }
                        break;
                }
            }

            // 滚动时一直调用
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        switch (searchType) {
            case 100:
                mArticleAdapter = new ArticleAdapter(context);
                listView.setAdapter(mArticleAdapter);
                listView.setOnItemClickListener(articleOnItemClickListener);
                break;
            case 103:
                mNewsAdapter = new NewsAdapter(context);
                listView.setAdapter(mNewsAdapter);
                listView.setOnItemClickListener(newsOnItemClickListener);
                break;
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_frist:
                finish();
                break;
            case R.id.header_btn_second:
                // Taps are ignored while a search is still running.
                if (mSearchTask != null && mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                    break;
                }
                page = 1;
                sid = 0;
                String temp = etSearchKey.getText().toString();
                if (TextUtils.isEmpty(temp)) {
                    showToastCenter("搜索词为空");
                } else {
                    // Only a non-empty keyword replaces the current one and starts a fresh search.
                    searchKey = temp;
                    isRefresh = true;
                    doSearch(page, sid, searchKey, "");
                }
                break;
            case R.id.iv_delete_searchkey:
                etSearchKey.setText("");
                break;
        }
    }

    // 搜索
    private void doSearch(int page, int sid, String searchKey, String sincetime) {
        // Only one task runs at a time; a call made while one is running does nothing.
        if (mSearchTask == null || mSearchTask.getStatus() != AsyncTask.Status.RUNNING) {

            // The dialog is created on first use and reused for later searches.
            if (loadingDialog == null) {
                loadingDialog = Utility.createLoadingDialog(context, "搜索中...");

            }
            // A refresh shows the blocking dialog, while a load-more shows only the footer
            // spinner.
            if (isRefresh) {
                loadingDialog.show();
                mFooterView.setVisibility(View.GONE);
            } else {
                mFooterView.setVisibility(View.VISIBLE);
            }
            TaskParams params = new TaskParams();
            // Parameter keys read by the task: search_type, keyword, p for page, sid and st for
            // sincetime.
            params.put("search_type", searchType);
            params.put("keyword", searchKey);
            params.put("p", page);
            params.put("sid", sid);
            params.put("st", sincetime);
            // A new task is created for each search, because an AsyncTask can be executed only
            // once.
            mSearchTask = new SearchTask(context);
            mSearchTask.setListener(mSearchListener);
            mSearchTask.execute(params);
        }
    }

    private TaskListener mSearchListener = new TaskAdapter() {

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // Runs for every result, so the footer and dialog are hidden whether the search
            // succeeded or not; any exception from dismiss is ignored.
            mFooterView.setVisibility(View.GONE);
            try {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
            }
            // 如果重新搜索后，第一次搜索出现异常，则显示错误view，如果第一次搜索未出现异常，则吐丝
            // 翻页时出现异常，则显示吐丝
            if (isRefresh && result == TaskResult.FAILED) {
                setErrorView();
            } else {
                // A failed page load and every non-failure result go to the shared handler, which
                // reports them to the user.
                TaskResultHandler.handerMessage(context, result);
                if (TaskResult.OK == result) {
                    SearchTask searchTask = (SearchTask) task;
                    // The paging state is taken from the finished task, so the next load-more
                    // continues from the page the server returned.
                    page = searchTask.getPage();
                    totalPage = searchTask.getTotalpage();
                    sid = searchTask.getSearchid();
                    sincetime = searchTask.getSincetime();

                    switch (searchType) {
                        case 100:
                            if (isRefresh) {
                                initValues(searchType);
                                mArticleAdapter.refresh(searchTask.getArticles());
                                tvSearchResultCount.setText(searchTask.getTotalsize() + "条搜索结果");
                            } else {
                                mArticleAdapter.add(searchTask.getArticles());
                            }
                            break;
                        case 103:
                            if (isRefresh) {
                                // newsList is kept in step with the adapter so that click
                                // positions resolve to the right item.
                                if (newsList == null) {
                                    newsList = new ArrayList<News>();
                                    newsList.addAll(searchTask.getNews());
                                } else {
                                    newsList.clear();
                                    newsList.addAll(searchTask.getNews());
                                }
                                initValues(searchType);
                                mNewsAdapter.refresh(searchTask.getNews());
                                tvSearchResultCount.setText(searchTask.getTotalsize() + "条搜索结果");
                            } else {
                                newsList.addAll(searchTask.getNews());
                                mNewsAdapter.addNews(searchTask.getNews());
                            }
                            break;
                    }
                    // With one page or fewer there is nothing more to load, so the footer row is
                    // taken off the list.
                    if (totalPage <= 1) {
                        // 总page只有一个时，移除底部view
                        if (listView.getFooterViewsCount() >= 1) {
                            listView.removeFooterView(mFooterView);
                        }
                    }
                }
            }

        }

        @Override
        public String getName() {

            // Name by which the task is identified.
            return "searchTask";
        }
    };

    /**
     * Swaps the list for the error panel; its reload button restores the list and repeats the
     * search for the current page and sid with an empty sincetime.
     */
    public void setErrorView() {
        final View showView = listView;
        final View errorView = findViewById(R.id.error_view);
        errorView.setVisibility(View.VISIBLE);
        showView.setVisibility(View.GONE);
        Button btn = (Button) findViewById(R.id.btn_reload);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadingDialog.show();
                errorView.setVisibility(View.GONE);
                showView.setVisibility(View.VISIBLE);
                doSearch(page, sid, searchKey, "");
                isRefresh = true;
            }
        });
    }

    /**
     * 判断此文章是否在已读table中
     */
    protected boolean isExists(long article_id) {
        // The selection is built from the numeric id; any matching row in the read table counts as
        // read.
        String selection = "_id = " + article_id;
        Cursor cursor = getContentResolver().query(Weibao.Markread.CONTENT_ID_URI, null, selection,
                null, null);
        try {
            if (cursor.getCount() == 0) {
                return false;
            } else {
                return true;
            }
        } finally {
            // The finally block closes the cursor on both return paths.
            cursor.close();
        }
    }

}
