/*
 * Fetches one page of the subject list from the server and keeps the parsed page for the caller.
 * The work method checks connectivity and reads page, search id and since-time from the first task
 * parameter. It then calls the request helper and unwraps the returned data into a wrapper, whose
 * list and paging values are copied into fields. Callers read those fields through the getters
 * after the task reports OK. On FAILED, only the message may have changed, and only when the
 * server rejected the request.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.Subject;
import com.dravivex.mamaweibao.entity.SubjectWapper;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * (获取专题列表)
 */

public class SubjectTask extends GenericTask {
    /**
     * Held for the connectivity check and for getting the request helper instance.
     */
    private Context mContext;
    private SubjectWapper wapper;
    private List<Subject> subjects;
    private int page;
    private int searchid;
    private int totalpage;
    private String message;
    private String sincetime;

    public SubjectTask(Context context) {
        mContext = context;
        // Starts as an empty list, so getSubjects does not return null before any run.
        subjects = new ArrayList<Subject>();
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        // With no connection no request is made and NETWORK_ERROR is returned, leaving every field
        // unchanged.
        if (!Connectivity.isConnected(mContext))
            return TaskResult.NETWORK_ERROR;
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance(mContext);
        try {
            int p = params[0].getInt("p");
            int sid = params[0].getInt("sid");
            String st = params[0].getString("st");
                // Page and search id arrive as ints and are sent as decimal strings, e.g. p 3 and
                // sid 120 become "3" and "120".
                Message msg = httpRequestHelper.getSubjectList(String.valueOf(p), String.valueOf(sid), st);
                if (!msg.isResult()) {
                    setMessage(msg.getMsg());
                    return TaskResult.FAILED;
                }
                // A null wrapper means the data could not be turned into a subject page; this
                // yields FAILED and keeps the fields from any earlier run.
                wapper = Subject.constructWapperSubject(msg.getData());
                if (wapper == null) {
                    return TaskResult.FAILED;
                }
                setSubjects(wapper.getSubjects());
                setPage(wapper.getPage());
                setSearchid(wapper.getSearchId());
                setTotalpage(wapper.getTotalPage());
                setSincetime(wapper.getSincetime());
        } catch (Exception e) {
            e.printStackTrace();
            return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }

    public SubjectWapper getWapper() {
        return wapper;
    }

    public List<Subject> getSubjects() {
        return subjects;
    }

    public void setWapper(SubjectWapper wapper) {
        this.wapper = wapper;
    }

    public void setSubjects(List<Subject> subjects) {
        this.subjects = subjects;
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSincetime() {
        return sincetime;
    }

    public void setSincetime(String sincetime) {
        this.sincetime = sincetime;
    }
}
