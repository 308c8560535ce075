/*
 * Turns share-template JSON into ShareConfig entries and assembles a ShareConfigWraper from a
 * larger configuration object. The constructor reads target and source from the top level and the
 * remaining fields from a nested "template" object. constructWapperShareConfig builds three
 * ShareConfig lists, the expo items, the company-type wrapper and the Sina key and callback, each
 * only when its key is present. It then requires the two weibo account objects and copies their
 * names both into the wrapper and into static fields of ShareUtil, which later code can read
 * without holding the wrapper.
 */
package com.dravivex.mamaweibao.entity;

import com.dravivex.mamaweibao.expo.ExpoCompanyType;
import com.dravivex.mamaweibao.expo.ExpoCompanyTypeWrapper;
import com.dravivex.mamaweibao.expo.ExpoItem;
import com.dravivex.mamaweibao.share.ShareUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享配置文件
 * 
 */
public class ShareConfig implements Serializable {
	private static final long serialVersionUID = 1005564612438972743L;

	/** 转发对象 */
	private String target;

	/** 来源 */
	private String source;

	/** 话题 */
	private String subject;

	/** 内容 */
	private String body;

	/** include_pic：是否包含图片 */
	private boolean includePic;

	/** sharelink：网页链接 */
	private String shareLink;

