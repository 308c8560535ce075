/*
 * Follows or unfollows a topic by id and keeps the server's reply in msg. The task reports OK
 * whenever the request completes without throwing, regardless of the reply's result flag. The
 * caller decides success from getMsg().
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class SubscibeTopicTask extends GenericTask {

    private Context mContext;
    private Message msg;

    public SubscibeTopicTask(Context context) {
        mContext = context;
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        if (!Connectivity.isConnected(mContext))
            return TaskResult.NETWORK_ERROR;
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance(mContext);
        try {
            int topid = params[0].getInt("id");
            boolean isSubscibe = params[0].getBoolean("is_subscibe");
            // Here a true is_subscibe sends the follow request and false the unfollow request, the
            // opposite of how SubscibeAuthorTask acts on the same key.
            if (isSubscibe) {
                msg = httpRequestHelper.followTopic(topid);
            } else {
                msg = httpRequestHelper.unFollowTopic(topid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }

    public Message getMsg() {
        return msg;
    }

    public void setMsg(Message msg) {
        this.msg = msg;
    }
}
