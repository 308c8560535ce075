/*
 * Loads the details of one product by the int id and type parameters and builds a Product from the
 * reply data for getProduct. No connection gives NETWORK_ERROR, and any exception gives FAILED.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class ProductInfoTask extends GenericTask {
	private Product product;
	private Context mContext;

	public ProductInfoTask(Context c) {
		mContext = c;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}

		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		try {
			// type 1 品牌  2商品
			int pId = params[0].getInt("id");    //品牌或商品ID
			int pType = params[0].getInt("type");    //品牌或商品类型
			// An id of 0 sends no request: product stays null, or keeps an earlier value, and the
			// task still returns OK.
			if(pId!=0){
				Message message = helper.getProductInfo(pId,pType);
				// The Product is built from the reply data without reading its result flag; an
				// exception from the constructor ends as FAILED.
				product = new Product (message.getData());
			}
				
		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}


	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}
}
