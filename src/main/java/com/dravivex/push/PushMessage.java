/*
 * Serializable bean for one push notification, filled through setters and read back through
 * getters, so it can be carried in an intent or bundle.
 */
package com.dravivex.push;

import java.io.Serializable;

/**
 * A push notification: its text, the kind of screen it opens (uxid), the item id (ref) and an optional URL.
 */
public class PushMessage implements Serializable {

    /**
     * Fixed so that a serialized message keeps reading back; changing it makes messages serialized
     * earlier unreadable.
     */
    private static final long serialVersionUID = 2209815473168031257L;

    private String message;
    /**
     * Defaults to 0 until setUxid is called, as ref does; message and url stay null until set.
     */
    private int uxid;
    private int ref;
    private String url;
    private boolean checkApp;

    public PushMessage() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getUxid() {
        return uxid;
    }

    public void setUxid(int uxid) {
        this.uxid = uxid;
    }

    public int getRef() {
        return ref;
    }

    public void setRef(int ref) {
        this.ref = ref;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCheckApp(boolean checkApp) {
        this.checkApp = checkApp;
    }
}
