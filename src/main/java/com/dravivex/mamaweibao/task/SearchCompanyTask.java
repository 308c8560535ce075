/*
 * Searches an expo's companies in the background by keyword, category id and expo id. Page, search
 * id and since time are passed for paging. The keyword arrives encoded and is decoded by the
 * helper before the request. The response data is parsed into an ExpoCompanyWrapper, which the
 * caller reads through getWrapper after OK. The remaining fields are read and written only through
 * their getters and setters.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.expo.ExpoCompany;
import com.dravivex.mamaweibao.expo.ExpoCompanyWrapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class SearchCompanyTask extends GenericTask {
	private Context mContext;
	private String type;
	private int id;
	private String message;
	private boolean status;
	private ExpoCompanyWrapper wrapper;
	private String searchTipMessage;
	private String sincetime;

	public SearchCompanyTask(Context context) {
		mContext = context;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			String searchKey = params[0].getString("keyword");
			// Page, search id, category id and expo id are read as ints here, while the since time
			// stays a string.
			int page=params[0].getInt("p");
			int searchid=params[0].getInt("sid");
			// This local sincetime shadows the field of the same name, so a search does not change
			// the since time stored on the task.
			String sincetime=params[0].getString("st");
			int categoryid=params[0].getInt("category_id");
			int expoid=params[0].getInt("expo_id");
			searchKey=helper.decode(searchKey);
			// Argument order matters: expo id comes before category id in the call, the reverse of
			// the order they are read in.
			Message msg = helper.doSearchExpoCompany(searchKey,page,searchid,sincetime,expoid,categoryid);
			// A null message makes getData throw; the catch turns that into FAILED, and the
			// wrapper from an earlier run stays in place.
			wrapper=ExpoCompany.constructWapperExpoCompany(msg.getData());
		}
		catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public ExpoCompanyWrapper getWrapper() {
		return wrapper;
	}

	public void setWrapper(ExpoCompanyWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public String getSearchTipMessage() {
		return searchTipMessage;
	}

	public void setSearchTipMessage(String searchTipMessage) {
		this.searchTipMessage = searchTipMessage;
	}

	public String getSincetime() {
		return sincetime;
	}

	public void setSincetime(String sincetime) {
		this.sincetime = sincetime;
	}
}
