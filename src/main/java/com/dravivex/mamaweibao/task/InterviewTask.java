/*
 * Fetches the interview list, which needs no paging params, and keeps it for the caller.
 * _doInBackground checks connectivity, keeps the server's message on a failed result, and
 * otherwise parses the data array into a wrapper and copies its list out. The public type
 * constants hold the values 10, 20 and 30, and this task does not read them.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Interview;
import com.dravivex.mamaweibao.entity.InterviewWapper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

public class InterviewTask extends GenericTask {

	public static final int TYPE_NEWS_ARTICLE = 10;
	public static final int TYPE_TALK_ARTICLE = 20;
	public static final int TYPE_SUBJECT_ARTICLE = 30;

	private Context mContext;
	/**
	 * Starts as an empty list, so getInterviews is never null before a successful run.
	 */
	private List<Interview> interviews;
	/**
	 * Holds the server's text only when the reply's result flag is false.
	 */
	private String message;
	private InterviewWapper wapper;

	public InterviewTask(Context context) {
		mContext = context;
		interviews = new ArrayList<Interview>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {

		if (!Connectivity.isConnected(mContext))
			return TaskResult.NETWORK_ERROR;
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			// The request takes no arguments, so params may be empty here.
			Message msg = helper.getInterviewList();
			if (!msg.isResult()) {
				message = msg.getMsg();
				return TaskResult.FAILED;
			} else {
				// The reply is read as a JSON array; a null wrapper from parsing returns FAILED
				// with message left as it was.
				wapper = Interview.constructWapperDialog(msg.getDataArray());
				if (wapper == null) {
					return TaskResult.FAILED;
				} else {
					setInterviews(wapper.getInterviews());
				}
			}

		} catch (Exception e) {
			// A network or parse exception is only logged; the list keeps its earlier contents and
			// the caller sees FAILED.
			e.printStackTrace();
			return TaskResult.FAILED;
		}

		return TaskResult.OK;
	}

	public List<Interview> getInterviews() {
		return interviews;
	}

	public void setInterviews(List<Interview> interviews) {
		this.interviews = interviews;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public InterviewWapper getWapper() {
		return wapper;
	}

	public void setWapper(InterviewWapper wapper) {
		this.wapper = wapper;
	}

}
