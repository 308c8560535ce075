/*
 * Sends a like for an item given by type and id, and keeps the server's reply. The task returns
 * NETWORK_ERROR without a connection and FAILED only when an exception is thrown.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class LikeTask extends GenericTask {
	private Context mContext;
	private Message msg;

	public LikeTask(Context c) {
		mContext = c;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext))
			return TaskResult.NETWORK_ERROR;
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			String type = params[0].getString("type");
			String artid = params[0].getString("id");
			// OK is returned even if the reply's result flag is false, so the caller must check
			// getMsg to know whether the like was accepted.
			msg = helper.like(type, artid);
		} catch (Exception e) {
			// On an exception msg keeps its earlier value, which is null on a first run.
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public Message getMsg() {
		return msg;
	}

	public void setMsg(Message msg) {
		this.msg = msg;
	}
}
