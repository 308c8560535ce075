/*
 * Posts a comment to the server in the background. The first TaskParams must hold "type",
 * "param_json" and "comment_id", and may hold "thread_id". The response is parsed as JSON into a
 * Message. Its result flag and text are kept for isAdd and getResultMsg, and OK means the call and
 * parsing succeeded, whatever the server decided.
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

public class AddCommentTask extends GenericTask {
	
	private Context mContext;
	
	private String resultMsg;
	
	private boolean add;

    public AddCommentTask(Context ctx){
    	this.mContext = ctx;
    }
    
	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)){
			return TaskResult.NETWORK_ERROR;
		}
		
		HttpRequestHelper mHttpRequestHelper = HttpRequestHelper.getInstance(mContext);
		try {
                String type = params[0].getString("type");
				String param_json = params[0].getString("param_json");
                String thread_id = "";
                String comment_id = params[0].getString("comment_id");
                // thread_id is optional and defaults to an empty string, which is what the thread
                // call receives when no id is given.
                if(params[0].has("thread_id")){
                    thread_id = params[0].getString("thread_id");
                }
               String result;
                // Only the "forum" and "dialog" types go through addThreadComment with the thread
                // id. Every other type uses addComment, which takes no thread id.
                if("forum".equals(type) || "dialog".equals(type)){
                    result = mHttpRequestHelper.addThreadComment(comment_id,thread_id, param_json,type);
                }else{
                    result  = mHttpRequestHelper.addComment(comment_id,param_json,type);
                }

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
