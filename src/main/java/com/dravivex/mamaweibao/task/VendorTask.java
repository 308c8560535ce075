/*
 * Fetches a vendor list from a URL supplied by the caller and keeps the vendors, an ad and the
 * whole reply Message. The URL is handed to the helper unchanged, and no connectivity check
 * precedes the request. A rejected or unparseable response returns FAILED with no field changed.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.Vendor;
import com.dravivex.mamaweibao.entity.VendorWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * (获取商家列表)
 */

public class VendorTask extends GenericTask {

    private List<Vendor> shopBrands;
    private Context context;
    private Ad ad;
    /**
     * Holds the full reply rather than just its text, and is set only on success, after the
     * vendors and the ad.
     */
    private Message message;

    public VendorTask(Context context) {
        this.context = context;
        shopBrands = new ArrayList<Vendor>();
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance(context);
        VendorWapper vendorWapper = null;
        try {
            String url = params[0].getString("url");
                Message msg = httpRequestHelper.getVendorList(url);
                // Only an accepted response is parsed; a rejected one leaves vendorWapper null, so
                // the next check fails the task.
                if (msg.isResult()) {
                    vendorWapper = Vendor.constructWapperShopBrand(msg.getData());
                }
                if (vendorWapper == null) {
                    return TaskResult.FAILED;
                }
                setShopBrands(vendorWapper.getBrands());
                setAd(vendorWapper.getAd());
                setMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }

    public List<Vendor> getShopBrands() {
        return shopBrands;
    }

    public void setShopBrands(List<Vendor> shopBrands) {
        this.shopBrands = shopBrands;
    }

    public Ad getAd() {
        return ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
