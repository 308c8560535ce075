/*
 * Loads vendor categories for a location given as longitude, latitude and a geo type string,
 * passing all three through as strings. No connectivity check is made before the request. A
 * rejected response and an unparseable one both end as FAILED, since either leaves the wrapper
 * null.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.VendorCategory;
import com.dravivex.mamaweibao.entity.VendorCategoryWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;

import java.util.ArrayList;
import java.util.List;

public class VendorCategoryTask extends GenericTask {

    private Context context;
    private List<VendorCategory> categories;
    private ArrayList<Ad> ads;

    public VendorCategoryTask(Context context) {
        this.context = context;
        categories = new ArrayList<>();
        // The ads list changes only through setAds; the work method does not fill it.
        ads = new ArrayList<>();
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance(context);
        VendorCategoryWapper wapper = null;
        try {
            String lon = params[0].getString("lon");
            String lat = params[0].getString("lat");
            String geoType = params[0].getString("geoType");
                Message msg = httpRequestHelper.getVendorListHome(lon, lat, geoType);
                // The wrapper is built only from an accepted response; otherwise it stays null and
                // the check below returns FAILED.
                if (msg.isResult()) {
                    wapper = VendorCategory.constructWapperVendorCategory(msg.getData());
                }
                if (wapper == null) {
                    return TaskResult.FAILED;
                }
                // Only the categories are replaced on success.
                setCategories(wapper.getVendorCategories());
        } catch (Exception e) {
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }

    public List<VendorCategory> getCategories() {
        return categories;
    }

    public ArrayList<Ad> getAds() {
        return ads;
    }

    public void setCategories(List<VendorCategory> categories) {
        this.categories = categories;
    }

    public void setAds(ArrayList<Ad> ads) {
        this.ads = ads;
    }
}
