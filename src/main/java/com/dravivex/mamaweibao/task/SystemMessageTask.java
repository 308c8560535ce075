/*
 * Loads one page of system messages and keeps the list, paging values and server message for the
 * caller. Page, search id and last refresh time are passed through as strings exactly as supplied.
 * A rejected response returns FAILED without recording anything. An accepted response returns OK
 * even if its data cannot be turned into a wrapper.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.SystemMessage;
import com.dravivex.mamaweibao.entity.SystemMessageWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * (获取系统消息列表)
 */

public class SystemMessageTask extends GenericTask {

    private Context context;
    private List<SystemMessage> systemMessages;
    private int page;
    private int searchid;
    private int totalpage;
    private String sincetime;
    private String message;

    public SystemMessageTask(Context context) {
        this.context = context;
        // Starts as an empty list, so a fresh task never hands back null here.
        systemMessages = new ArrayList<>();
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        if (!Connectivity.isConnected(context))
            return TaskResult.NETWORK_ERROR;
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance(context);
        SystemMessageWapper msgWapper = null;
        try {
            String p = params[0].getString("p");     // 分页页数(第几次刷新)
            String sid = params[0].getString("sid"); // 搜索ID
            String st = params[0].getString("st");   // 上次刷新时间
                Message msg = httpRequestHelper.getSystemMessageList(p, sid, st);
                // The server's message is not stored on rejection, so getMessage keeps its
                // previous value.
                if (!msg.isResult()) {
                    return TaskResult.FAILED;
                }
                msgWapper = SystemMessage.constructWapper(msg.getData());
                // When parsing yields null, the list and paging fields keep their earlier values
                // (an empty list and zeros on a fresh task), yet the run still counts as OK.
                if (msgWapper != null) {
                    setSystemMessages(msgWapper.getSystemMessages());
                    setPage(msgWapper.getPage());
                    setSearchid(msgWapper.getSearchId());
                    setTotalpage(msgWapper.getTotalPage());
                    setSincetime(msgWapper.getSinceTime());
                }
                // The server message is recorded for every accepted response, whether or not the
                // data parsed.
                setMessage(msg.getMsg());
        } catch (Exception e) {
            // Exceptions, including an absent first parameter, end as FAILED.
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }

    public List<SystemMessage> getSystemMessages() {
        return systemMessages;
    }

    public void setSystemMessages(List<SystemMessage> systemMessages) {
        this.systemMessages = systemMessages;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSearchid() {
        return searchid;
    }

    public void setSearchid(int searchid) {
        this.searchid = searchid;
    }

    public int getTotalpage() {
        return totalpage;
    }

    public void setTotalpage(int totalpage) {
        this.totalpage = totalpage;
    }

    public String getSincetime() {
        return sincetime;
    }

    public String getMessage() {
        return message;
    }

    public void setSincetime(String sincetime) {
        this.sincetime = sincetime;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
