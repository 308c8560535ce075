/*
 * Fetches one page of the user's dynamics and keeps the parsed list and paging values in fields
 * that the caller reads after the task ends. The request takes the p, sid and st strings from the
 * first TaskParams. No connection gives NETWORK_ERROR, and a false result flag or any exception
 * gives FAILED.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Dynamic;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.MyDynamicWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

public class MyDynamicTask extends GenericTask {
	/**
	 * Starts as an empty list so getDynamics never returns null before a parse; each parse
	 * replaces the list rather than adding to it.
	 */
	private List<Dynamic> dynamics;
	private Context context;
	private int page;
	private int searchid;
	private int totalpage;
	private String sincetime;
	private String message;

	public MyDynamicTask(Context cxt) {
		context = cxt;
		dynamics = new ArrayList<Dynamic>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(context)) {
			return TaskResult.NETWORK_ERROR;
		}
		HttpRequestHelper helper = HttpRequestHelper.getInstance(context);
		try {
			// These locals shadow the int and String fields: the request values go to the server
			// as strings, while the fields are filled later from the response wrapper. An empty
			// params array throws here and ends as FAILED.
			String page = params[0].getString("p");
			String searchid = params[0].getString("sid");
			String sincetime = params[0].getString("st");
			Message msg = helper.getMyDynamicList(page, searchid, sincetime);
			if (!msg.isResult())
				return TaskResult.FAILED;
			MyDynamicWapper myDynamicWapper = Dynamic.constructWapper(msg.getData());
			// A null wrapper leaves the earlier list and paging values in place and the task still
			// returns OK.
			if (myDynamicWapper != null) {
				setDynamics(myDynamicWapper.getDynamics());
				setPage(myDynamicWapper.getPage());
				setSearchid(myDynamicWapper.getSearchId());
				setTotalpage(myDynamicWapper.getTotalPage());
				setSincetime(myDynamicWapper.getSinceTime());
			}
			// Stored only on the success path, so after FAILED the message keeps its previous
			// value.
			setMessage(msg.getMsg());
		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public List<Dynamic> getDynamics() {
		return dynamics;
	}

	public void setDynamics(List<Dynamic> dynamics) {
		this.dynamics = dynamics;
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
