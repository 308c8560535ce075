/*
 * Downloads start-up ad images, but only on a WiFi connection. It fetches the ad list, builds an
 * Ad from each JSON entry and starts one thread per ad to write its image to a file. The task
 * returns without waiting for those threads, so the files may still be missing when the caller
 * sees OK.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.DownloadImageUtil;

import org.json.JSONArray;

public class DownloadAdTask extends GenericTask {
    private Context mContext;

    public DownloadAdTask (Context context) {
        mContext = context;
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... arg0) {

        // Any connection mode other than "WiFi", including none, ends with NETWORK_ERROR and no
        // request.
        if ("WiFi".equals(Connectivity.getConnectionMode(mContext))) {
            try {
                // A new helper instance is built here, where the other tasks call getInstance.
                HttpRequestHelper helper = new HttpRequestHelper(mContext);
                Message msg = helper.getDownloadAds();
                // A reply with a false result is skipped quietly, and the task still returns OK.
                if (msg.isResult()) {
                    JSONArray adsJSONArray = msg.getData().getJSONArray("list");
                    if (adsJSONArray != null) {
                        for (int i = 0; i < adsJSONArray.length(); i++) {
                            // ad and imageAdName are final because the anonymous Runnable below
                            // captures them.
                            final Ad ad = new Ad(adsJSONArray.getJSONObject(i));
                            // The file name joins a fixed prefix and the ad id, so ad id 7 is
                            // written as "start_ad_7".
                            final String imageAdName = ("start_ad_" + ad.getId());
                            new Thread(new Runnable() {
                                public void run() {
                                    DownloadImageUtil.writeImageAdFile(ad.getImg(), mContext, imageAdName);
                                }
                            }).start();
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while parsing the list is only logged; ads already handed to threads
                // keep downloading and the task still returns OK.
                e.printStackTrace();
            }

            return TaskResult.OK;
        } else
            return TaskResult.NETWORK_ERROR;
    }
}
