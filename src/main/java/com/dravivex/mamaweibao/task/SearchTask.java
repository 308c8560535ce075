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
 * One page of a keyword search. Params: "search_type" (103 微报, 100 articles, 101 authors,
 * 102 interests), "keyword", "p", "sid", "st". 103 fills getNews(), 100 and 102 fill
 * getArticles(); every type fills the paging fields read from the reply.
 */
public class SearchTask extends GenericTask {

    public static final int TYPE_ARTICLE = 100;
    public static final int TYPE_AUTHOR = 101;
    public static final int TYPE_INTEREST = 102;
    public static final int TYPE_WEIBAO = 103;

    private final Context mContext;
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
        if (!Connectivity.isConnected(mContext)) {
            return TaskResult.NETWORK_ERROR;
        }
        try {
            TaskParams p = params[0];
            int type = p.getInt("search_type");
            String keyword = p.getString("keyword");
            String pageValue = String.valueOf(p.getInt("p"));
            String sid = String.valueOf(p.getInt("sid"));
            String st = p.has("st") && p.getString("st") != null ? p.getString("st") : "";

            HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
            Message msg;
            switch (type) {
                case TYPE_WEIBAO:
                    msg = helper.getSearchNews(keyword, pageValue, sid, st);
                    break;
                case TYPE_AUTHOR:
                    msg = helper.getSearchAuthor(keyword, pageValue, sid, st);
                    break;
                case TYPE_INTEREST:
                    msg = helper.getSearchInterest(keyword, pageValue, sid, st);
                    break;
                default:
                    msg = helper.getSearchArticle(keyword, pageValue, sid, st);
                    break;
            }
            if (!msg.isResult()) {
                return TaskResult.FAILED;
            }
            JSONObject data = msg.getData();
            if (data == null) {
                return TaskResult.FAILED;
            }
            page = data.optInt("p", data.optInt("page"));
            totalpage = data.optInt("totalpage");
            searchid = data.optInt("searchid");
            totalsize = data.optInt("totalcount");
            sincetime = data.isNull("sincetime") ? "" : data.optString("sincetime");

            if (type == TYPE_WEIBAO) {
                NewsWapper wapper = News.constructWapperNews(data);
                news = wapper.getNewss();
            } else if (type == TYPE_ARTICLE || type == TYPE_INTEREST) {
                ArticleWapper wapper = Article.constructWapperArticle(data);
                if (wapper == null) {
                    return TaskResult.FAILED;
                }
                articles = wapper.getArticles();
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
