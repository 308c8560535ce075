/*
 * Loads a page of topics, from either getMySubTopicList or getTopicList, and stores the topics
 * with paging values and a title. The type parameter chooses the request, and page and search id
 * come in as ints. The since-time sent is always empty. On rejection the server message is kept
 * for the caller. On OK the list, paging values and title are replaced from the parsed wrapper.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.Topic;
import com.dravivex.mamaweibao.entity.TopicWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

public class TopicTask extends GenericTask {

    private Context mContext;
    private List<Topic> topics;

    private int page;
    private int searchid;
    private int totalpage;
    private String message;
    private String title;

    public TopicTask(Context context) {
        mContext = context;
        // Empty until a successful run, so getTopics is not null on a fresh task.
        topics = new ArrayList<Topic>();
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        if (!Connectivity.isConnected(mContext))
            return TaskResult.NETWORK_ERROR;
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance(mContext);
        // Never reassigned, so every request sends an empty since-time.
        String st = ""; // 上次刷新时间
        try {
            int type = params[0].getInt("type");
            int p = params[0].getInt("p");
            int sid = params[0].getInt("sid");
                Message msg;
                // Only type 1 selects getMySubTopicList; any other value, such as 0 or 2, uses
                // getTopicList. Example: type 1, p 2, sid 40 calls getMySubTopicList("2", "40",
                // "").
                if (type == 1) {
                    msg = httpRequestHelper.getMySubTopicList(String.valueOf(p), String.valueOf(sid), st);
                } else {
                    msg = httpRequestHelper.getTopicList(String.valueOf(p), String.valueOf(sid), st);
                }
                if (!msg.isResult()) {
                    setMessage(msg.getMsg());
                    return TaskResult.FAILED;
                }
                TopicWapper wapper = Topic.constructWapperTopic(msg.getData());
                // A null wrapper gives FAILED without setting a message.
                if (wapper == null) {
                    return TaskResult.FAILED;
                }
                setTopics(wapper.getTopics());
                setPage(wapper.getPage());
                setSearchid(wapper.getSearchId());
                setTotalpage(wapper.getTotalPage());
                setTitle(wapper.getTitle());
        } catch (Exception e) {
            // Exceptions, including a missing first parameter, end as FAILED.
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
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

    public void setPage(int page) {
        this.page = page;
    }

    public void setSearchid(int searchid) {
        this.searchid = searchid;
    }

    public void setTotalpage(int totalpage) {
        this.totalpage = totalpage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
