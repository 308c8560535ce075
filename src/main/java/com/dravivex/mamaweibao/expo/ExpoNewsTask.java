/*
 * Fetches the first page of expo news articles off the UI thread for ExpoNewsActivity. It returns
 * NETWORK_ERROR with no connection. Otherwise it reads artid, p and sid from the first TaskParams
 * and calls getExpoNews with an empty since-time. It returns FAILED when the server flag is false,
 * the parsed wrapper is null, or anything throws. On OK, the caller reads the parsed list through
 * getArticles.
 */
package com.dravivex.mamaweibao.expo;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.ArticleWapper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Description ：展会新闻数据请求异步任务
 */
public class ExpoNewsTask extends GenericTask {

    private Context mContext;
    private List<Article> articles;
    private String message;

    public ExpoNewsTask(Context context) {
        this.mContext = context;
        // Starts with an empty list, so getArticles is never null unless a parsed wrapper supplies
        // null.
        this.articles = new ArrayList<>();
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        if(!Connectivity.isConnected(mContext)) return TaskResult.NETWORK_ERROR;
        HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
        String sincetime = "";
        try {
            // Only params[0] is used. The page and search id are converted to strings for the
            // request.
            long artid = params[0].getLong("artid");
            int page = params[0].getInt("p");
            int searchid = params[0].getInt("sid");
            Message msg = helper.getExpoNews(artid, String.valueOf(page),
                    String.valueOf(searchid), sincetime);
            if (!msg.isResult()) return TaskResult.FAILED;
            ArticleWapper wapper = Article.constructWapperArticle(msg.getData());
            // The server message is stored before the null-wrapper check, so it is kept even when
            // parsing yields no wrapper.
            setMessage(msg.getMsg());
            if(wapper == null) return TaskResult.FAILED;
            setArticles(wapper.getArticles());
        } catch (Exception e) {
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
