/*
 * Asks the server to remove one collected item and records its answer. The id key depends on
 * "collection_type": "newsid" for "news" and "artid" for anything else. The raw response string is
 * parsed into a Message. OK only means that exchange completed; isDelete tells whether the server
 * reported success, and getResultMsg carries its text.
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
 * 删除收藏的文章
 */
public class DelCollectionTask extends GenericTask {

	private Context mContext;
	private boolean delete;
	private String resultMsg;
	

	public DelCollectionTask(Context context) {
		mContext = context;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		} else {
			HttpRequestHelper hrh = HttpRequestHelper.getInstance(mContext);
				try {
					String collection_type = params[0].getString("collection_type");
					String id = null;
					if("news".equals(collection_type))
						id = params[0].getString("newsid");
					else
						id = params[0].getString("artid");
					String result = hrh.delCollection(id, collection_type);
					// A response that is not valid JSON makes JSONObject throw here, so the task
					// returns FAILED and leaves delete and resultMsg unchanged.
					Message msg = new Message(new JSONObject(result));
					// delete mirrors the server's result flag, so it can be false even when the
					// task returns OK.
					this.setDelete(msg.isResult());
					this.setResultMsg(msg.getMsg());
					
				} catch (Exception e) {
					e.printStackTrace();
					return TaskResult.FAILED;
				}
		}
		return TaskResult.OK;
	}
	
	public boolean isDelete() {
		return delete;
	}
	
	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

}
