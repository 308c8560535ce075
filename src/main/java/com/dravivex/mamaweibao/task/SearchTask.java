/*
 * Runs one search request in the background and keeps the parsed reply in fields for the caller to
 * read once the task reports OK. _doInBackground reads the first TaskParams and uses search_type
 * to pick the 微报 or the article search call of HttpRequestHelper. It then parses the reply's data
 * object into a NewsWapper or an ArticleWapper. The list and paging values are copied into fields
 * that the getters expose. These keep their initial empty list, 0 or "" values until a request
 * succeeds, and a run that fails before parsing leaves earlier values untouched.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.ArticleWapper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.mamaweibao.entity.NewsWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a keyword search. Params: "search_type" (103 微报, 100 articles), "keyword", "p",
 * "sid", "st". 103 fills getNews(), 100 getArticles(); both fill the paging fields of the reply's
 * page.
 */
public class SearchTask extends GenericTask {

    /**
     * Any search_type other than this value takes the article branch, both for the request and for
     * parsing.
     */
    public static final int TYPE_WEIBAO = 103;

    private final Context mContext;
    /**
     * Only the list that matches the search type is replaced on success; the other list keeps its
     * previous contents, which start out empty.
     */
    private List<Article> articles = new ArrayList<Article>();
    private List<News> news = new ArrayList<News>();
    private int page;
    private int totalpage;
    private int totalsize;
    private int searchid;
    private String sincetime = "";

    public SearchTask(Context context) {
        mContext = context;
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        // No request is made without a connection, and NETWORK_ERROR lets the caller tell this
        // case apart from a failed reply.
        if (!Connectivity.isConnected(mContext)) {
            return TaskResult.NETWORK_ERROR;
        }
        try {
            TaskParams p = params[0];
            int type = p.getInt("search_type");
            String keyword = p.getString("keyword");
            // Page and search id arrive as ints and are sent as strings, so p 2 becomes "2"; a
            // missing st is sent as an empty string.
            String pageValue = String.valueOf(p.getInt("p"));
            String sid = String.valueOf(p.getInt("sid"));
            String st = p.getString("st") != null ? p.getString("st") : "";

            HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
            Message msg = type == TYPE_WEIBAO ? helper.getSearchNews(keyword, pageValue, sid, st)
                    : helper.getSearchArticle(keyword, pageValue, sid, st);
            // A reply whose result flag is false, or that has no data object, ends as FAILED
            // before any field is changed.
            if (!msg.isResult()) {
                return TaskResult.FAILED;
            }
            JSONObject data = msg.getData();
            if (data == null) {
                return TaskResult.FAILED;
            }
            if (type == TYPE_WEIBAO) {
                NewsWapper wapper = News.constructWapperNews(data);
                news = wapper.getNewss();
                page = wapper.getPage();
                totalpage = wapper.getTotalPage();
                searchid = wapper.getSearchId();
                totalsize = wapper.getTotalCount();
                sincetime = wapper.getSinceTime();
            } else {
                ArticleWapper wapper = Article.constructWapperArticle(data);
                articles = wapper.getArticles();
                page = wapper.getPage();
                totalpage = wapper.getTotalPage();
                searchid = wapper.getSearchId();
                totalsize = wapper.getTotalSize();
                sincetime = wapper.getSinceTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public List<News> getNews() {
        return news;
    }

    public int getPage() {
        return page;
    }

    public int getTotalpage() {
        return totalpage;
    }

    public int getTotalsize() {
        return totalsize;
    }

    public int getSearchid() {
        return searchid;
    }

    public String getSincetime() {
        return sincetime;
    }
}
