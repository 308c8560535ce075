/*
 * Holds one page of Interview results together with paging state: page number, total page count, a
 * search id and a since-time string. The six-argument constructor fills all of these; the
 * one-argument form, used by Interview.constructWapperDialog, sets only the list and leaves the
 * numbers at 0 and sincetime null.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.List;

public class InterviewWapper implements Serializable {
    private static final long serialVersionUID = -5679049961613787848L;
    private int page;
    private int searchid;
    private int totalpage;
    private String sincetime;
    private List<Interview> interviews;

    /**
     * totalsize is not kept, so a caller reading getTotalpage gets totalpage.
     */
    public InterviewWapper(List<Interview> interviews, int page, int totalpage,
                           int totalsize, int searchid, String sincetime) {
        this.interviews = interviews;
        this.page = page;
        this.totalpage = totalpage;
        this.searchid = searchid;
        this.sincetime = sincetime;
    }

    public InterviewWapper(List<Interview> interviews) {
        this.interviews = interviews;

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

    public List<Interview> getInterviews() {
        return interviews;
    }

    /**
     * Replaces the list that getInterviews returns; the setter is named setIterviews, so callers
     * must use that exact name.
     */
    public void setIterviews(List<Interview> interviews) {
        this.interviews = interviews;
    }


}
