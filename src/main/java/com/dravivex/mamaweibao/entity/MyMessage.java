/*
 * Parses a message from JSON, flattening the nested "user" and "article" objects into its own
 * fields. constructWapperComment turns a "list" array into messages and pairs them with paging
 * values in a MyMessageWapper. Missing or null keys leave defaults, except addDt, which falls back
 * to the current time. A second constructor sets identity, author, content and time directly.
 */
package com.dravivex.mamaweibao.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMessage extends BaseEntity implements Serializable {
    private static final long serialVersionUID = 6386294293141901862L;
    int id;
    int userId;
    String userName;
    int sinaCommentId;
    String accountId;
    String accountType;
    String keys;

    int weibaoId;
    String userAvtar;
    String content;
    Date addDt;
    long articleId;
    String articleTitle;
    int status;
    String from;

    String clientIp;


    /**
     * Sets only the listed fields, with avtar stored in userAvtar; weibaoId, articleId, status and
     * the rest keep their defaults.
     */
    public MyMessage(int id, String keys, int userId, String userName,
                     String avtar, String content, Date addDt) {
        this.id = id;
        this.keys = keys;
        this.userId = userId;
        this.userName = userName;
        this.userAvtar = avtar;
        this.content = content;
        this.addDt = addDt;
    }

    /**
     * The id field comes from "source_id", not from a key named "id".
     */
    public MyMessage(JSONObject json) throws Exception {
        if (!json.isNull("source_id"))
            this.id = json.getInt("source_id");
        if (!json.isNull("weibao_id"))
            this.weibaoId = json.getInt("weibao_id");
        // Here article_id is read with getInt even though articleId is a long; the nested article
        // block below may overwrite it.
        if (!json.isNull("article_id"))
            this.articleId = json.getInt("article_id");
        if (!json.isNull("sinacomment_id"))
            this.sinaCommentId = json.getInt("sinacomment_id");

        // Author details come from the nested "user" object, while userId is read separately from
        // the top-level "user_id" further down.
        if (!json.isNull("user")) {
            JSONObject user = json.getJSONObject("user");
            if (!user.isNull("account_id"))
                this.accountId = user.getString("account_id");
            if (!user.isNull("username"))
                this.userName = user.getString("username");
            if (!user.isNull("avatar"))
                this.userAvtar = user.getString("avatar");
        }

        // Because this block runs after "article_id", a nested article id wins when both are
        // present: article_id 5 and article.id 7 leave articleId at 7.
        if (!json.isNull("article")) {
            JSONObject article = json.getJSONObject("article");
            if (!article.isNull("id"))
                this.articleId = article.getLong("id");
            if (!article.isNull("title"))
                this.articleTitle = article.getString("title");
        }

        if (!json.isNull("account_type"))
            this.accountType = json.getString("account_type");

        if (!json.isNull("keys"))
            this.keys = json.getString("keys");
        if (!json.isNull("user_id"))
            this.userId = json.getInt("user_id");
        if (!json.isNull("status"))
            this.status = json.getInt("status");
        if (!json.isNull("content"))
            this.content = json.getString("content");

        // A non-empty "add_dt" is parsed with parseCommentDate; an empty string, an explicit null
        // or a missing key all give the time of parsing instead, so such messages appear as just
        // created.
        if (!json.isNull("add_dt")) {
            String addDtStr = json.getString("add_dt");
            if (!TextUtils.isEmpty(addDtStr))
                this.addDt = parseCommentDate(addDtStr);
            else
                this.addDt = new Date();
        } else {
            this.addDt = new Date();
        }

        if (!json.isNull("from")) {
            this.from = json.getString("from");
        }

        if (!json.isNull("client_ip")) {
            this.clientIp = json.getString("client_ip");
        }

    }

    /**
     * Returns null, not an empty wrapper, when "list" is missing or null, so callers must check
     * for null. Once "list" is present, "p", "totalpage" and "searchid" are required and a missing
     * one throws. Every exception is rethrown wrapped in a new Exception.
     */
    public static MyMessageWapper constructWapperComment(JSONObject json)
            throws Exception {
        try {
            MyMessageWapper wapper = null;
            if (!json.isNull("list")) {
                JSONArray messagetArr = json.getJSONArray("list");
                int size = messagetArr.length();
                List<MyMessage> messages = new ArrayList<MyMessage>();
                // Builds one MyMessage per element in array order; a single malformed element
                // aborts the whole page.
                for (int i = 0; i < size; i++) {
                    messages.add(new MyMessage(messagetArr.getJSONObject(i)));
                }

                int page = json.getInt("p");
                int totalpage = json.getInt("totalpage");
                int searchid = json.getInt("searchid");
                // sincetime defaults to an empty string rather than null when the key is missing
                // or null.
                String sincetime = "";
                if (!json.isNull("sincetime"))
                    sincetime = json.getString("sincetime");

                wapper = new MyMessageWapper(messages, page, totalpage,
                        searchid, sincetime);
            }
            return wapper;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }


    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserAvtar() {
        return userAvtar;
    }

    public void setUserAvtar(String userAvtar) {
        this.userAvtar = userAvtar;
    }

    public int getWeibaoId() {
        return weibaoId;
    }

    public void setWeibaoId(int weibaoId) {
        this.weibaoId = weibaoId;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public int getSinaCommentId() {
        return sinaCommentId;
    }

    public void setSinaCommentId(int sinaCommentId) {
        this.sinaCommentId = sinaCommentId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getAddDt() {
        return addDt;
    }

    public void setAddDt(Date addDt) {
        this.addDt = addDt;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

}
