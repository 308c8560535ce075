/*
 * Builds the signed-in account from a login response object and, while doing so, persists parts of
 * it. It clears six check-update flags, caches or removes the login actions file, writes session,
 * config and user values to the default preferences, and stores push topics in the push
 * preferences. The constructor runs these steps in a fixed order and ends by handing the whole
 * response to Message, so one JSON object feeds every part. The getters and setters only expose
 * the parsed fields and never write back to storage.
 */
package com.dravivex.mamaweibao.entity;

import android.content.SharedPreferences;

import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.util.Utility;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
	private String keys;
	private int accountType;
	private String accountId;
	/**
	 * 用户昵称
	 */
	private String userName;

	private String userAvatar;
	/**
	 * 机型类型
	 */
	private int deviceType;
	/**
	 * 我关注的人数
	 */
	private int cnt_author;
	/**
	 * 我关注的话题
	 */
	private int cnt_topic;
	/**
	 * 收藏的微薄数
	 */
	private int cnt_favorites_weibao;
	/**
	 * 收藏的文章数
	 */
	private int cnt_favorites_article;
	/**
	 * 推送主题
	 */
	private String token;
	private String public_token;
	private boolean hasaccount;
	private long sessionId;
	private long config_ver;
	private boolean errorLogEnable;
	private boolean errorLogSubmit;
	private boolean sync_post;
	private boolean needCallLoadAd = false;
	private Message msg;
	private Action action;
	public Message getMsg() {
		return msg;
	}
	public void setMsg(Message msg) {
		this.msg = msg;
	}
	public String getKeys() {
		return keys;
	}
	public void setKeys(String keys) {
		this.keys = keys;
	}
	public long getConfig_ver() {
		return config_ver;
	}
	public void setConfig_ver(long config_ver) {
		this.config_ver = config_ver;
	}
	public boolean isNeedCallLoadAd() {
		return needCallLoadAd;
	}
	public void setNeedCallLoadAd(boolean needCallLoadAd) {
		this.needCallLoadAd = needCallLoadAd;
	}
	public Action getAction() {
		return action;
	}
	public void setAction(Action action) {
		this.action = action;
	}
	public Account(JSONObject object) throws JSONException{
		SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
		//刷新用户操作,
		SharedPreferences.Editor checkupdateEditor =WeibaoApplication.mCheckUpdatePref.edit();
		// Each login resets all six numbered flags to false in one commit, so the check-update
		// state starts fresh whatever the server sends.
		checkupdateEditor.putBoolean("50", false);
		checkupdateEditor.putBoolean("51", false);
		checkupdateEditor.putBoolean("52", false);
	    checkupdateEditor.putBoolean("53", false);
	    checkupdateEditor.putBoolean("54", false);
	    checkupdateEditor.putBoolean("55", false);
		checkupdateEditor.commit();
		//登陆后某些操作
	    String cachePath = DirUtil.getStoragePath("/dravivex/mmq/cache/") + "actions";
	    File actionFile = new File(cachePath);
		// A present actions array replaces the cached file with a freshly serialized Action; an
		// absent or null one deletes the file, so actions from an earlier login are not reused.
		if(!object.isNull("actions")){
			JSONArray actionAr = object.getJSONArray("actions");
    		action = new Action(actionAr);
    		Utility.serializationOfObject(action, actionFile);
    	}else{
    		if(actionFile!= null && actionFile.exists()){
    			actionFile.delete();
    		}
    	}
		if(!object.isNull("update_results")){
			JSONArray updateResultsAr = object.getJSONArray("update_results");
			// The UIUpdate instance is not kept; only the effect of constructing it from
			// update_results matters here.
			new UIUpdate(updateResultsAr);
		}
		// Session, config and logging values below are only staged in editor; they reach storage
		// through the commit in the resultuser branch.
		if(!object.isNull("sessionid")){
			sessionId = object.getLong("sessionid");
			editor.putLong("session_id", sessionId);
		}
		
		if(!object.isNull("config_ver")){
			config_ver = object.getLong("config_ver");
			editor.putLong("config_ver", config_ver);
		}
		
		if(!object.isNull("errorlogenable")){
			errorLogEnable = object.getBoolean("errorlogenable");
			editor.putBoolean("errorlogenable", errorLogEnable);
		}
		
		if(!object.isNull("errorlogsubmit")){
			errorLogSubmit = object.getBoolean("errorlogsubmit");
			editor.putBoolean("errorlogsubmit", errorLogSubmit);
		}
		
		if(!object.isNull("sync_post")){
			sync_post = object.getBoolean("sync_post");
			editor.putBoolean("sync_post", sync_post);
		}
		
		// Every user key here is read with a getter that throws JSONException when the key is
		// missing, so a partial resultuser aborts the whole constructor before anything in editor
		// is committed; public_token comes from the public_topic key.
		if(!object.isNull("resultuser")){
			JSONObject userobj = object.getJSONObject("resultuser");
			keys = userobj.getString("keys");
			accountType = userobj.getInt("account_type");
			accountId = userobj.getString("account_id");
			userName = userobj.getString("user_name");
			userAvatar = userobj.getString("user_avatar");
			deviceType = userobj.getInt("device_type");
			cnt_author = userobj.getInt("cnt_author");
			cnt_topic = userobj.getInt("cnt_topic");
			cnt_favorites_weibao = userobj.getInt("cnt_favorites_weibao");
			cnt_favorites_article = userobj.getInt("cnt_favorites_article");
			token = userobj.getString("token");//push
			public_token = userobj.getString("public_topic");
			hasaccount = userobj.getBoolean("hasaccount");
			editor.putString("keys", keys);
			editor.putInt("account_type", accountType);
			editor.putString("account_id", accountId);
			editor.putString("user_name", userName);
			editor.putString("user_avatar", userAvatar);
			editor.putInt("device_type", deviceType);
			editor.putInt("cnt_author", cnt_author);
			editor.putInt("cnt_topic", cnt_topic);
			editor.putInt("cnt_favorites_weibao", cnt_favorites_weibao);
			editor.putInt("cnt_favorites_article", cnt_favorites_article);
			editor.putBoolean("hasaccount", hasaccount);
			editor.commit();
			// Push topics go to a separate preferences file: token as push_topic, public_token as
			// push_public_topic.
			SharedPreferences.Editor pushPref = WeibaoApplication.mPushPref.edit();
			pushPref.putString("push_topic", token);
			pushPref.putString("push_public_topic", public_token);
			pushPref.commit();
		}
		
		// needCallLoadAd mirrors has_login_ad when loginadresult exists; otherwise it keeps its
		// false default.
		if(!object.isNull("loginadresult")){
			JSONObject adResultObj = object.getJSONObject("loginadresult");
			boolean result = adResultObj.getBoolean("has_login_ad");
			if(result){
				this.setNeedCallLoadAd(true);
			}else{
				this.setNeedCallLoadAd(false);
			}
		}
		
		// Message receives the full response object, not a sub-object, after all other fields are
		// set.
		msg = new Message(object);
	}
}
