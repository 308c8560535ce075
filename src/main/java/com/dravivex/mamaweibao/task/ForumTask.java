/*
 * Fetches a page of the forum list and keeps the forums with their paging values. _doInBackground
 * checks connectivity, sends page, search id and time as strings, then either keeps the server's
 * message on a failed result or parses the data array into a wrapper. On success the wrapper's
 * list and each paging value are copied into fields for the caller.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Forum;
import com.dravivex.mamaweibao.entity.ForumWapper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

public class ForumTask extends GenericTask {
	private Context mContext;
	/**
	 * Starts as an empty list, so getForums is never null before the first successful run.
	 */
	private List<Forum> forums;
	/**
	 * Kept so the caller can reach the whole parsed wrapper as well as the copied fields.
	 */
	private ForumWapper wapper;
	private int page;
	private int searchid;
	private int totalpage;
	private String sincetime;
	/**
	 * Set only when the server reports a failed result; it holds the server's own message text.
	 */
	private String message;

	public ForumTask(Context context) {
		mContext = context;
		forums = new ArrayList<Forum>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext))
			return TaskResult.NETWORK_ERROR;
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			int p = params[0].getInt("p");
			int sid = params[0].getInt("sid");
			String st = params[0].getString("st");
			// String.valueOf turns p = 3 into "3"; st is passed as read, null included.
			Message msg = helper.getForumList(String.valueOf(p), String.valueOf(sid), st);
			if (!msg.isResult()) {
				message = msg.getMsg();
				return TaskResult.FAILED;
			} else {
				// This reply is read as a JSON array, while the thread-list tasks read an object
				// through getData.
				wapper = Forum.constructWapperForum(msg.getDataArray());
				if (wapper == null) {
					// A null wrapper returns FAILED with message unchanged, so the caller cannot
					// tell it from a server failure by message alone.
					return TaskResult.FAILED;
				} else {
					setForums(wapper.getForums());
					setPage(wapper.getPage());
					setSearchid(wapper.getSearchId());
					setTotalpage(wapper.getTotalPage());
					setSincetime(wapper.getSincetime());
				}
			}

		} catch (Exception e) {
			// A missing param or a parse error ends here as FAILED and leaves the earlier page
			// values in place.
			e.printStackTrace();
			return TaskResult.FAILED;
		}

		return TaskResult.OK;
	}

	public ForumWapper getWapper() {
		return wapper;
	}

	public void setWapper(ForumWapper wapper) {
		this.wapper = wapper;
	}

	public List<Forum> getForums() {
		return forums;
	}

	public void setForums(List<Forum> forums) {
		this.forums = forums;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getSearchid() {
		return searchid;
	}

	public void setSearchid(int searchid) {
		this.searchid = searchid;
	}

	public int getTotalpage() {
		return totalpage;
	}

	public void setTotalpage(int totalpage) {
		this.totalpage = totalpage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSincetime() {
		return sincetime;
	}

	public void setSincetime(String sincetime) {
		this.sincetime = sincetime;
	}
}
