/*
 * Fetches a page of news and keeps the parsed list, the id bounds, the since time and the paging
 * values in fields for the caller. All four request values are read as strings from the first
 * TaskParams. The server message is stored before the result check. No connection gives
 * NETWORK_ERROR, and a false flag or any exception gives FAILED.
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

public class NewsTask extends GenericTask {
	private List<News> newss;
	/**
	 * maxId and sinceId come from the reply wrapper, not from the max_id and since_id request
	 * values.
	 */
	private int maxId;
	private int sinceId;
	private String sincetime;
	private String message;
	private Context mContext;
	/**
	 * The whole parsed wrapper is kept and exposed by getWapper alongside the copied-out fields.
	 */
	private NewsWapper wapper;
	private int page;
	private int totalPage;

	public NewsTask(Context cxt) {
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
			String maxidValues = params[0].getString("max_id");
			String sinceidValues = params[0].getString("since_id");
			String sincetimeValues = params[0].getString("st");
			String pageValues = params[0].getString("p");

			// The helper takes its arguments in the order max id, since id, page, since time,
			// which differs from the order the params are read.
			Message msg = helper.getNewsList(maxidValues, sinceidValues,pageValues, sincetimeValues);

			// Stored before the check, so the server's text is also available after FAILED.
			setMessage(msg.getMsg());
			// response result
			if (!msg.isResult()) {
				return TaskResult.FAILED;
			}

			// No null test on the wrapper; a null wrapper throws on the next line and ends as
			// FAILED.
			wapper = News.constructWapperNews(msg.getData());
			setNewss(wapper.getWeibaos());
			setMaxId(wapper.getMaxId());
			setSinceId(wapper.getSinceId());
			setSincetime(wapper.getSinceTime());
			setPage(wapper.getPage());
			setTotalPage(wapper.getTotalPage());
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

	public int getMaxId() {
		return maxId;
	}

	public void setMaxId(int maxId) {
		this.maxId = maxId;
	}

	public int getSinceId() {
		return sinceId;
	}

	public void setSinceId(int sinceId) {
		this.sinceId = sinceId;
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

	public NewsWapper getWapper() {
		return wapper;
	}

	public void setWapper(NewsWapper wapper) {
		this.wapper = wapper;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

}
