/*
 * Loads the expo home items in the background. It checks connectivity, then calls getExpoHome. It
 * returns FAILED when the result flag is false or any exception occurs. Otherwise it stores the
 * list parsed by ExpoItem.constructWapperExpoItem for the caller to read through getExpoItems
 * after OK. The task parameters are not read.
 */
package com.dravivex.mamaweibao.expo;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Description ：展会首页异步任务
 */
public class ExpoTask extends GenericTask {

    private List<ExpoItem> expoItems;

    private Context mContext;

    public ExpoTask(Context context) {
        this.mContext = context;
        // An empty initial list means getExpoItems returns a usable value before or without a
        // successful run.
        this.expoItems = new ArrayList<ExpoItem>();
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        if (!Connectivity.isConnected(mContext)) return TaskResult.NETWORK_ERROR;
        HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
        try {
            Message msg = helper.getExpoHome();
            if (!msg.isResult()) return TaskResult.FAILED;
            // The parsed list replaces the initial empty one outright; the old contents are not
            // merged in.
            setExpoItems(new ExpoItem().constructWapperExpoItem(msg.getData()));
        } catch (Exception e) {
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }

    public List<ExpoItem> getExpoItems() {
        return expoItems;
    }

    public void setExpoItems(List<ExpoItem> expoItems) {
        this.expoItems = expoItems;
    }
}
