/*
 * Loads the sharing configuration in the background, keeps the parsed wrapper for getWraper, and
 * writes the two account ids it holds into Preferences. A false server result still returns OK and
 * leaves the wrapper and the stored ids unchanged. Only a missing connection or an exception
 * reports an error.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.ShareConfig;
import com.dravivex.mamaweibao.entity.ShareConfigWraper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class ShareConfigTask extends GenericTask {

	private Context mContext;
	private ShareConfigWraper wraper;

	public ShareConfigTask(Context context) {
		mContext = context;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {

		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);

		try {
			Message msg=helper.getShareConfig();
			if(msg.isResult()){
				wraper=ShareConfig.constructWapperShareConfig(msg.getData());
				// Preferences are written on the worker thread as soon as the config is parsed,
				// before the caller receives the result.
				Preferences.setSinaWeiboId(wraper.getSinaWeiboName());
				Preferences.setQQWeiboId(wraper.getTencentWeiboName());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public ShareConfigWraper getWraper() {
		return wraper;
	}

	public void setWraper(ShareConfigWraper wraper) {
		this.wraper = wraper;
	}

}
