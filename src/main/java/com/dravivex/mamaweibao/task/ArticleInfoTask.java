/*
 * Loads one article's details by id into an Article. _doInBackground needs a network connection
 * and reads "artid" as a long from the first TaskParams. A successful Message's data is turned
 * into the Article that getArticle returns after OK. A rejected request leaves the server's text
 * in getMessage and returns FAILED.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

/**
 * 文章详细
 */
public class ArticleInfoTask extends GenericTask {

	private Context mContext;
	private Article article;
	private String message;

	public ArticleInfoTask(Context context) {
		mContext = context;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)){
			return TaskResult.NETWORK_ERROR;
		} else {
			HttpRequestHelper hrh = HttpRequestHelper.getInstance(mContext);
			try {
				long artid = params[0].getLong("artid");
				Message msg = hrh.getArticle(artid);
				if(msg.isResult()) {
					// The Article is built inside the try, so an exception while parsing the data
					// returns FAILED and leaves article unchanged.
					article = new Article(msg.getData());
				} else {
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
	
	public Article getArticle() {
		return article;
	}
	
	public void setArticle(Article articles) {
		this.article = articles;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
}
