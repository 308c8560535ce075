/*
 * Loads one page of products from the server in the background and keeps the paging state the
 * server sends back. The caller puts type, p, sid and st in the first TaskParams. A type equal to
 * NEW_PRODUCT selects the trial list, and any other value selects the shop list. After OK, the
 * getters return the product list, page, search id, total pages and since time copied from the
 * parsed wrapper. A failed run leaves those fields as they were.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.entity.ProductWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;

public class ProductTask extends GenericTask {

	/**
	 * Only this value is compared against the "type" param; SHOP_PRODUCT is never compared,
	 * because every non-matching type falls through to the shop list.
	 */
	public static final String NEW_PRODUCT = "new_product";
	public static final String SHOP_PRODUCT = "shop_product";
	private int page;
	private int searchid;
	private String sincetime;
	private String message;
	private ProductWapper wapper;
	private Context mContext;
	private ArrayList<Product> products;
	private int totalpage;

	public ProductTask(Context context) {
		mContext = context;
		// Starts empty so getProducts returns a list rather than null before the first successful
		// load.
		products = new ArrayList<Product>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}

		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			String type = params[0].getString("type");
			// Page, search id and since time go to the helper as strings, while the response later
			// fills the int fields of the same names.
			String page=params[0].getString("p");
			String searchid=params[0].getString("sid");
			String sincetime=params[0].getString("st");
			Message msg=null;
			if(type.equals(NEW_PRODUCT)) {
				msg = helper.getTrialProductList(page,searchid,sincetime);
			}else {
				msg = helper.getShopProductList(page,searchid,sincetime);
			}

			// A missing message and a server result of false both map to FAILED, so the caller
			// cannot tell them apart from the return value.
			if (msg == null) {
				return TaskResult.FAILED;
			} else if (!msg.isResult()) {
				return TaskResult.FAILED;
			}
			wapper=Product.constructWapper(msg.getData());
			// A null wrapper still ends in OK; products and paging then keep their earlier values,
			// and only the message text is updated.
			if(wapper!=null){
				setProducts(wapper.getProducts());
				setPage(wapper.getPage());
				setSearchid(wapper.getSearchId());
				setTotalpage(wapper.getTotalPage());
				setSincetime(wapper.getSinceTime());
			}
			// The server message is stored only on this path; the earlier FAILED returns leave the
			// previous text in place.
			setMessage(msg.getMsg());
		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public ProductWapper getWapper() {
		return wapper;
	}

	public void setWapper(ProductWapper wapper) {
		this.wapper = wapper;
	}

	public ArrayList<Product> getProducts() {
		return products;
	}

	public void setProducts(ArrayList<Product> products) {
		this.products = products;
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
