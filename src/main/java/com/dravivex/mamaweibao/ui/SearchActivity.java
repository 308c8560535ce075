/*
 * Shows hot search keywords for two tabs and starts a search with the typed keyword. The default
 * tab uses searchType 103 and keyword type "2"; the article tab uses searchType 100 and type "3".
 * Each tab's keywords are fetched through SearchKeywordTask while its cached list is empty, then
 * redrawn from that list on later tab switches. The search button passes the keyword and the
 * current searchType to SearchResultActivity and closes this screen.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.adapter.SearchKeywordAdapter;
import com.dravivex.mamaweibao.entity.SearchKeyword;
import com.dravivex.mamaweibao.task.SearchKeywordTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private GridView gvHotKey;
    private Button btnSearch;
    private ImageView btnBack;
    private ImageView btnDeleteSearchKey;
    private EditText etSearchKey;
    private RadioButton btnSearchTypeArticle;
    private RadioButton btnSearchTypeWeibao;
    private Dialog dialog;
    private Context context;
    private SearchKeywordTask mSearchKeywordTask;
    private SearchKeywordAdapter adapter;
    /**
     * Per-tab caches filled by the task listener. An empty list means "not fetched yet", so the
     * tab is fetched again on its next selection.
     */
    List<SearchKeyword> articleSearchKeys;
    List<SearchKeyword> weibaoSearchKeys;
    /**
     * Either 103 (keyword type "2") or 100 (keyword type "3"). It decides which tab's results are
     * drawn and is passed on to the result screen.
     */
    private int searchType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        context = this;
        articleSearchKeys = new ArrayList<SearchKeyword>();
        weibaoSearchKeys = new ArrayList<SearchKeyword>();
        // Starts on the weibao tab, matching the first fetch of type "2" below.
        searchType = 103;
        findViews();
        getSearchKeys("2"); // 先获取微宝的关键字
    }

    private void findViews() {
        gvHotKey = (GridView) findViewById(R.id.gv_hot_keys);
        adapter = new SearchKeywordAdapter(this);
        gvHotKey.setAdapter(adapter);
        btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnSearch = (Button) findViewById(R.id.header_btn_second);
        btnSearchTypeArticle = (RadioButton) findViewById(R.id.rb_article);
        btnSearchTypeWeibao = (RadioButton) findViewById(R.id.rb_weibao);
        btnDeleteSearchKey = (ImageView) findViewById(R.id.iv_delete_searchkey);
        RadioGroup rgSearch = (RadioGroup) findViewById(R.id.rg_search);
        // Tab switch: both labels are first reset to black, then the checked one turns white.
        // searchType is updated before any fetch, so the listener's shownType check sees the new
        // tab.
        rgSearch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                btnSearchTypeArticle.setTextColor(getResources().getColor(
                        R.color.black));
                btnSearchTypeWeibao.setTextColor(getResources().getColor(
                        R.color.black));
                if (checkedId == R.id.rb_article) {
                    btnSearchTypeArticle.setTextColor(getResources().getColor(
                            R.color.white));
                    // 切换到文章搜索
                    searchType = 100;
                    // The first selection of the article tab fetches type "3"; later selections
                    // reuse the cached list without a network call.
                    if (articleSearchKeys.size() == 0) {
                        getSearchKeys("3");
                    } else {
                        adapter.refresh(articleSearchKeys, searchType);
                    }
                } else if (checkedId == R.id.rb_weibao) {
                    btnSearchTypeWeibao.setTextColor(getResources().getColor(
                            R.color.white));
                    searchType = 103;
                    if (weibaoSearchKeys.size() == 0) {
                        getSearchKeys("2");
                    } else {
                        adapter.refresh(weibaoSearchKeys, searchType);
                    }
                }
            }
        });
        etSearchKey = (EditText) findViewById(R.id.et_search_key);
        btnBack.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnDeleteSearchKey.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_frist:
                finish();
                break;
            case R.id.header_btn_second:
                // 搜索
                String searchKey = etSearchKey.getText().toString();
                // An empty field only shows a toast; otherwise the keyword and the current
                // searchType go to the result screen.
                if (!TextUtils.isEmpty(searchKey)) {
                    Intent intent = new Intent(this, SearchResultActivity.class);
                    intent.putExtra("search_keyword", etSearchKey.getText()
                            .toString());
                    intent.putExtra("search_type", searchType);
                    startActivity(intent);
                    // The search screen is finished, so going back from the results skips it.
                    finish();
                } else {
                    showToastCenter("关键词为空");
                }
                break;
            case R.id.iv_delete_searchkey:
                etSearchKey.setText("");
                break;
        }
    }

    // type = 2 微宝,3 =文章
    private void getSearchKeys(String type) {
        // A fetch still running is cancelled so the newly requested tab's keywords load.
        if (mSearchKeywordTask != null
                && mSearchKeywordTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSearchKeywordTask.cancel(true);
        }
        // A new task is always created, because an AsyncTask instance cannot be executed twice.
        TaskParams params = new TaskParams();
        params.put("type", type);
        mSearchKeywordTask = new SearchKeywordTask(context);
        mSearchKeywordTask.setListener(mSearchKeywordListener);
        mSearchKeywordTask.execute(params);
    }

    private TaskListener mSearchKeywordListener = new TaskAdapter() {
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            SearchKeywordTask skt = (SearchKeywordTask) task;
            if (result == TaskResult.OK) {
                // Results are cached by the type the task reports, not by the tab shown, so a late
                // result still fills the right list.
                if (skt.getCurrentType().equals("3")) {// 文章
                    articleSearchKeys.addAll(skt.getKeywords());
                } else if (skt.getCurrentType().equals("2")) {
                    weibaoSearchKeys.addAll(skt.getKeywords());
                }
                // Displays the fetched keywords only when they belong to the tab shown now.
                String shownType = searchType == 100 ? "3" : "2";
                // For example, if the user moved to the article tab (100, shownType "3") before a
                // type "2" fetch finished, that result is cached but not drawn.
                if (shownType.equals(skt.getCurrentType())) {
                    adapter.refresh(skt.getKeywords(), searchType);
                }
            }
        }

        // Constant label returned to the task framework through getName.
        @Override
        public String getName() {
            return "searchKeywordTask";
        }
    };
}
