/*
 * Fetches the start-up advertisement in the background and builds an Ad from the response data.
 * The server's message text is saved before the result check, so it is available even when the
 * task fails. Both fields are package-private, with no getters here.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class StartAdTask extends GenericTask {

	private Context mContext;
	String message;
	Ad ad;

	public StartAdTask(Context context) {
		mContext = context;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {

		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);

		try {
			Message msg=helper.getStartAd();
			message=msg.getMsg();
			if(!msg.isResult()){
				return TaskResult.FAILED;
			}
			// Built only when the result is true; on FAILED, ad keeps its earlier value, null on a
			// fresh task.
			ad=new Ad(msg.getData());
		}
		catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}
}
