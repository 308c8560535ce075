/*
 * Loads one forum's details by id and keeps them as a Forum for the caller. The task returns
 * NETWORK_ERROR without a connection, and FAILED on any exception.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Forum;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class ForumInfoTask extends GenericTask {
	private Context mContext;
	private Forum forum;

	public ForumInfoTask(Context c) {
		mContext = c;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext))
			return TaskResult.NETWORK_ERROR;
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			int refid = params[0].getInt("id");
			// An id of 0 sends no request and still returns OK, so forum stays at its last value,
			// or null on a first run.
			if (refid != 0) {
				Message message = helper.getForumInfo(refid);
				// The reply's result flag is not checked; the Forum is built straight from its
				// data.
				forum = new Forum(message.getData());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public Forum getForum() {
		return forum;
	}

	public void setForum(Forum forum) {
		this.forum = forum;
	}
}
