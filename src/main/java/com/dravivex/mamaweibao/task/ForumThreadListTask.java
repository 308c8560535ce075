/*
 * Fetches one page of threads for a forum id and keeps them as Tweet entries with their paging
 * values. _doInBackground checks connectivity, sends id, page, search id and time, and on a failed
 * result keeps the server's message. Otherwise it parses the data object into a wrapper and copies
 * the list and each paging value into fields the caller reads after the run.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.Tweet;
import com.dravivex.mamaweibao.entity.TweetWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

public class ForumThreadListTask extends GenericTask {

	private Context mContext;
	/**
	 * Starts as an empty list, so getTweets is never null before the first successful run.
	 */
	private List<Tweet> tweets;
	private TweetWapper wapper;
	private int page;
	private int searchid;
	private int totalpage;
	private String sincetime;
	/**
	 * Filled only from a failed server result; a parse failure leaves it as it was.
	 */
	private String message;

	public ForumThreadListTask(Context context) {
		mContext = context;
		tweets = new ArrayList<Tweet>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext))
			return TaskResult.NETWORK_ERROR;
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			// A missing "id" throws here and the catch returns FAILED before any request is sent.
			int id = params[0].getInt("id");
			int p = params[0].getInt("p");
			int sid = params[0].getInt("sid");
			String st = params[0].getString("st");
			// Page and search id go out as strings, so p = 1 and sid = 0 are sent as "1" and "0".
			Message msg = helper.getForumThreadList(id, String.valueOf(p),
					String.valueOf(sid), st);
			if (!msg.isResult()) {
				message = msg.getMsg();
				return TaskResult.FAILED;
			} else {
				// The wrapper is kept in its field even though the individual values are copied
				// out too, so getWapper returns the same data.
				wapper = Tweet.constructWapperTweet(msg.getData());
				if (wapper == null) {
					// A null wrapper returns FAILED without changing the list or paging fields.
					return TaskResult.FAILED;
				} else {
					setTweets(wapper.getTweets());
					setPage(wapper.getPage());
					setSearchid(wapper.getSearchId());
					setTotalpage(wapper.getTotalPage());
					setSincetime(wapper.getSinceTime());
				}
			}

		} catch (Exception e) {
			// Exceptions are only logged; the caller sees FAILED and any values from the last good
			// run.
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public TweetWapper getWapper() {
		return wapper;
	}

	public List<Tweet> getTweets() {
		return tweets;
	}

	public int getPage() {
		return page;
	}

	public int getSearchid() {
		return searchid;
	}

	public int getTotalpage() {
		return totalpage;
	}

	public String getSincetime() {
		return sincetime;
	}

	public String getMessage() {
		return message;
	}

	public void setWapper(TweetWapper wapper) {
		this.wapper = wapper;
	}

	public void setTweets(List<Tweet> tweets) {
		this.tweets = tweets;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setSearchid(int searchid) {
		this.searchid = searchid;
	}

	public void setTotalpage(int totalpage) {
		this.totalpage = totalpage;
	}

	public void setSincetime(String sincetime) {
		this.sincetime = sincetime;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
