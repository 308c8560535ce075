/*
 * Holds everything ShareConfig.constructWapperShareConfig extracts from one configuration
 * response: three lists of share templates, the expo item list and id, the expo company-type
 * wrapper, the Sina app key and callback, and the two weibo account names. Setters store the given
 * references directly, so a list handed in or returned here is the same instance the caller holds.
 * Fields whose JSON section was absent stay null, or 0 for expoId.
 */
package com.dravivex.mamaweibao.entity;

import com.dravivex.mamaweibao.expo.ExpoCompanyTypeWrapper;
import com.dravivex.mamaweibao.expo.ExpoItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 分享配置文件(包装)
 * 
 */
public class ShareConfigWraper implements Serializable {
	private static final long serialVersionUID = 1005564612438972743L;

	/** 分享配置列表 */
	private ArrayList<ShareConfig> shareConfigList;

	/** 推荐App时分享配置列表 */
	private ArrayList<ShareConfig> recommendConfigList;

	/** 评论时分享配置列表 */
	private ArrayList<ShareConfig> commentConfigList;

	/** 展会配置列表 */
	private ArrayList<ExpoItem> expoConfigList;

	/** expo_id */
	private int expoId;

	/** 新浪AppKey */
	private String sinaAppKey;

	/** 新浪AppCallBack */
	private String sinaCallBack;

	/** 展会企业类型包装 */
	private ExpoCompanyTypeWrapper expoCompanyTypeWrapper;

	/** 新浪微博昵称 */
	private String sinaWeiboName;

	/** 腾讯微博昵称 */
	private String tencentWeiboName;

	public String getSinaAppKey() {
		return sinaAppKey;
	}

	public void setSinaAppKey(String sinaAppKey) {
		this.sinaAppKey = sinaAppKey;
	}

	public String getSinaCallBack() {
		return sinaCallBack;
	}

	public void setSinaCallBack(String sinaCallBack) {
		this.sinaCallBack = sinaCallBack;
	}

	public ExpoCompanyTypeWrapper getExpoCompanyTypeWrapper() {
		return expoCompanyTypeWrapper;
	}

	public void setExpoCompanyTypeWrapper(ExpoCompanyTypeWrapper expoCompanyTypeWrapper) {
		this.expoCompanyTypeWrapper = expoCompanyTypeWrapper;
	}

	/**
	 * The builder also copies this name into ShareUtil.sinaWeiboName; calling this setter later
	 * changes only the wrapper, not ShareUtil.
	 */
	public String getSinaWeiboName() {
		return sinaWeiboName;
	}

	public void setSinaWeiboName(String sinaWeiboName) {
		this.sinaWeiboName = sinaWeiboName;
	}

	public String getTencentWeiboName() {
		return tencentWeiboName;
	}

	public void setTencentWeiboName(String tencentWeiboName) {
		this.tencentWeiboName = tencentWeiboName;
	}

	/**
	 * Returns null, not an empty list, when share_templates was absent; an empty JSON array gives
	 * an empty list.
	 */
	public ArrayList<ShareConfig> getShareConfigList() {
		return shareConfigList;
	}

	public void setShareConfigList(ArrayList<ShareConfig> shareConfigList) {
		this.shareConfigList = shareConfigList;
	}

	public ArrayList<ShareConfig> getRecommendConfigList() {
		return recommendConfigList;
	}

	public void setRecommendConfigList(ArrayList<ShareConfig> recommendConfigList) {
		this.recommendConfigList = recommendConfigList;
	}

	public ArrayList<ShareConfig> getCommentConfigList() {
		return commentConfigList;
	}

	public void setCommentConfigList(ArrayList<ShareConfig> commentConfigList) {
		this.commentConfigList = commentConfigList;
	}

	public ArrayList<ExpoItem> getExpoConfigList() {
		return expoConfigList;
	}

	public void setExpoConfigList(ArrayList<ExpoItem> expoConfigList) {
		this.expoConfigList = expoConfigList;
	}

	/**
	 * 0 when expo_homepage was absent, which cannot be told apart from an expo whose id is 0.
	 */
	public int getExpoId() {
		return expoId;
	}

	public void setExpoId(int expoId) {
		this.expoId = expoId;
	}

}
