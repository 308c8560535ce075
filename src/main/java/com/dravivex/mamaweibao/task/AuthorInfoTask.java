/*
 * Loads one author's profile, chosen by the integer "autid" parameter, into an Author. A
 * connection is required. A successful Message's data becomes the Author that getAuthor returns. A
 * rejected request stores the server's text for getMessage and returns FAILED, and any exception
 * also gives FAILED.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Author;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

/**
 * 作者详细
 */
public class AuthorInfoTask extends GenericTask {

	private Context mContext;
	private Author author;
	private String message;

	public AuthorInfoTask(Context context) {
		mContext = context;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)){
			return TaskResult.NETWORK_ERROR;
		} else {
			HttpRequestHelper hrh = HttpRequestHelper.getInstance(mContext);
			try {
				int autid = params[0].getInt("autid");
				Message msg = hrh.getAuthorInfo(autid);
				if(msg.isResult()) {
					// The Author is built from the Message data inside the try, so a parse
					// exception returns FAILED with author left unchanged.
					author = new Author(msg.getData());
					if(author == null) {
						return TaskResult.FAILED;
					}
				} else {
					setMessage(msg.getMsg());
					return TaskResult.FAILED;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return TaskResult.FAILED;
			}
		}
		return TaskResult.OK;
	}
	
	public Author getAuthor() {
		return author;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setAuthor(Author author) {
		this.author = author;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
}
