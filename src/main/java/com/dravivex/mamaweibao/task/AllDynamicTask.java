/*
 * Loads a page of the all-dynamics feed in the background. The first TaskParams supplies the page
 * "p", the search id "sid" and the since time "st" as strings, which are passed unchanged to
 * getAllDynamicList. On success the parsed wrapper fills the list, the current page, the search
 * id, the total page count and a new since time. A caller can feed these back as parameters to
 * request the next page.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Dynamic;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.MyDynamicWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

public class AllDynamicTask extends GenericTask {
	
	private Context context;
	
	private List<Dynamic> dynamics;
	
	private int page;
	
	private int searchid;
	
	private int totalpage;
	
	private String sincetime;
	
	private String message;
	
	
	public AllDynamicTask(Context ctx){
		this.context = ctx;
		// dynamics starts as an empty list, so getDynamics is non-null before a successful load,
		// unless setDynamics replaces it.
		dynamics = new ArrayList<Dynamic>();
	}
	
	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(context)){
			return TaskResult.NETWORK_ERROR;
		}
		HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance(context);
		try {
			String _page = null;
			String _searchId = null;
			String _sinceTime = null;
			
			_page = params[0].getString("p");
			_searchId = params[0].getString("sid");
			_sinceTime = params[0].getString("st");
			Message msg = httpRequestHelper.getAllDynamicList(_page, _searchId, _sinceTime);
			// A negative server result returns FAILED before the message is stored, so getMessage
			// stays unset in that case.
			if(!msg.isResult()){
				return TaskResult.FAILED;
			}
			MyDynamicWapper myDynamicWapper = Dynamic.constructWapper(msg.getData());
			// If the data does not yield a wrapper, the task still returns OK. The list and paging
			// fields then keep their earlier values, which are the initial empty list and zeros on
			// a first run.
			if(myDynamicWapper!=null){
				setDynamics(myDynamicWapper.getDynamics());
				setPage(myDynamicWapper.getPage());
				setSearchid(myDynamicWapper.getSearchId());
				setTotalpage(myDynamicWapper.getTotalPage());
				setSincetime(myDynamicWapper.getSinceTime());
			}
			setMessage(msg.getMsg());
			
		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public List<Dynamic> getDynamics() {
		return dynamics;
	}

	public void setDynamics(List<Dynamic> dynamics) {
		this.dynamics = dynamics;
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
