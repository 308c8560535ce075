/*
 * Fetches one page of the user's message list but parses the reply as dynamics, keeping the list
 * and paging values in fields for the caller. The request uses the p, sid and st strings from the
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

public class MyNewMessageTask extends GenericTask {
	/**
	 * Empty until a parse succeeds, so callers never see null from getDynamics; each parse swaps
	 * in a new list.
	 */
	private List<Dynamic> dynamics;
	private Context context;
	private int page;
	private int searchid;
	private int totalpage;
	private String sincetime;
	private String message;
	public MyNewMessageTask(Context cxt) {
		this.context = cxt;
		dynamics = new ArrayList<Dynamic>();
	}


	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(context)) {
			return TaskResult.NETWORK_ERROR;
		}
		HttpRequestHelper helper = HttpRequestHelper.getInstance(context);
		try {
			// Shadowing locals: the request values are sent as strings, and the int fields are
			// later taken from the reply wrapper. An empty params array throws here and ends as
			// FAILED.
			String page = params[0].getString("p");
			String searchid = params[0].getString("sid");
			String sincetime = params[0].getString("st");
			Message msg = helper.getMyMessageList(page,searchid,sincetime);
			if (!msg.isResult())
				return TaskResult.FAILED;
			// The reply is parsed with Dynamic.constructWapper; a null wrapper keeps the old
			// fields but the task returns OK.
			MyDynamicWapper myDynamicWapper = Dynamic.constructWapper(msg.getData());
			if (myDynamicWapper != null) {
				setDynamics(myDynamicWapper.getDynamics());
				setPage(myDynamicWapper.getPage());
				setSearchid(myDynamicWapper.getSearchId());
				setTotalpage(myDynamicWapper.getTotalPage());
				setSincetime(myDynamicWapper.getSinceTime());
			}
			// Only set when the result flag was true, so a FAILED run keeps the earlier message.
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
