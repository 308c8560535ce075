/*
 * Fetches one page of the user's collected articles from the server and keeps the parsed page for
 * the caller. _doInBackground checks connectivity, reads the paging values "p", "sid" and "st"
 * from the first TaskParams, and asks HttpRequestHelper for the list. On success it copies the
 * article list and paging state out of the ArticleWapper into fields. Callers read those fields
 * through the getters after a TaskResult.OK; after a rejected request getMessage holds the
 * server's text.
 */
package com.dravivex.mamaweibao.task;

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
 * 收藏文章List
 */
public class ArticleCollectionListTask extends GenericTask {

	private Context mContext;
	private List<Article> articles;
	private int page;
	private int searchid;
	private int totalpage;
	private String sincetime;
	
	private String message;


	public ArticleCollectionListTask(Context context) {
		mContext = context;
		// Starts as an empty list so getArticles returns no items, rather than null, before the
		// first successful run.
		articles = new ArrayList<Article>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		} else {
			HttpRequestHelper hrh = HttpRequestHelper.getInstance(mContext);
			// Any exception from reading params, sending the request or parsing the reply lands in
			// the catch below and yields FAILED.
			try {
				int p = params[0].getInt("p");
				int sid = params[0].getInt("sid");
				String st = params[0].getString("st");

				// The ints are sent as strings, so p=2 and sid=0 go out as "2" and "0"; st is
				// passed unchanged.
				Message msg = hrh.getCollectionArticleList(String.valueOf(p), String.valueOf(sid), st);
				
				if(msg.isResult()) {
					ArticleWapper articleWapper = Article.constructWapperArticle(msg.getData());
					// A null wrapper returns FAILED without setting message, so getMessage keeps
					// whatever it held before.
					if(articleWapper == null) {
						return TaskResult.FAILED;
					}
					setArticles(articleWapper.getArticles());
					setPage(articleWapper.getPage());
					setSearchid(articleWapper.getSearchId());
					setTotalpage(articleWapper.getTotalPage());
					setSincetime(articleWapper.getSinceTime());

				} else {
					// Only a request the server rejects records the server's message.
					setMessage(msg.getMsg());
					return TaskResult.FAILED;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return TaskResult.FAILED;
			}
		}
		return TaskResult.OK;
	}
	
	public List<Article> getArticles() {
		return articles;
	}
	
	public void setArticles(List<Article> articles) {
		this.articles = articles;
	}
	
	public int getPage() {
		return page;
	}
	
	public void setPage(int page) {
		this.page = page;
	}
	
	public int getSearchid() {
		return searchid;
	}
	
	public void setSearchid(int searchid) {
		this.searchid = searchid;
	}
	
	public int getTotalpage() {
		return totalpage;
	}
	
	public void setTotalpage(int totalpage) {
		this.totalpage = totalpage;
	}

	/**
	 * 
	 * @return the message returned
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * 
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public String getSincetime() {
		return sincetime;
	}

	public void setSincetime(String sincetime) {
		this.sincetime = sincetime;
	}

}
