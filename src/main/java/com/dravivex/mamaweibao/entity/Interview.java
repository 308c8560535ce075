/*
 * Builds an interview record from a JSON object, copying each key only when it is present and not
 * JSON null, so absent keys leave Java defaults (0, null, false). The "guest" array becomes a list
 * of Guest objects, one per element. constructWapperDialog turns a JSON array of such objects into
 * an InterviewWapper that holds only that list. Type errors from org.json propagate to the caller
 * as exceptions.
 */
package com.dravivex.mamaweibao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Interview extends BaseEntity implements Serializable {
    private static final long serialVersionUID = -4662632290700241127L;

    private int id;
    private String title;
    private String description;
    private String text;

    private String scheduledt;
    private int status;
    private String countInfo;
    private String shareLink;
    private String fullContent;
    private boolean infoUpdate;
    private List<Guest> guests;

    private boolean closedNewpost;
    private boolean allowAnonymouspost;
    private String defaultContentNewpost;


    /**
     * isNull is true both for a missing key and for an explicit JSON null, so a missing "status"
     * leaves 0 and a missing "guest" leaves guests null rather than an empty list. A key that is
     * present with the wrong type makes getInt, getString or getBoolean throw, and construction
     * stops there.
     */
    public Interview(JSONObject json) throws Exception {
        if (!json.isNull("id")) {
            this.id = json.getInt("id");
        }
        if (!json.isNull("title")) {
            this.title = json.getString("title");
        }
        if (!json.isNull("description")) {
            this.description = json.getString("description");
        }
        if (!json.isNull("text")) {
            this.text = json.getString("text");
        }
        if (!json.isNull("scheduledt")) {
            this.scheduledt = json.getString("scheduledt");
        }
        if (!json.isNull("status")) {
            this.status = json.getInt("status");
        }
        if (!json.isNull("count_info")) {
            this.countInfo = json.getString("count_info");
        }
        if (!json.isNull("share_link")) {
            this.shareLink = json.getString("share_link");
        }
        if (!json.isNull("full_content")) {
            this.fullContent = json.getString("full_content");
        }
        // The JSON key is "info_updated", while the field and its accessors use infoUpdate.
        if (!json.isNull("info_updated")) {
            this.infoUpdate = json.getBoolean("info_updated");
        }

        if (!json.isNull("guest")) {
            // Every element must be a JSON object or getJSONObject throws; an empty array gives an
            // empty list, not null, and the list is presized to the element count.
            JSONArray arr = json.getJSONArray("guest");
            int leng = arr.length();
            guests = new ArrayList<Guest>(leng);
            for (int i = 0; i < leng; i++) {
                guests.add(new Guest(arr.getJSONObject(i)));
            }
        }

        if (!json.isNull("closed_newpost")) {
            this.closedNewpost = json.getBoolean("closed_newpost");
        }

        if (!json.isNull("allow_anonymouspost")) {
            this.allowAnonymouspost = json.getBoolean("allow_anonymouspost");
        }
        if (!json.isNull("default_content_newpost")) {
            this.defaultContentNewpost = json.getString("default_content_newpost");
        }

    }


    /**
     * Builds one Interview per element in array order and returns a wrapper made with the
     * one-argument constructor, so its page, totalpage and searchid stay 0 and sincetime stays
     * null. Any failure, including a null array, is caught and rethrown as a new Exception whose
     * cause is the original, so callers must inspect getCause to see the real error.
     */
    public static InterviewWapper constructWapperDialog(JSONArray arr) throws Exception {
        try {
            int size = arr.length();
            List<Interview> interview = new ArrayList<Interview>();
            for (int i = 0; i < size; i++) {
                interview.add(new Interview(arr.getJSONObject(i)));
            }
            InterviewWapper wapper = new InterviewWapper(interview);
            return wapper;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }


    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getText() {
        return text;
    }

    public String getScheduledt() {
        return scheduledt;
    }

    /**
     * Returns the stored list itself, so a caller's changes show in this Interview; the result is
     * null when the JSON had no "guest" key.
     */
    public List<Guest> getGuests() {
        return guests;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setScheduledt(String scheduledt) {
        this.scheduledt = scheduledt;
    }

    public void setGuests(List<Guest> guests) {
        this.guests = guests;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCountInfo() {
        return countInfo;
    }

    public String getShareLink() {
        return shareLink;
    }

    public boolean isInfoUpdate() {
        return infoUpdate;
    }

    public void setCountInfo(String countInfo) {
        this.countInfo = countInfo;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public void setInfoUpdate(boolean infoUpdate) {
        this.infoUpdate = infoUpdate;
    }

    public boolean isClosedNewpost() {
        return closedNewpost;
    }

    public boolean isAllowAnonymouspost() {
        return allowAnonymouspost;
    }

    public String getDefaultContentNewpost() {
        return defaultContentNewpost;
    }

    public void setClosedNewpost(boolean closedNewpost) {
        this.closedNewpost = closedNewpost;
    }

    public void setAllowAnonymouspost(boolean allowAnonymouspost) {
        this.allowAnonymouspost = allowAnonymouspost;
    }

    public void setDefaultContentNewpost(String defaultContentNewpost) {
        this.defaultContentNewpost = defaultContentNewpost;
    }

    public String getFullContent() {
        return fullContent;
    }

    public void setFullContent(String fullContent) {
        this.fullContent = fullContent;
    }
}
