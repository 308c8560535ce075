/*
 * Fetches a page of comments for a thread and stores the comments with paging state and the server
 * message. The thread is identified by comment id, thread id and thread type. Page, search id and
 * since-time are passed through as the strings given. Results change only when the task returns
 * OK; a rejected response leaves every field untouched.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.ThreadComment;
import com.dravivex.mamaweibao.entity.ThreadCommentWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.List;

public class ThreadCommentsTask extends GenericTask {
    /**
     * Has no initial list, so getComments returns null until a run succeeds.
     */
    private List<ThreadComment> comments;
    private Context mContext;
    private int page;
    private int searchid;
    private int totalpage;
    private String sincetime;
    private String message;

    public ThreadCommentsTask(Context context) {
        mContext = context;
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        if (!Connectivity.isConnected(mContext))
            return TaskResult.NETWORK_ERROR;
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance(mContext);
        try {
            int id = params[0].getInt("id");  //评论ID
            int tid = params[0].getInt("thread_id");  //帖子ID
            String type = params[0].getString("type");  // 帖子类型
            String p = params[0].getString("p");   // 分页页数(第几次刷新)
            String sid = params[0].getString("sid"); // 搜索ID
            String st = params[0].getString("st"); // 上次刷新时间
                // The helper receives six arguments in this order: type, comment id, thread id,
                // page, search id, since-time.
                Message msg = httpRequestHelper.getThreadComments(type, id, tid, p, sid, st);
                if (!msg.isResult())
                    return TaskResult.FAILED;
                // If building the wrapper or reading from it throws, the catch below turns that
                // into FAILED and the remaining setters are skipped.
                ThreadCommentWapper commentWapper = ThreadComment.constructWapperComment(msg.getData());
                setComments(commentWapper.getComments());
                setPage(commentWapper.getPage());
                setSearchid(commentWapper.getSearchId());
                setTotalpage(commentWapper.getTotalPage());
                setSincetime(commentWapper.getSinceTime());
                // The message is stored last, so only a response that got through parsing updates
                // it.
                setMessage(msg.getMsg());
        } catch (Exception e) {
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }

    public List<ThreadComment> getComments() {
        return comments;
    }

    public void setComments(List<ThreadComment> comments) {
        this.comments = comments;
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

    public String getMessage() {
        return message;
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

    public void setMessage(String message) {
        this.message = message;
    }
}
