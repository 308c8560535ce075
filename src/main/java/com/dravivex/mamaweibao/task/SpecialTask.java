/*
 * Loads one page of articles for an article group id in the background, with page, search id and
 * since time for paging. A null parsed wrapper is reported as FAILED, so after OK the article list
 * and paging fields come from this response. The server message is stored once the result is true,
 * even if parsing then yields nothing.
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

public class SpecialTask extends GenericTask {

	private int page;
	private int searchid;
	private int totalpage;
	private String sincetime;
	private String message;
	private ArticleWapper wapper;
	private Context mContext;
	private List<Article> articles;

	public SpecialTask(Context context) {
		mContext = context;
		// Starts empty so getArticles returns a list rather than null before the first load.
		articles = new ArrayList<Article>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {

		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}

		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);

		try {
			long artid=params[0].getLong("artid");
			int page=params[0].getInt("p");
			int searchid=params[0].getInt("sid");
			String sincetime=params[0].getString("st");
			// Page and search id are read as ints and turned back into strings for the request;
			// artid is read as a long.
			Message msg = helper.getGroupArticleList(artid, String.valueOf(page),String.valueOf(searchid),sincetime);
			if (!msg.isResult()) {
				return TaskResult.FAILED;
			}
			wapper = Article.constructWapperGroupArticle(msg.getData());
			// Set before the wrapper check, so a FAILED caused by a null wrapper still carries the
			// server's text.
			setMessage(msg.getMsg());
			if(wapper==null) {
				return TaskResult.FAILED;
			}
			// The paging setters run only after a non-null wrapper, so a failed run leaves the
			// previous page, search id, total pages and since time intact.
			setArticles(wapper.getArticles());
			setPage(wapper.getPage());
			setSearchid(wapper.getSearchId());
			setTotalpage(wapper.getTotalPage());
			setSincetime(wapper.getSinceTime());
		}
		catch (Exception e) {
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

	public ArticleWapper getWapper() {
		return wapper;
	}

	public void setWapper(ArticleWapper wapper) {
		this.wapper = wapper;
	}

	public int getPage() {
		return page;
	}

	public int getSearchid() {
		return searchid;
	}

	public int getTotalpage() {
		return totalpage;
	}

	public String getSincetime() {
		return sincetime;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setSearchid(int searchid) {
		this.searchid = searchid;
	}

	public void setTotalpage(int totalpage) {
		this.totalpage = totalpage;
	}

	public void setSincetime(String sincetime) {
		this.sincetime = sincetime;
	}
}
