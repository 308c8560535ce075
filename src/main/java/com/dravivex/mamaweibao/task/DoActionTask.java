/*
 * Sends a delete or reply request for a URL given in the task params and keeps the server's reply.
 * _doInBackground checks connectivity first, then picks the helper call by the "action_type"
 * value, which for a reply includes the "content" param. It stores the reply and the action type
 * so the caller can read both after the task ends.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class DoActionTask extends GenericTask {

	private Context context;
	private Message message;
	private String actionType;
	public DoActionTask(Context context) {
		this.context = context;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {

		// With no connection no params are read and message and actionType keep their earlier
		// values.
		if (!Connectivity.isConnected(context))
			return TaskResult.NETWORK_ERROR;

		HttpRequestHelper helper = HttpRequestHelper.getInstance(context);

		try {
			String url = params[0].getString("url");
			String action_type = params[0].getString("action_type");
			Message msg = null;
			// Only "delete" and "reply" are sent; for any other value no request is made and the
			// task ends FAILED through the catch block.
			if (action_type.equals("delete")) {
				msg = helper.doDynamicAction(url);
			} else if (action_type.equals("reply")) {
				String content = params[0].getString("content");
				msg = helper.doDynamicAction(url, content);
			}
			// The reply and action are stored before the result check, so getMessage and
			// getActionType are filled even when the task returns FAILED.
			setMessage(msg);
			setAction(action_type);
			if (!msg.isResult())
				return TaskResult.FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public String getActionType() {
		return actionType;
	}

	/**
	 * Stores the action type read back by getActionType.
	 */
	public void setAction(String url) {
		this.actionType = url;
	}
}
