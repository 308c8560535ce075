/*
 * Loads one interview's details by id and keeps them as an Interview for the caller. The task
 * returns NETWORK_ERROR without a connection, and FAILED on any exception.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Interview;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class InterviewInfoTask extends GenericTask {

	private Context mContext;
	private Interview interview;

	public InterviewInfoTask(Context c) {
		mContext = c;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext))
			return TaskResult.NETWORK_ERROR;
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			int refid = params[0].getInt("id");
			// An id of 0 sends no request and still returns OK, so interview stays at its last
			// value, or null on a first run.
			if (refid != 0) {
				Message message = helper.getInterviewInfo(refid);
				// The reply's result flag is not checked; an Interview is built from whatever data
				// came back.
				interview = new Interview(message.getData());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public Interview getInterview() {
		return interview;
	}

	public void setInterview(Interview interview) {
		this.interview = interview;
	}
}
