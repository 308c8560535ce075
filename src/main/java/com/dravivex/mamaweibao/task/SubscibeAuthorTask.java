/*
 * Subscribes to or unsubscribes from an author by id and stores the server's reply message. The
 * task reports OK whenever the request completes without an exception. Callers must therefore
 * inspect getMsg() to learn whether the server accepted the change.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class SubscibeAuthorTask extends GenericTask {

    private Context mContext;
    private Message msg;

    public SubscibeAuthorTask(Context context) {
        mContext = context;

    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        if (!Connectivity.isConnected(mContext))
            return TaskResult.NETWORK_ERROR;
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance(mContext);
        try {
            int authorid = params[0].getInt("id");
            boolean isSubscibe = params[0].getBoolean("is_subscibe");
            // A true is_subscibe sends the unsubscribe request, and false sends the subscribe
            // request.
            if (isSubscibe) {
                msg = httpRequestHelper.unSubscribeAuthor(authorid);
            } else {
                msg = httpRequestHelper.subscribeAuthor(authorid);
            }
        } catch (Exception e) {
            // An exception, such as a missing first parameter, gives FAILED and leaves msg as it
            // was.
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
