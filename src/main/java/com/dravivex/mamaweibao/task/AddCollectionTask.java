/*
 * Asks the server, in the background, to add an item to the user's collection. The first
 * TaskParams gives "collection_type". For "news" the id comes from "newsid", and for any other
 * type from "artid". The response string is parsed as JSON into a Message. Its flag and text are
 * exposed through isAdd and getResultMsg, so an OK result means only that the request and parsing
 * worked; isAdd tells whether the server accepted it.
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
 * 添加收藏
 */
public class AddCollectionTask extends GenericTask {
	
	private Context mContext;
	
	private String resultMsg;
	
	private boolean add;

    public AddCollectionTask(Context ctx){
    	this.mContext = ctx;
    }
    
	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)){
			return TaskResult.NETWORK_ERROR;
		}
		HttpRequestHelper mHttpRequestHelper = HttpRequestHelper.getInstance(mContext);
		try {
                String type = params[0].getString("collection_type");
                String id = "";
                // The constant is compared first, so a null type falls through to the "artid"
                // branch instead of throwing.
                if("news".equals(type))
                {
                    id = params[0].getString("newsid");
                }
                else
                {
                    id = params[0].getString("artid");
                }
				String result  = mHttpRequestHelper.addCollection(id,type);
				// A response that is not valid JSON throws here and turns the result into FAILED.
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
