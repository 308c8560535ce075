/*
 * Fetches the list of search keywords for one type in the background. The requested type is stored
 * in currentType before the request, so a caller can tell which list a finished task holds. The
 * server message text is kept even when the result is false. The keyword list is replaced only on
 * success.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.SearchKeyword;
import com.dravivex.mamaweibao.entity.SearchKeywordWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

public class SearchKeywordTask extends GenericTask {

	private Context mContext;
	private List<SearchKeyword> keywords;
	private String currentType;
	String message;

	public SearchKeywordTask(Context context) {
		mContext = context;
		// Starts empty so getKeywords returns a list rather than null before the first load.
		keywords = new ArrayList<SearchKeyword>();

	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			String type = params[0].getString("type");
			// Recorded before the request, so currentType reflects the last requested type even
			// when the task fails.
			currentType = type;
			Message msg = helper.getSearchWordkeys(type);
			// Saved before the result check so a caller can show the server's text after FAILED.
			message = msg.getMsg();
			if (!msg.isResult()) {
				return TaskResult.FAILED;
			}
			SearchKeywordWapper wapper = SearchKeyword.constructWapperKeyword(msg.getData());
			// A null wrapper makes getKeywords throw, which ends in FAILED with the old list kept.
			setKeywords(wapper.getKeywords());
		}
		catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public String getCurrentType() {
		return currentType;
	}

	public void setCurrentType(String currentType) {
		this.currentType = currentType;
	}

	public List<SearchKeyword> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<SearchKeyword> keywords) {
		this.keywords = keywords;
	}

}
