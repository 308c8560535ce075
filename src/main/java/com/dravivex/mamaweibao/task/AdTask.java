/*
 * Fetches a banner ad in the background for a numeric placement type, using
 * HttpRequestHelper.getBannerAd with the current connection mode and an optional group id. The
 * caller puts "type", and optionally "groupid", in the first TaskParams. After an OK result, the
 * placements listed in the check below fill the ads list, and every other placement sets the
 * single ad. The server message is kept in either case, including on a FAILED response. The int
 * constants are the placement ids sent as the type.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

import java.util.ArrayList;

public class AdTask extends GenericTask {
	
	private Context mContext;
	
	private Ad ad;
	
	private ArrayList<Ad> ads;
	
	private String message;
	
	private int type;
	
	/**
	 * When the params have no "groupid", 0 is sent.
	 */
	private int groupid = 0;
	
	//mamaquan
	public static final int AD_MMQ_FORUM = 99;
	public static final int AD_MMQ_DYNAMIC = 100;

	//视频
	public static final int AD_ARTICLE_LIST_VIDEO = 1;
	//首页
	public static final int AD_START = 12;

	//读经首页上弹广告
	public static final int AD_ARTICLE_READ_UP = 9;

	//经读详情下弹广告
	public static final int AD_ARTICLE_READ_DOWN = 11;

	//微爆详情
	public static final int AD_WEIBAO_READ = 10;

	//个人中心
	public static final int AD_AUTHOR_HOME = 15;
	//经验交流首页
	public static final int AD_TALK = 80;
	//经验交流列表飞屏
	public static final int AD_TALK_LIST = 81;

	//社区帖子列表
	public static final int AD_FORUM_LIST = 84;

	//社区帖子详情
	public static final int AD_FORUM_DETAIL = 95;

	//福利云购-今日特卖
	public static final int AD_NEW_PRODUCT = 86;

	//福利云购-在线商城
	public static final int AD_SHOP_PRODUCT = 89;

	//大家的微爆
	public static final int AD_WEIBAO_LIST = 97;
	public static final int AD_WEIBAO_LIST_SEARCH = 8;

	//大家的读经
	public static final int AD_ARTICLE_LIST = 98;
	public static final int AD_ARTICLE_LIST_SEARCH = 7;
	public static final int AD_ARTICLE_LIST_FAV = 14;
	public static final int AD_ARTICLE_LIST_GROUP = 4;
	public static final int AD_ARTICLE_LIST_HOT = 3;
	public static final int AD_ARTICLE_LIST_INTEREST = 2;
	public static final int AD_ARTICLE_LIST_AUTHOR = 5;
	
	//讲座会场
	public static final int AD_SUBJECT = 18;
	public static final int AD_EXPO = 16;
	public static final int AD_EXPO_CATEGORY = 24;
	public static final int AD_QUOTATION = 28;
	public static final int AD_CERTIFICATE = 29;
	public static final int AD_EXPO_NEWS = 30;

	public static final int AD_AUTHOR_LIST_HOT = 13;
	//爱婴方舟首页
	public static final int AD_BABY_STORE = 92;

	//周边福利
	public static final int AD_NEARBY_DEALS = 94;




	public AdTask(Context ctx){
		this.mContext = ctx;
		// Because ads starts as an empty list, getAds returns an empty list rather than null for
		// single-ad placements or failed runs, unless setAds has replaced it. The single ad stays
		// null in that case.
		ads = new ArrayList<Ad>();
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		// Any exception, whether from reading params, the request or parsing the data, ends as
		// FAILED.
		try { 
			type = params[0].getInt("type");
			if(params[0].has("groupid")){
				groupid = params[0].getInt("groupid");
			}
			
			if(!Connectivity.isConnected(mContext)){
				return TaskResult.NETWORK_ERROR;
			}
			
			HttpRequestHelper mHttpRequestHelper = HttpRequestHelper.getInstance(mContext);
			Message msg = mHttpRequestHelper.getBannerAd(type,  
					Connectivity.getConnectionMode(mContext),groupid);
			// The message is stored before the result check, so a caller can show the server's
			// text even when the task returns FAILED.
			message = msg.getMsg();
			
			if(!msg.isResult()){
				return TaskResult.FAILED;
			}

			// these types return a list of ads, the rest a single ad
			if(type == AD_BABY_STORE|| type == AD_SHOP_PRODUCT || type == AD_NEW_PRODUCT || type == AD_TALK || type == AD_ARTICLE_LIST_GROUP
					|| type == AD_ARTICLE_LIST || type == AD_WEIBAO_LIST || type == AD_MMQ_DYNAMIC || type == AD_MMQ_FORUM
					|| type == AD_EXPO_NEWS || type == AD_EXPO_CATEGORY){
				// Parsed ads are appended to the existing list, not swapped in, so the list grows
				// if the same task instance runs again.
				ads.addAll(new Ad().constructWapperAd(msg.getData()));
			}else{
				ad = new Ad(msg.getData());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		return TaskResult.OK;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Ad getAd() {
		return ad;
	}

	public ArrayList<Ad> getAds() {
		return ads;
	}

	public void setAd(Ad ad) {
		this.ad = ad;
	}

	public void setAds(ArrayList<Ad> ads) {
		this.ads = ads;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
