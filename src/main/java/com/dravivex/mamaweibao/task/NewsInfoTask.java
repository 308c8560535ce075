/*
 * Loads one news item by the int newsid parameter and builds a News from the reply data for
 * getNews. A false result flag stores the server's message and returns FAILED, and any exception,
 * including a constructor failure, also gives FAILED.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class NewsInfoTask extends GenericTask {
	private News news;
	private Context mContext;
	/**
	 * Set only when the server reports failure; after OK it keeps whatever value it had before.
	 */
	private String message;

	public NewsInfoTask(Context c) {
		mContext = c;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}

		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			int newsId = params[0].getInt("newsid");
			Message msg = helper.getNews(newsId);
			if (!msg.isResult()) {
				setMessage(msg.getMsg());
				return TaskResult.FAILED;
			}
			news = new News(msg.getData());
			
		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public News getNews() {
		return news;
	}

	public void setNews(News news) {
		this.news = news;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
