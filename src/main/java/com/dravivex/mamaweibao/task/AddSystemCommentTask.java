/*
 * Sends a system comment in the background from the "param_json" entry of the first TaskParams.
 * The JSON response becomes a Message, whose result flag and text are exposed through isAdd and
 * getResultMsg. The task returns NETWORK_ERROR when offline, FAILED on any exception, and OK
 * otherwise, even when the server rejected the comment.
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

public class AddSystemCommentTask extends GenericTask {
	
	private Context mContext;
	
	private String resultMsg;
	
	private boolean add;

    public AddSystemCommentTask(Context ctx){
    	this.mContext = ctx;
    }
    
	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)){
			return TaskResult.NETWORK_ERROR;
		}
		
		HttpRequestHelper mHttpRequestHelper = HttpRequestHelper.getInstance(mContext);
		try {
				String param_json = params[0].getString("param_json");
				// The parameter string is passed through unchanged. A non-JSON response throws in
				// the next step and is reported as FAILED.
				String result  = mHttpRequestHelper.addSystemComment(param_json);
				Message msg = new Message(new JSONObject(result));
				setAdd(msg.isResult());
				setResultMsg(msg.getMsg());
				
		}catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
	}
}
