/*
 * Fetches one page of authors, either the full list or a subscribed or recommended list, and keeps
 * the parsed page, including its title, for the caller. _doInBackground picks the
 * HttpRequestHelper call from an optional "type". For type 2 it falls back to the hot-author list
 * when the subscribed list is empty. It then copies the authors, paging state, title and sincetime
 * out of the AuthorWapper. Callers read the getters after OK, and getMessage holds the server's
 * text when the first request is rejected.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Author;
import com.dravivex.mamaweibao.entity.AuthorWapper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 作者List
 */
public class AuthorTask extends GenericTask {

	private Context mContext;
	private List<Author> authors;
	private String title;
	private int page;
	private int searchid;
	private int totalpage;
	private String sincetime;
	
	private String message;
	private AuthorWapper wapper;


	public AuthorTask(Context context) {
		mContext = context;
		// Starts empty so getAuthors never returns null before the first successful run.
		authors = new ArrayList<Author>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		} else {
			HttpRequestHelper hrh = HttpRequestHelper.getInstance(mContext);
			// Stays 0 when "type" is absent, which selects the full author list below.
			int type = 0;
			try {
				if(params[0].has("type")) 
					type = params[0].getInt("type");
				int p = params[0].getInt("p");
				int sid = params[0].getInt("sid");
				String st = params[0].getString("st");
				Message msg;
				// Types 1 and 2 send the same request and differ only in the empty-result fallback
				// below; type 3 gets recommended authors, and any other value gets the full list.
				if(type == 1) 
					msg = hrh.getSubscibedAuthorList(String.valueOf(p), String.valueOf(sid), st);
				else if(type == 2) 
					msg = hrh.getSubscibedAuthorList(String.valueOf(p), String.valueOf(sid), st);
				else if(type == 3) 
					msg = hrh.getRecommendAuthorList(String.valueOf(p), String.valueOf(sid), st);
				else
					msg = hrh.getAuthorList(String.valueOf(p), String.valueOf(sid), st);
				
				if(msg.isResult()) {
					wapper = Author.constructWapperAuthor(msg.getData());
					
					// The fallback runs only for type 2 with zero authors; for example, a user
					// with no subscriptions asking for page p gets a page of hot authors fetched
					// with the same p, sid and st.
					if(type == 2 && wapper.getAuthors().size() == 0) {
						//没订阅任何作者的话获取热门
						msg = hrh.getHotAuthorList(String.valueOf(p), String.valueOf(sid), st);
						// If the fallback request is rejected, wapper keeps the empty subscription
						// result and the task still returns OK with no authors.
						if(msg.isResult()) {
							wapper = Author.constructWapperAuthor(msg.getData());
							
						}
					}
					if(wapper == null) {
						return TaskResult.FAILED;
					}
					setAuthors(wapper.getAuthors());
					setPage(wapper.getPage());
					setSearchid(wapper.getSearchId());
					setTotalpage(wapper.getTotalPage());
					setTitle(wapper.getTitle());
					setSincetime(wapper.getSinceTime());

				} else {
					// This branch is reached only when the first request is rejected; a rejected
					// fallback sets no message.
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
	
	public List<Author> getAuthors() {
		return authors;
	}
	
	public void setAuthors(List<Author> authors) {
		this.authors = authors;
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
	
	public void setPage(int page) {
		this.page = page;
	}
	
	public void setSearchid(int searchid) {
		this.searchid = searchid;
	}
	
	public void setTotalpage(int totalpage) {
		this.totalpage = totalpage;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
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

	public AuthorWapper getWapper() {
		return wapper;
	}

	public void setWapper(AuthorWapper wapper) {
		this.wapper = wapper;
	}

}
