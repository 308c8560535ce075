/*
 * Asks the server to delete one comment identified by "type" and "id" and records the outcome. The
 * response string is parsed as JSON into a Message. TaskResult.OK only means the request and the
 * parse succeeded. Callers check isDel for the server's answer and can show getResultMsg.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import org.json.JSONObject;

/**
 * 删除评论
 */
public class DelCommentTask extends GenericTask {

	private Context mContext;
	private String resultMsg;
	private boolean del;

	public DelCommentTask(Context context) {
		mContext = context;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		} else {
			HttpRequestHelper hrh = HttpRequestHelper.getInstance(mContext);
			try {
				String type = params[0].getString("type");
				String id = params[0].getString("id");
				String result = hrh.delComment(type, id);
				// A response that is not valid JSON throws here, and the task returns FAILED with
				// del and resultMsg unchanged.
				Message msg = new Message(new JSONObject(result));
				// del can be false on a TaskResult.OK run when the server rejects the deletion.
				setDel(msg.isResult());
				setResultMsg(msg.getMsg());
			} catch (Exception e) {
				e.printStackTrace();
				return TaskResult.FAILED;
			}
		} 
		return TaskResult.OK;
	}
	
	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public boolean isDel() {
		return del;
	}

	public void setDel(boolean del) {
		this.del = del;
	}

}
