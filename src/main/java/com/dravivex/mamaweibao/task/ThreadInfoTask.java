/*
 * Loads a single thread together with its comments, choosing the interview ("dialog") or forum
 * request by the type parameter. Both the Tweet and the comment list are built from the same
 * response data. When the type matches neither value or the id is zero, no request is made. The
 * task then still returns OK with tweet and comments unchanged, which is null on a fresh task.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.ThreadComment;
import com.dravivex.mamaweibao.entity.Tweet;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.List;

public class ThreadInfoTask extends GenericTask {

    private Context mContext;
    private Tweet tweet;
    private List<ThreadComment> comments;

    public ThreadInfoTask(Context context) {
        mContext = context;
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        if (!Connectivity.isConnected(mContext))
            return TaskResult.NETWORK_ERROR;
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance(mContext);
        try {
            int id = params[0].getInt("id");  //回复ID
            int tid = params[0].getInt("thread_id");  //帖子ID
            String type = params[0].getString("type");
            // With the literal on the left of equals, a null type matches nothing instead of
            // throwing.
            if ("dialog".equals(type)) {
                // An id of zero skips the request entirely rather than producing FAILED.
                if (id != 0) {
                    Message msg = httpRequestHelper.getInterviewThreadInfo(id, tid);
                    // A response the server rejected is not parsed; the task fails instead.
                    if (!msg.isResult()) {
                        return TaskResult.FAILED;
                    }
                    tweet = new Tweet(msg.getData());
                    comments = ThreadComment.getThreadComments(msg.getData());
                }
            } else if ("forum".equals(type)) {
                if (id != 0) {
                    Message msg = httpRequestHelper.getForumThreadInfo(id, tid);
                    if (!msg.isResult()) {
                        return TaskResult.FAILED;
                    }
                    // Parsing is the same as in the dialog branch; only the request differs.
                    tweet = new Tweet(msg.getData());
                    comments = ThreadComment.getThreadComments(msg.getData());
                }
            }
        } catch (Exception e) {
            // Exceptions from a missing parameter, the request or parsing all end as FAILED.
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }


    public Tweet getTweet() {
        return tweet;
    }

    public void setTweet(Tweet tweet) {
        this.tweet = tweet;
    }

    public List<ThreadComment> getComments() {
        return comments;
    }

    public void setComments(List<ThreadComment> comments) {
        this.comments = comments;
    }
}
