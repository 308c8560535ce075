/*
 * Fetches one page of the user's collected shop products and keeps the parsed page for the caller.
 * _doInBackground passes "p", "sid" and "st" to HttpRequestHelper as strings and returns FAILED
 * for a null or rejected Message. Otherwise it copies the products and paging state from the
 * ProductWapper into fields read by the getters. The server's message is stored on success, and a
 * rejected request stores none.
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

/**
 * 商店商品收藏列表
 *
 */
public class CollectionProductTask extends GenericTask{

	private Context mContext;
	private ArrayList<Product> products;
	private int page;
	private int searchid;
	private int totalpage;
	private String sincetime;
	
	private String message;
	private ProductWapper wapper;
	
	public CollectionProductTask(Context context) {
		this.mContext = context;
		// Starts empty so getProducts never returns null before the first successful run.
		products = new ArrayList<Product>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if(!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		} else {
			HttpRequestHelper hrh = HttpRequestHelper.getInstance(mContext);
			try {
				// Paging values are read and sent as strings, with no int conversion.
				String p = params[0].getString("p");
				String sid = params[0].getString("sid");
				String st = params[0].getString("st");
				Message msg = hrh.getCollectionShopProductList(p, sid, st);
				
				if(msg == null) {
					return TaskResult.FAILED;
				}
				
				// A rejected request returns FAILED without recording the server's message.
				if(!msg.isResult()) {
					return TaskResult.FAILED;
				}

				wapper = Product.constructWapper(msg.getData());
				// When the wrapper is null the fields keep their previous values and the task
				// still reaches OK; getWapper then returns null.
				if(wapper != null) {
					setProducts(wapper.getProducts());
					setPage(wapper.getPage());
					setSearchid(wapper.getSearchId());
					setTotalpage(wapper.getTotalPage());
					setSincetime(wapper.getSinceTime());
				}
				
				// Set after parsing, so on OK getMessage holds the server's text whether or not a
				// wrapper was built.
				setMessage(msg.getMsg());
			} catch (Exception e) {
				e.printStackTrace();
				return TaskResult.FAILED;
			}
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
