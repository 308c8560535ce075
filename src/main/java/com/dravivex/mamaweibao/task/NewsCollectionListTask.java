/*
 * Fetches one page of collected news and keeps the parsed list and paging values in fields for the
 * caller. p and sid are read as ints and st as a string from the first TaskParams. The server
 * message is stored before the result check. No connection gives NETWORK_ERROR, and a false flag
 * or any exception gives FAILED.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.mamaweibao.entity.NewsWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

public class NewsCollectionListTask extends GenericTask {
	/**
	 * The null initializer is replaced by an empty list in the constructor, so getNewss is not
	 * null before a parse.
	 */
	private List<News> newss = null;
	private int page;
	private int totalPage;
	private int searchId;
	private String message;
	private Context mContext;
	private String sincetime;

	public NewsCollectionListTask(Context cxt) {
		mContext = cxt;
		newss = new ArrayList<News>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}

		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			int p = params[0].getInt("p");
			// Written straight from the request, so searchId holds the request value even when the
			// task then fails; a successful parse overwrites it with the reply's value.
			searchId = params[0].getInt("sid");
			String sincetimeValues = params[0].getString("st");

			// The int values are turned back into strings for the request, so a p of 2 is sent as
			// "2".
			Message msg = helper.getCollectionNewsList(String.valueOf(p),String.valueOf(searchId),sincetimeValues);

			// Set before the result check, so getMessage also carries the server's text after
			// FAILED.
			setMessage(msg.getMsg());

			// response result
			if (!msg.isResult()) {
				return TaskResult.FAILED;
			}
			// The wrapper is used without a null test; a null wrapper throws on the next line and
			// the catch returns FAILED.
			NewsWapper wapper = News.constructWapperCollectionNews(msg.getData());
			setNewss(wapper.getWeibaos());
			setTotalPage(wapper.getTotalPage());
			setPage(wapper.getPage());
			setSearchId(wapper.getSearchId());
			setSincetime(wapper.getSinceTime());

		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public List<News> getNewss() {
		return newss;
	}

	public void setNewss(List<News> weibaos) {
		this.newss = weibaos;
	}
	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getSearchId() {
		return searchId;
	}

	public void setSearchId(int searchId) {
		this.searchId = searchId;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public String getSincetime() {
		return sincetime;
	}

	public String getMessage() {
		return message;
	}

	public void setSincetime(String sincetime) {
		this.sincetime = sincetime;
	}

	public void setMessage(String message) {
		this.message = message;
	}


}