	/**
	 * Each field is set only when its key exists and is not JSON null, so absent keys leave null
	 * strings and a false includePic. A JSONException, such as "template" not being an object, is
	 * printed and swallowed: fields read before the failure keep their values, the rest stay at
	 * defaults, and the caller still gets an instance.
	 */
	public ShareConfig(JSONObject jObj) {
		super();

		try {

			if (!jObj.isNull("target")) {
				target = jObj.getString("target");
			}

			if (!jObj.isNull("source")) {
				source = jObj.getString("source");
			}

			if (!jObj.isNull("template")) {
				JSONObject objShareTemplate = jObj.getJSONObject("template");

				if (!objShareTemplate.isNull("subject")) {
					subject = objShareTemplate.getString("subject");
				}

				if (!objShareTemplate.isNull("body")) {
					body = objShareTemplate.getString("body");
				}

				// 都要判断一下
				if (!objShareTemplate.isNull("includepic")) {
					includePic = objShareTemplate.getBoolean("includepic");
				}

				// include_pic is read after includepic, so when both keys are present the
				// underscore form wins; for example includepic true and include_pic false leaves
				// includePic false.
				if (!objShareTemplate.isNull("include_pic")) {
					includePic = objShareTemplate.getBoolean("include_pic");
				}

				if (!objShareTemplate.isNull("sharelink")) {
					shareLink = objShareTemplate.getString("sharelink");
				}
				// shareTags is declared further down the class; toString does not include it.
				if (!objShareTemplate.isNull("sharetags")) {
					shareTags = objShareTemplate.getString("sharetags");
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each optional section that is absent leaves its wrapper field null, or expoId at 0. The two
	 * weibo account objects are not optional: if either is missing, getJSONObject throws, the
	 * catch rethrows, and no wrapper is returned even though earlier sections parsed.
	 */
	public static ShareConfigWraper constructWapperShareConfig(JSONObject json) throws Exception {
		try {

			// 分享配置
			ShareConfigWraper wraper = new ShareConfigWraper();

			// 发文时分享配置
			if (!json.isNull("share_templates")) {

				JSONArray shareConfigArr = json.getJSONArray("share_templates");
				int size = shareConfigArr.length();
				ArrayList<ShareConfig> shareConfigs = new ArrayList<ShareConfig>();

				for (int i = 0; i < size; i++) {
					shareConfigs.add(new ShareConfig(shareConfigArr.getJSONObject(i)));
				}

				wraper.setShareConfigList(shareConfigs);
			}

			// 推荐App
			if (!json.isNull("recommendappshare_templates")) {
				JSONArray recommendConfigArr = json.getJSONArray("recommendappshare_templates");
				int size = recommendConfigArr.length();
				ArrayList<ShareConfig> recommendConfigs = new ArrayList<ShareConfig>();

				for (int i = 0; i < size; i++) {
					recommendConfigs.add(new ShareConfig(recommendConfigArr.getJSONObject(i)));
				}

				wraper.setRecommendConfigList(recommendConfigs);
			}

			// 评论分享
			if (!json.isNull("commentshare_templates")) {
				JSONArray commentConfigArr = json.getJSONArray("commentshare_templates");
				int size = commentConfigArr.length();
				ArrayList<ShareConfig> commentConfigs = new ArrayList<ShareConfig>();

				for (int i = 0; i < size; i++) {
					commentConfigs.add(new ShareConfig(commentConfigArr.getJSONObject(i)));
				}

				wraper.setCommentConfigList(commentConfigs);
			}

			if (!json.isNull("expo_homepage")) {
				JSONObject expoConfigObj = json.getJSONObject("expo_homepage");
				// Inside expo_homepage, expo_id and expo_item are both required; a missing one
				// aborts the whole method, not just this section.
				int expoId = expoConfigObj.getInt("expo_id");
				wraper.setExpoId(expoId);
				JSONArray expoConfigArr = expoConfigObj.getJSONArray("expo_item");
				int size = expoConfigArr.length();
				ArrayList<ExpoItem> expoConfigs = new ArrayList<ExpoItem>();

				for (int i = 0; i < size; i++) {
					expoConfigs.add(new ExpoItem(expoConfigArr.getJSONObject(i)));
				}

				wraper.setExpoConfigList(expoConfigs);
			}

			if (!json.isNull("expo_category_list")) {
				JSONObject expoCompanyTypeObj = json.getJSONObject("expo_category_list");

				// The whole expo_category_list object is passed on unchanged; its parsing happens
				// in ExpoCompanyType.
				ExpoCompanyTypeWrapper wrapper = ExpoCompanyType.constructWapperExpoItem(expoCompanyTypeObj);
				wraper.setExpoCompanyTypeWrapper(wrapper);
			}

			// 新浪AppKey
			if (!json.isNull("sinaappkey")) {
				wraper.setSinaAppKey(json.getString("sinaappkey"));
			}

			// 新浪AppCallBack
			if (!json.isNull("sinaappcallback")) {
				wraper.setSinaCallBack(json.getString("sinaappcallback"));
			}

			// 官方新浪和腾讯微博昵称
			JSONObject objSina = json.getJSONObject("weibo_account_sina");
			String sinaWeiboName = objSina.getString("account_name");

			JSONObject objTencent = json.getJSONObject("weibo_account_qq");
			String tencentWeiboName = objTencent.getString("account_name");

			wraper.setSinaWeiboName(sinaWeiboName);
			wraper.setTencentWeiboName(tencentWeiboName);

			// 放在ShareUtil里
			ShareUtil.sinaWeiboName = sinaWeiboName;
			ShareUtil.tencentWeiboName = tencentWeiboName;

			return wraper;

		} catch (Exception e) {
			// Any exception, checked or runtime, is rewrapped as a checked Exception with the
			// original as its cause, so callers must catch Exception.
			throw new Exception(e);
		}

	}

	@Override
	public String toString() {
		// includePic, shareLink and shareTags are left out of this text.
		return "target = " + target + "; source = " + source + "; subject = " + subject + "; body = " + body;
	}

	/** 分享标签 */
	private String shareTags;

	public String getShareTags() {
		return shareTags;
	}

	public void setShareTags(String shareTags) {
		this.shareTags = shareTags;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isIncludePic() {
		return includePic;
	}

	public void setIncludePic(boolean includePic) {
		this.includePic = includePic;
	}

	public String getShareLink() {
		return shareLink;
	}

	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}
}
