/*
 * Posts a reply to a comment in the background and records whether the server accepted it. Types
 * "forum" and "dialog" go through the thread-reply call with thread_id, and all other types use
 * the plain reply call. The raw response string is parsed into a Message. Its result flag and text
 * become isAdd and getResultMsg.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import org.json.JSONObject;

public class ReplyCommentTask extends GenericTask {

    private Context mContext;
    private String resultMsg;
    private boolean add;

    public ReplyCommentTask(Context context) {
        mContext = context;
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        if (!Connectivity.isConnected(mContext)) {
            return TaskResult.NETWORK_ERROR;
        }

        HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);

        try {
            String type = params[0].getString("type");
            String json = params[0].getString("param_json");
            // Defaults to an empty string when the caller sends no thread_id, so the thread-reply
            // call still receives a non-null id.
            String thread_id = "";
            String id = params[0].getString("comment_id");
            if (params[0].has("thread_id")) {
                thread_id = params[0].getString("thread_id");
            }
            String resultStr = null;
            if ("forum".equals(type) || "dialog".equals(type)) {
                resultStr = helper.replyThreadComment(id, thread_id, json, type);
            } else {
                resultStr = helper.replyComment(id, json, type);
            }

            // A response that is not a JSON object makes this constructor throw, and the catch
            // reports FAILED.
            JSONObject obj = new JSONObject(resultStr);
            Message msg = new Message(obj);

            // OK only means the request and parsing worked; a reply the server rejects still
            // returns OK, with add set to false.
            setAdd(msg.isResult());
            setResultMsg(msg.getMsg());

        } catch (Exception e) {
            e.printStackTrace();
            return TaskResult.FAILED;
        }

        return TaskResult.OK;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }
}
