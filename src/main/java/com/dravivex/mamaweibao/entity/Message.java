/*
 * Wraps a generic server response: a result flag, a result code, a message and a data payload that
 * is kept either as a JSON object or as a JSON array, depending on its type. The JSON constructor
 * never passes a JSONException to the caller; the error is printed instead.
 */
package com.dravivex.mamaweibao.entity;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
    private static final long serialVersionUID = 1846600575319545961L;
    boolean result;
    String code;
    String msg;
    JSONObject data;
    JSONArray dataArray;

    public Message() {
    }


    public Message(JSONObject json) {
        try {
            if (!json.isNull("result"))
                this.result = json.getBoolean("result");
            if (!json.isNull("resultcode"))
                this.code = json.getString("resultcode");
            if (!json.isNull("msg"))
                this.msg = json.getString("msg");
            // Data is kept only when its string form is non-empty; an object goes to data, an
            // array goes to dataArray, and any other type such as a number is dropped, so at most
            // one of the two fields is set.
            if (!json.isNull("data") && !TextUtils.isEmpty(json.getString("data"))) {
                Object obj = json.get("data");
                if (obj instanceof JSONObject) {
                    this.data = json.getJSONObject("data");
                } else if (obj instanceof JSONArray) {
                    this.dataArray = json.getJSONArray("data");
                }
            }
        } catch (JSONException e) {
            // Fields read before the failing key stay set and the later ones keep their defaults,
            // so a partly filled Message is still returned.
            e.printStackTrace();
        }

    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject obj) {
        this.data = obj;
    }

    public JSONArray getDataArray() {
        return dataArray;
    }

    public void setDataArray(JSONArray dataArray) {
        this.dataArray = dataArray;
    }


}
