/*
 * Fetches one page of product feedback and keeps the list together with the paging values from the
 * reply. _doInBackground reads type, id, page and search params, sends them to the helper and
 * parses the reply into a wrapper. On success it copies the list and each paging field into the
 * fields that the getters expose. Unlike most tasks here, it does not check connectivity first.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.ProductFeedback;
import com.dravivex.mamaweibao.entity.ProductFeedbackWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;

import java.util.ArrayList;

public class FeedbackListTask extends GenericTask {
	private Context context;
	/**
	 * Stays null until a run succeeds, since the constructor does not set it.
	 */
	private ArrayList<ProductFeedback> feedbacks;
	private int page;
	private int searchid;
	private int totalpage;
	/**
	 * Time value taken from the reply's wrapper and passed on as is.
	 */
	private String sincetime;
	private String message;

	public FeedbackListTask(Context context) {
		this.context = context;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		HttpRequestHelper helper = HttpRequestHelper.getInstance(context);
		try {
			String type = params[0].getString("type");
			String id = params[0].getString("id");
			// The int params are turned into strings by "" + p, so p = 2 is sent as "2".
			int p = params[0].getInt("p");
			int sid = params[0].getInt("sid");
			String st = params[0].getString("st");

			// The helper takes id before type, the reverse of the order in which they are read
			// above.
			Message msg = helper.getProductFeedbackList(id, type, "" + p,
					"" + sid, st);
			// The reply's result flag is not checked; only a null wrapper from parsing counts as
			// FAILED.
			ProductFeedbackWapper wapper = ProductFeedback
					.constructWapper(msg.getData());
			if (wapper == null) {
				return TaskResult.FAILED;
			} else {
				setFeedbacks(wapper.getFeedbacks());
				setPage(wapper.getPage());
				setTotalpage(wapper.getTotalPage());
				setSearchid(wapper.getSearchId());
				setSincetime(wapper.getSinceTime());
			}
		} catch (Exception e) {
			// A missing param or a parse error lands here and returns FAILED, leaving earlier
			// field values as they were.
			e.printStackTrace();
			return TaskResult.FAILED;
		}

		return TaskResult.OK;
	}

	public ArrayList<ProductFeedback> getFeedbacks() {
		return feedbacks;
	}

	public void setFeedbacks(ArrayList<ProductFeedback> feedbacks) {
		this.feedbacks = feedbacks;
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

	public String getSincetime() {
		return sincetime;
	}

	public void setSincetime(String sincetime) {
		this.sincetime = sincetime;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
