/*
 * Fetches one page of articles, either of one kind or of a single author, and keeps the parsed
 * page for the caller. _doInBackground chooses the HttpRequestHelper list call from the "autid"
 * and "type" parameters. It then copies the list and paging state out of the ArticleWapper into
 * fields that the getters expose, and keeps the wrapper itself for getWapper. After a rejected
 * request getMessage holds the server's text.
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
 * 文章List
 */
public class ArticleTask extends GenericTask {

	/**
	 * Values of the "type" parameter that select which server list is fetched; any other value
	 * falls back to the general article list.
	 */
	public static final int TYPE_NEWS_ARTICLE = 10;
	public static final int TYPE_TALK_ARTICLE = 20;
	public static final int TYPE_SUBJECT_ARTICLE = 30;
	public static final int TYPE_VIDEO_ARTICLE = 13;
	private Context mContext;
	private List<Article> articles;
	private int page;
	private int searchid;
	private int totalpage;
	private String message;
	private String sincetime;
	
	private ArticleWapper wapper;


	public ArticleTask(Context context) {
		mContext = context;
		// Starts empty so getArticles never returns null before the first successful run.
		articles = new ArrayList<Article>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		} else {
			HttpRequestHelper hrh = HttpRequestHelper.getInstance(mContext);
			try {
				// AuthorActivity passes "autid" (and no "type") for the author's own articles.
				int type = params[0].has("autid") ? 0 : params[0].getInt("type");
				// Paging values are read as ints and sent as strings, so p=3 goes out as "3".
				int p = params[0].getInt("p");
				int sid = params[0].getInt("sid");
				String st = params[0].getString("st");
				Message msg;
				// The author branch comes before every type check; for example autid=5 with
				// type=20 still fetches author 5's list.
				if(params[0].has("autid")) {
					msg = hrh.getAuthorArticleList(params[0].getInt("autid"), String.valueOf(p), String.valueOf(sid), st);
				} else if(type == TYPE_NEWS_ARTICLE) {
					msg = hrh.getArticleList(String.valueOf(p), String.valueOf(sid), st);
				} else if(type == TYPE_TALK_ARTICLE) {
					msg = hrh.getTalkArticleList(String.valueOf(p), String.valueOf(sid), st);
				} else if(type == TYPE_SUBJECT_ARTICLE) {
					msg = hrh.getSubjectList(String.valueOf(p), String.valueOf(sid), st);
				} else if(type == TYPE_VIDEO_ARTICLE) {
					msg = hrh.getVideoArticleList(String.valueOf(p), String.valueOf(sid), st);
				}
				else {
					// Unknown types, such as 0 or 99, get the same list as TYPE_NEWS_ARTICLE.
					msg = hrh.getArticleList(String.valueOf(p), String.valueOf(sid), st);
				}
				
				if(msg.isResult()) {
					// wapper is assigned before the null check, so after a null parse getWapper
					// returns null while the list and paging fields keep their earlier values.
					wapper = Article.constructWapperArticle(msg.getData());
					if(wapper == null) {
						return TaskResult.FAILED;
					}
					setArticles(wapper.getArticles());
					setPage(wapper.getPage());
					setSearchid(wapper.getSearchId());
					setTotalpage(wapper.getTotalPage());
					setSincetime(wapper.getSinceTime());

				} else {
					// message is set only when the server reports failure, not when parsing fails.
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

	public ArticleWapper getWapper() {
		return wapper;
	}

	public void setWapper(ArticleWapper wapper) {
		this.wapper = wapper;
	}

}
