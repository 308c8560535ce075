/*
 * Fetches one page of the user's messages of a given type and keeps the parsed list and paging
 * values in fields for the caller. The first TaskParams supplies type, p, sid and st as strings,
 * passed to the helper in the order page, sid, type, st. No connection gives NETWORK_ERROR, and a
 * false result flag or any exception gives FAILED.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.MyMessage;
import com.dravivex.mamaweibao.entity.MyMessageWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

public class MyMessageTask extends GenericTask {
	/**
	 * Begins as an empty list so getMessages is not null before the first parse; a parse replaces
	 * it whole.
	 */
	private List<MyMessage> messages;
	private Context mContext;
	private int page;
	private int searchid;
	private int totalpage;
	private String sincetime;
	private String message;

	public MyMessageTask(Context cxt) {
		mContext = cxt;
		messages = new ArrayList<MyMessage>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			
			// The locals shadow the fields; the fields are set from the response, not from these
			// request values. An empty params array throws and ends as FAILED.
			String type = params[0].getString("type");
			String page = params[0].getString("p");
			String searchid = params[0].getString("sid");
			String sincetime = params[0].getString("st");
			Message msg = helper.getMyMessage(page,searchid,type,sincetime);
			if (!msg.isResult())
				return TaskResult.FAILED;
			// Parsed with constructWapperComment; if it returns null, the previous list and paging
			// values stay and the task still returns OK.
			MyMessageWapper myMessageWapper = MyMessage.constructWapperComment(msg.getData());
			if (myMessageWapper != null) {
				setMessages(myMessageWapper.getMessages());
				setPage(myMessageWapper.getPage());
				setSearchid(myMessageWapper.getSearchId());
				setTotalpage(myMessageWapper.getTotalPage());
				setSincetime(myMessageWapper.getSinceTime());
			}
			// Reached only when the result flag is true, so a FAILED run leaves the message from
			// an earlier run.
			setMessage(msg.getMsg());
		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public List<MyMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<MyMessage> messages) {
		this.messages = messages;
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
