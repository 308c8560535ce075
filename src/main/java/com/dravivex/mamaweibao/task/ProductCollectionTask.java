/*
 * Adds a product to the user's collection, or removes it, using the id and type strings from the
 * first TaskParams, and stores the server's verdict and message. The task returns OK whenever the
 * request completes, so the server's answer has to be read from isOK.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class ProductCollectionTask extends GenericTask {

	private Context mContext;
	private String resultMsg;
	/**
	 * Server result flag; it can be false while the task itself returned OK.
	 */
	private boolean isOK;
	
	public ProductCollectionTask(Context c){
		this.mContext =c;
	}
	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}
		
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			// Both values go to the helper as strings in the order id, type.
			String type = params[0].getString("type");
			String id = params[0].getString("id");

			Message msg;
			// collection_type 1 adds to the collection, anything else removes
			if(params[0].getInt("collection_type")==1){
				msg = helper.addProductColection(id,type);
			}else{
				msg = helper.delProductColection(id,type);
			}					
			
			setOK(msg.isResult());
			setResultMsg(msg.getMsg());
			
		} catch (Exception e) {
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
	public boolean isOK() {
		return isOK;
	}

	public void setOK(boolean isOK) {
		this.isOK = isOK;
	}
}
