/*
 * Fetches one page of exhibitors in the background. _doInBackground reads the paging cursor and
 * filters from its TaskParams and calls one of three HttpRequestHelper endpoints. It parses the
 * response data into an ExpoCompanyWrapper and copies its companies and paging values into fields
 * that the caller reads once the task completes. No connection gives NETWORK_ERROR; a failed
 * response, an unparsable body or any exception gives FAILED.
 */
package com.dravivex.mamaweibao.expo;

import android.content.Context;
import android.text.TextUtils;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

public class ExpoCompanyTask extends GenericTask {

    private Context mContext;
    private ExpoCompanyWrapper wapper;
    /**
     * Empty until a response parses, so a failed task yields an empty list rather than null.
     */
    private List<ExpoCompany> expoCompanies;
    private int expoid;
    private int searchid;
    private int totalpage;
    private int page;
    private String sincetime;
    private String keyword = null;
    private int expocategoryid;
    private boolean isFav = false;

    public ExpoCompanyTask(Context context) {
        mContext = context;
        expoCompanies = new ArrayList<ExpoCompany>();
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        if (!Connectivity.isConnected(mContext)) {
            return TaskResult.NETWORK_ERROR;
        }
        HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
        Message msg = null;
        try {
            // These are assigned before the request. On failure, getPage, getSearchid and
            // getSincetime still report the requested values, while totalpage stays 0.
            page = params[0].getInt("p"); // 当前页
            searchid = params[0].getInt("sid"); // 搜索id
            sincetime = params[0].getString("st"); // 时间戳
            expoid = params[0].getInt("expo_id"); // 展会ID
            expocategoryid = params[0].getInt("category_id"); // 展商分类ID
            if (params[0].has("keyword")) {
                keyword = params[0].getString("keyword");
            }
            if (params[0].has("isFavExpoCompany")) {
                // Only the key's presence matters; its value is not read.
                isFav = true;
            }

            // A non-empty keyword wins over the favourites flag, and favourites win over the
            // category listing; the favourites call sends no category id.
            if (!TextUtils.isEmpty(keyword)) {
                msg = helper.doSearchExpoCompany(keyword, page, searchid, sincetime, expoid, expocategoryid);
            } else if (isFav) {
                msg = helper.getFavExpoCompanyList(page, searchid, sincetime, expoid);
            } else {
                msg = helper.getExpoCompanyListByCategory(page, searchid, sincetime, expoid, expocategoryid);
            }

            // A response whose result flag is false ends the task before the list or totalpage
            // change.
            if (!msg.isResult()) {
                return TaskResult.FAILED;
            }

            wapper = ExpoCompany.constructWapperExpoCompany(msg.getData());
            if (wapper == null) {
                return TaskResult.FAILED;
            }

            setExpoCompanies(wapper.getExpoCompanies());
            setPage(wapper.getPage());
            setSearchid(wapper.getSearchId());
            setTotalpage(wapper.getTotalPage());
            setSincetime(wapper.getSinceTime());
        } catch (Exception e) {
            e.printStackTrace();
            return TaskResult.FAILED;
        }

        return TaskResult.OK;
    }

    public boolean isFav() {
        return isFav;
    }

    public void setFav(boolean isFav) {
        this.isFav = isFav;
    }

    public List<ExpoCompany> getExpoCompanies() {
        return expoCompanies;
    }

    public void setExpoCompanies(List<ExpoCompany> expoCompanies) {
        this.expoCompanies = expoCompanies;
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

    public String getSincetime() {
        return sincetime;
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

    public void setSincetime(String sincetime) {
        this.sincetime = sincetime;
    }
}
