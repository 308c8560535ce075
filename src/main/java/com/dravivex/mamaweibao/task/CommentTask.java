/*
 * Fetches one page of comments for a news item or an article. _doInBackground reads the string
 * "type" to decide which id key to use. It sends that id, the paging values and the type to
 * HttpRequestHelper.getCommentList, then copies the comments and paging state out of the
 * CommentWapper. Callers read the getters after OK. The server's message is stored only on
 * success.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Comment;
import com.dravivex.mamaweibao.entity.CommentWapper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取评论列表
 */
public class CommentTask extends GenericTask {

	private Context mContext;
	private List<Comment> comments;
	private int page;
	private int searchid;
	private int totalpage;
	private String message;
	private String sincetime;
	
	public CommentTask(Context context) {
		mContext = context;
		// Starts empty so getComments never returns null before the first successful run.
		comments = new ArrayList<Comment>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		} else {
			HttpRequestHelper hrh = HttpRequestHelper.getInstance(mContext);
			try {
				String type = params[0].getString("type");
				
				String  p = params[0].getString("p");
				String sid = params[0].getString("sid");
				String st = params[0].getString("st");
				
				String artid = null;
				
				// A type of "news" takes the id from "newsid", and any other type value takes it
				// from "artid"; for example type "news" with newsid "42" sends "42".
				if("news".equals(type)) {
					artid = params[0].getString("newsid");
				} else {
					artid = params[0].getString("artid");
				}
				
				// type is also sent with the request, not only used to pick the id key.
				Message msg = hrh.getCommentList(artid, p, sid, type, st);
				
				if(msg.isResult()) {
					// If constructWapperComment returns null, the getComments call on the next
					// line throws, and the catch below returns FAILED.
					CommentWapper commentWapper = Comment.constructWapperComment(msg.getData());
					setComments(commentWapper.getComments());
					setPage(commentWapper.getPage());
					setSearchid(commentWapper.getSearchId());
					setTotalpage(commentWapper.getTotalPage());
					setSincetime(commentWapper.getSinceTime());
					
					setMessage(msg.getMsg());
				} else {
					// A rejected request returns FAILED and leaves message as it was.
					return TaskResult.FAILED;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return TaskResult.FAILED;
			}
		}
		return TaskResult.OK;
	}
	
	public List<Comment> getComments() {
		return comments;
	}
	
	public void setComments(List<Comment> comments) {
		this.comments = comments;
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

	public String getSincetime() {
		return sincetime;
	}

	public String getMessage() {
		return message;
	}

	public void setSincetime(String sincetime) {
		this.sincetime = sincetime;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

}
