/*
 * Builds share content for the app's items and sends it to social platforms. Share text comes from
 * configuration. getShareConfigWraper reads a cached wrapper or parses JSON, and each ShareConfig
 * supplies subject, body and link templates for one source and target pair. The get*Share builders
 * fill those templates' placeholders from an entity into a Share, and getShareInfo,
 * getRecommendShareInfo and getCommentShareInfo collect the results into maps keyed by target.
 * getShowShareItem and getShowShareItemAppRecommend list the targets to offer, doShare wraps that
 * list in a popup grid, and the shareTo* and sendToSinaWeibo methods hand finished text to
 * ShareSDK or the Weibo StatusesAPI. getShareBody and getShareAbsBody trim text to a length limit.
 */
package com.dravivex.mamaweibao.share;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.ShareAdapter;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.Forum;
import com.dravivex.mamaweibao.entity.Interview;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.entity.ReaderLater;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.mamaweibao.entity.ShareConfig;
import com.dravivex.mamaweibao.entity.ShareConfigWraper;
import com.dravivex.mamaweibao.entity.ShowShare;
import com.dravivex.mamaweibao.expo.ExpoCompanyTypeWrapper;
import com.dravivex.util.Utility;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every field and method is static, so no instance is needed for any call. Configuration is not
 * held in a field; getShareConfigWraper loads it again on each call, and so do all the lookups
 * built on it.
 */
public class ShareUtil {


    public static final String PARAM_SHARE_TYPE = "share_type";

    /**
     * Item types passed as the type argument of getShowShareItem. Only READERLATER, NEWS and
     * ARTICLE change what that method returns; the other values give the default list.
     */
    public static final int SHARE_ITEM_TYPE_ARTICLE = 0;
    public static final int SHARE_ITEM_TYPE_NEWS = 1;
    public static final int SHARE_ITEM_TYPE_READERLATER = 2;
    public static final int SHARE_ITEM_TYPE_INTERVIEW = 3;
    public static final int SHARE_ITEM_TYPE_FORUM = 4;
    public static final int SHARE_ITEM_TYPE_SHOP_PRODUCT = 5;
    public static final int SHARE_ITEM_TYPE_TRIAL_PRODUCT = 6;

    /**
     * Target ids stored in the ShowShare entries built by getShowShareItem and
     * getShowShareItemAppRecommend. Those methods use WEIXIN, WEIXIN_CIRCLE, SINA_WEIBO, QQ_WEIBO,
     * EMAIL and QQ, and getShowShareItem also uses COPY.
     */
    public static final int SHARE_SINA_WEIBO = 1;
    public static final int SHARE_QQ_WEIBO = 2;
    public static final int SHARE_WEIXIN = 3;
    public static final int SHARE_WEIXIN_CIRCLE = 4;
    public static final int SHARE_EMAIL = 5;
    public static final int SHARE_LINK = 6;
    public static final int SHARE_POCKET = 7;
    public static final int SHARE_COPY = 8;
    public static final int SHARE_QZONE = 9;
    public static final int SHARE_QQ = 10;
    public static final int SHARE_RENREN = 11;


    public static final String SOURCE = "source";
    public static final String TARGET = "target";

    //分享 source (来源)
    public static final String SOURCE_WEIBO = "weibao";
    /**
     * Source values compared with ShareConfig.getSource in getShareInfo. DIALOG, FORUM, SHOP_ITEM
     * and TRIAL_PRODUCT also gate which entity branch runs. Both Product branches rely on the
     * source to choose between shop templates and trial templates.
     */
    public static final String SOURCE_ARTICLE = "article";
    public static final String SOURCE_READLATER = "url";
    public static final String SOURCE_DIALOG = "dialog";
    public static final String SOURCE_FORUM = "forum";
    public static final String SOURCE_SHOP_ITEM = "shopitem";
    public static final String SOURCE_TRIAL_PRODUCT = "trialproduct";
    public static final String SOURCE_APP_RECOMMEND = "apprecommend";

    //分享的目标app
    public static final String TARGET_SINAWEIBAO = "sinaweibo";
    /**
     * Target names used by the configuration. TARGET_EMAIL is compared with each config target
     * inside getRecommendShareInfo.
     */
    public static final String TARGET_QWEIBAO = "qweibo";
    public static final String TARGET_WEICHAT = "weixin";
    public static final String TARGET_WEICHATMOMENTS = "weixintimeline";
    public static final String TARGET_EMAIL = "email";
    public static final String TARGET_EVERNOTE = "evernot";
    public static final String TARGET_QQ = "qq";
    public static final String TARGET_QZONE = "qzone";

    /**
     * Lazily created by getInstence. It holds no state of its own, since everything in the class
     * is static.
     */
    private static ShareUtil shareUtil;
    private static final String appName="妈妈圈微报";
    /**
     * Both names are public and mutable. shareToWeibo replaces each occurrence of tencentWeiboName
     * with sinaWeiboName in text posted to Sina, so changing either field changes what Sina posts
     * contain.
     */
    public static String sinaWeiboName="妈妈圈微报";
    public static String tencentWeiboName="sample_wb";

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ShareUtil getInstence(){
        if(shareUtil==null){
            shareUtil=new ShareUtil();
        }
        return shareUtil;
    }

    /**
     * 组装分享dialog内容
     * @param userInput 用户输入
     * @param sysInput 系统格式化输入
     * @param totalCount 规定总数
     * @return String 分享内容
     */
    public static String getShareBody(String userInput,String sysInput,int totalCount){
        // The system text has priority: it is measured first, and the user text only gets the
        // budget left over. Example with totalCount 140 and a system text counted as 100:
        // otherCount is 40. A user text counted as 30 is prefixed to give user//system, and one
        // counted as 50 is cut to its first 38 characters plus ... before joining.
        int sysCount= (int) Utility.charCount(sysInput);
        if (sysCount <totalCount){
            int otherCount=totalCount-sysCount;
            int userCount= (int) Utility.charCount(userInput);
            if(userCount>0){
                // The minus 2 keeps room for the // separator. The cut branch only runs when
                // otherCount is above 2; otherwise the user text is dropped and the system text is
                // returned alone.
                if (userCount<otherCount-2){
                    sysInput=userInput+"//"+sysInput;
                }else if (otherCount>2) {
                    userInput=userInput.substring(0,otherCount-2)+"...";
                    sysInput =userInput+"//"+sysInput;
                }
            }
            // With no user input, the system text is sent on its own.
        }else {
            // When the system text alone reaches the limit, it is cut to totalCount-2 characters
            // plus ..., and any user text is discarded. With totalCount 140 this keeps the first
            // 138 characters of the system text.
            sysInput=sysInput.substring(0,totalCount-2)+"...";
        }

        return sysInput;
    }


    /**
     * 分享包含模板的字符串
     * @param abs 摘要
     * @param modle 模板
     * @param totalCount 规定总数
     * @return String 分享内容
     */
    public static String getShareAbsBody(String abs,String modle,int totalCount){
        // The template is measured with its {article_abstract} placeholder still in it, and the
        // abstract gets the remaining budget. Example with totalCount 140 and a template counted
        // as 60: otherCount is 80, so an abstract counted as 50 is inserted whole, while one
        // counted as 100 becomes its first 78 characters plus ....
        int modCount= (int) Utility.charCount(modle);
        if (modCount<totalCount){
            int otherCount=totalCount-modCount;
            int absCount= (int) Utility.charCount(abs);
            if(absCount>0){
                if (absCount<otherCount){
                    modle=modle.replace("{article_abstract}",abs);
                }else {
                    // Math.max keeps the substring end from going negative. When otherCount is 1,
                    // the end is 0 and the abstract is replaced by just the three dots.
                    abs=abs.substring(0,Math.max(otherCount-2,0))+"...";
                    modle=modle.replace("{article_abstract}",abs);
                }
            }else {
                // An empty abstract leaves the template with its placeholder removed.
                modle=modle.replace("{article_abstract}","");
            }
        }else {
            // An over-long template is cut to totalCount-2 characters plus ... without filling the
            // placeholder. Any placeholder left in the kept part stays as literal text.
            modle=modle.substring(0,totalCount-2)+"...";
        }

        return modle;
    }

    /**
     * 分享对象
     * @param source 来源
     * @param obj 分享对象
     * @return 生成分享数据
     */
    public static Map<String, Share> getShareInfo(String source, Object obj) {

        // Each branch scans the whole config list and keeps only configs whose source equals the
        // argument. Each kept config becomes one Share keyed by its target, so a later config with
        // the same target replaces an earlier one. When no entity branch matches, or no config has
        // this source, the returned map is empty.
        ShareConfigWraper wraper = getShareConfigWraper();

        Map<String, Share> shares = new HashMap<String, Share>();

        // Configs from every source sit in one list; the source filter inside each loop is what
        // separates them.
        ArrayList<ShareConfig> shareConfigs = wraper.getShareConfigList();

        //文章
        if (obj instanceof Article) {
            Article article;
            for (ShareConfig shareConfig : shareConfigs) {
                if (shareConfig.getSource().equals(source)) {
                    article = (Article) obj;
                    Share share = getArticleShare(article, shareConfig);
                    shares.put(shareConfig.getTarget(), share);
                }
            }
        }

        //新浪微报
        if (obj instanceof News) {
            News news;
            for (ShareConfig shareConfig : shareConfigs) {
                if (shareConfig.getSource().equals(source)) {
                    news = (News) obj;
                    Share share = getWeibaoShare(news, shareConfig);
                    shares.put(shareConfig.getTarget(), share);
                }
            }
        }

        //稍后阅读
        if (obj instanceof ReaderLater) {
            ReaderLater readerLater;
            for (ShareConfig shareConfig : shareConfigs) {
                if (shareConfig.getSource().equals(source)) {
                    readerLater = (ReaderLater) obj;
                    Share share = getReadLaterShare(readerLater, shareConfig);
                    shares.put(shareConfig.getTarget(), share);
                }
            }
        }

        //对话
        if (obj instanceof Interview && source.equals(SOURCE_DIALOG)) {
            Interview interview;
            for (ShareConfig shareConfig : shareConfigs) {
                if (shareConfig.getSource().equals(source)) {
                    interview = (Interview) obj;
                    Share share = getDialogShare(interview, shareConfig);
                    shares.put(shareConfig.getTarget(), share);
                }
            }
        }

        //论坛
        if (obj instanceof Forum && source.equals(SOURCE_FORUM)) {
            Forum forum;
            for (ShareConfig shareConfig : shareConfigs) {
                if (shareConfig.getSource().equals(source)) {
                    forum = (Forum) obj;
                    Share share = getForumShare(forum, shareConfig);
                    shares.put(shareConfig.getTarget(), share);
                }
            }
        }

        //商品
        if (obj instanceof Product && source.equals(SOURCE_SHOP_ITEM)) {
            Product product;
            for (ShareConfig shareConfig : shareConfigs) {
                if (shareConfig.getSource().equals(source)) {
                    product = (Product) obj;
                    Share share = getShopItemShare(product, shareConfig);
                    shares.put(shareConfig.getTarget(), share);
                }
            }
        }

        //试用商品
        if (obj instanceof Product && source.equals(SOURCE_TRIAL_PRODUCT)) {
            Product product;
            for (ShareConfig shareConfig : shareConfigs) {
                if (shareConfig.getSource().equals(source)) {
                    product = (Product) obj;
                    Share share = getTrialProductShare(product, shareConfig);
                    shares.put(shareConfig.getTarget(), share);
                }
            }
        }

        return shares;
    }

    /**
     * 文章Dialog分享对象
     * @param article 文章
     * @param shareConfig 分享的总配置
     * @return 文章Dialog分享对象
     */
    public static Share getArticleShare(Article article, ShareConfig shareConfig){
        // Placeholders are filled separately for each field. The subject only takes
        // {article_title}, the link only takes {article_sharelink}, and the body takes the title,
        // the link and {article_fullcontent}. String.replace throws NullPointerException on a null
        // replacement, so the article getter behind each placeholder that is present must return
        // non-null.
        String body = shareConfig.getBody();
        String shareLink = shareConfig.getShareLink();
        String subject = shareConfig.getSubject();
        String shareSource = shareConfig.getSource();

        if ( !TextUtils.isEmpty(subject) && subject.contains("{article_title}")) {
            subject = subject.replace("{article_title}", article.getTitle());
        }

        if ( !TextUtils.isEmpty(shareLink) && shareLink.contains("{article_sharelink}")) {
            shareLink = shareLink.replace("{article_sharelink}", article.getShareLink());
        }

        if (!TextUtils.isEmpty(body)) {
            // Replacements run one after another on the same growing body. Text inserted by an
            // earlier step that contains a later placeholder is therefore substituted too.
            if (body.contains("{article_title}")) {
                body = body.replace("{article_title}", article.getTitle());
            }

            if (body.contains("{article_sharelink}")) {
                body = body.replace("{article_sharelink}", article.getShareLink());
            }

            if (body.contains("{article_fullcontent}")) {
                body = body.replace("{article_fullcontent}", article.getContent());
            }

        }

        // Comment id and image URL come from the article. Source, target and includePic are copied
        // from the config.
        Share share = new Share();
        share.setCommentId(article.getArticleId());
        share.setImageUrl(article.getImgUrl());
        share.setSource(shareSource);
        share.setTarget(shareConfig.getTarget());
        share.setSubject(subject);
        share.setBody(body);
        share.setShareLink(shareLink);
        share.setIncludePic(shareConfig.isIncludePic());

        return share;
    }


    /**
     * 微报dialog分享对象
     * @param news 新闻
     * @param shareConfig 分享的总配置
     * @return 微报dialog分享对象
     */
    public static Share getWeibaoShare(News news, ShareConfig shareConfig){
        // Uses the same pattern for a News item. {weibao_content} is filled from getSinaText in
        // the subject and body, and {weibao_sharelink} is filled in the link and body.
        String body = shareConfig.getBody();
        String shareLink = shareConfig.getShareLink();
        String subject = shareConfig.getSubject();
        String shareSource = shareConfig.getSource();

        if ( !TextUtils.isEmpty(subject) && subject.contains("{weibao_content}")) {
            subject = subject.replace("{weibao_content}", news.getSinaText());
        }

        if ( !TextUtils.isEmpty(shareLink) && shareLink.contains("{weibao_sharelink}")) {
            shareLink = shareLink.replace("{weibao_sharelink}", news.getShareLink());
        }

        if (!TextUtils.isEmpty(body)) {
            if (body.contains("{weibao_sharelink}")) {
                body = body.replace("{weibao_sharelink}", news.getShareLink());
            }

            if (body.contains("{weibao_content}")) {
                body = body.replace("{weibao_content}", news.getSinaText());
            }
        }

        Share share = new Share();
        // The news id goes into the comment id slot, and the image comes from getSinaMiddlePic.
        share.setCommentId(news.getId());
        share.setSource(shareSource);
        share.setImageUrl(news.getSinaMiddlePic());
        share.setTarget(shareConfig.getTarget());
        share.setSubject(subject);
        share.setBody(body);
        share.setShareLink(shareLink);
        share.setIncludePic(shareConfig.isIncludePic());

        return share;
    }


    /**
     * 稍后阅读dialog分享对象
     * @param readerLater 稍后阅读
     * @param shareConfig 分享的总配置
     * @return 稍后阅读dialog分享对象
     */
    public static Share getReadLaterShare(ReaderLater readerLater, ShareConfig shareConfig){

        // Unlike the other builders, this one sets neither a comment id nor an image URL, so those
        // Share fields keep whatever Share starts with.
        String body = shareConfig.getBody();
        String shareLink = shareConfig.getShareLink();
        String subject = shareConfig.getSubject();
        String shareSource= shareConfig.getSource();

        if ( !TextUtils.isEmpty(subject) && subject.contains("{url_title}")) {
            subject = subject.replace("{url_title}", readerLater.getTitle());
        }

        if ( !TextUtils.isEmpty(shareLink) && shareLink.contains("{url_sharelink}")) {
            shareLink = shareLink.replace("{url_sharelink}", readerLater.getShareLink());
        }

        if (!TextUtils.isEmpty(body)) {
            if (body.contains("{url_sharelink}")) {
                body = body.replace("{url_sharelink}", readerLater.getShareLink());
            }

            if (body.contains("{url_title}")) {
                body = body.replace("{url_title}", readerLater.getTitle());
            }

            // {url_description} is only filled in the body; the subject takes just {url_title}.
            if (body.contains("{url_description}")) {
                body = body.replace("{url_description}", readerLater.getDesc());
            }
        }

        Share share = new Share();
        share.setSource(shareSource);
        share.setTarget(shareConfig.getTarget());
        share.setSubject(subject);
        share.setBody(body);
        share.setShareLink(shareLink);
        share.setIncludePic(shareConfig.isIncludePic());
        return share;
    }


    /**
     * 对话dialog分享对象
     * @param interview 对话
     * @param shareConfig 分享的总配置
     * @return 对话dialog分享对象
     */
    public static Share getDialogShare(Interview interview, ShareConfig shareConfig){

        // Body placeholders are filled in the order title, text, share link, full content. Each
        // one needs a non-null value from the interview when it appears.
        String body = shareConfig.getBody();
        String shareLink = shareConfig.getShareLink();
        String subject = shareConfig.getSubject();
        String shareSource= shareConfig.getSource();

        if ( !TextUtils.isEmpty(subject) && subject.contains("{dialog_title}")) {
            subject = subject.replace("{dialog_title}", interview.getTitle());
        }

        if ( !TextUtils.isEmpty(shareLink) && shareLink.contains("{dialog_sharelink}")) {
            shareLink = shareLink.replace("{dialog_sharelink}", interview.getShareLink());
        }

        if (!TextUtils.isEmpty(body)) {

            if (body.contains("{dialog_title}")) {
                body = body.replace("{dialog_title}", interview.getTitle());
            }

            if (body.contains("{dialog_text}")) {
                body = body.replace("{dialog_text}", interview.getText());
            }

            if (body.contains("{dialog_sharelink}")) {
                body = body.replace("{dialog_sharelink}", interview.getShareLink());
            }

            if (body.contains("{dialog_fullcontent}")) {
                body = body.replace("{dialog_fullcontent}", interview.getFullContent());
            }
        }

        Share share = new Share();
        share.setCommentId(interview.getId());
        share.setSource(shareSource);
        // An interview share carries an explicit empty image URL rather than one taken from the
        // entity.
        share.setImageUrl("");
        share.setTarget(shareConfig.getTarget());
        share.setSubject(subject);
        share.setBody(body);
        share.setShareLink(shareLink);
        share.setIncludePic(shareConfig.isIncludePic());

        return share;
    }

    /**
     * 论坛dialog分享对象
     * @param forum 论坛
     * @param shareConfig 分享的总配置
     * @return 论坛dialog分享对象
     */
    public static Share getForumShare(Forum forum, ShareConfig shareConfig){

        // The forum abstract comes from getAbstrac. As in the other builders, the subject only
        // takes the title and the link only takes the share link.
        String body = shareConfig.getBody();
        String shareLink = shareConfig.getShareLink();
        String subject = shareConfig.getSubject();
        String shareSource= shareConfig.getSource();

        if ( !TextUtils.isEmpty(subject) && subject.contains("{forum_title}")) {
            subject = subject.replace("{forum_title}", forum.getTitle());
        }

        if ( !TextUtils.isEmpty(shareLink) && shareLink.contains("{forum_sharelink}")) {
            shareLink = shareLink.replace("{forum_sharelink}", forum.getShareLink());
        }

        if (!TextUtils.isEmpty(body)) {

            if (body.contains("{forum_title}")) {
                body = body.replace("{forum_title}", forum.getTitle());
            }

            if (body.contains("{forum_abstract}")) {
                body = body.replace("{forum_abstract}", forum.getAbstrac());
            }

            if (body.contains("{forum_sharelink}")) {
                body = body.replace("{forum_sharelink}", forum.getShareLink());
            }
        }

        Share share = new Share();
        share.setCommentId(forum.getId());
        share.setSource(shareSource);
        share.setImageUrl(forum.getImgUrl());
        share.setTarget(shareConfig.getTarget());
        share.setSubject(subject);
        share.setBody(body);
        share.setShareLink(shareLink);
        share.setIncludePic(shareConfig.isIncludePic());

        return share;
    }

    /**
     * 商品dialog分享对象
     * @param product 商品
     * @param shareConfig 分享的总配置
     * @return 商品dialog分享对象
     */
    public static Share getShopItemShare(Product product, ShareConfig shareConfig){

        // Shop items are the only source with a {shopitem_price} placeholder. The product name
        // fills the title placeholders and getIntro fills the abstract.
        String body = shareConfig.getBody();
        String shareLink = shareConfig.getShareLink();
        String subject = shareConfig.getSubject();
        String shareSource= shareConfig.getSource();

        if ( !TextUtils.isEmpty(subject) && subject.contains("{shopitem_title}")) {
            subject = subject.replace("{shopitem_title}", product.getName());
        }

        if ( !TextUtils.isEmpty(shareLink) && shareLink.contains("{shopitem_sharelink}")) {
            shareLink = shareLink.replace("{shopitem_sharelink}", product.getShareLink());
        }

        if (!TextUtils.isEmpty(body)) {

            if (body.contains("{shopitem_title}")) {
                body = body.replace("{shopitem_title}", product.getName());
            }

            if (body.contains("{shopitem_abstract}")) {
                body = body.replace("{shopitem_abstract}", product.getIntro());
            }

            if (body.contains("{shopitem_price}")) {
                body = body.replace("{shopitem_price}", product.getPrice());
            }

            if (body.contains("{shopitem_sharelink}")) {
                body = body.replace("{shopitem_sharelink}", product.getShareLink());
            }

            if (body.contains("{shopitem_fullcontent}")) {
                body = body.replace("{shopitem_fullcontent}", product.getFullContent());
            }
        }

        Share share = new Share();
        share.setCommentId(product.getId());
        share.setSource(shareSource);
        share.setImageUrl(product.getImageUrl());
        share.setTarget(shareConfig.getTarget());
        share.setSubject(subject);
        share.setBody(body);
        share.setShareLink(shareLink);
        share.setIncludePic(shareConfig.isIncludePic());

        return share;
    }

    /**
     * 试用商品dialog分享对象
     * @param product 商品
     * @param shareConfig 分享的总配置
     * @return 商品dialog分享对象
     */
    public static Share getTrialProductShare(Product product, ShareConfig shareConfig){

        // Trial products use the {product_*} placeholders and have no price placeholder, though
        // the same Product getters feed both this builder and the shop builder.
        String body = shareConfig.getBody();
        String shareLink = shareConfig.getShareLink();
        String subject = shareConfig.getSubject();
        String shareSource= shareConfig.getSource();

        if ( !TextUtils.isEmpty(subject) && subject.contains("{product_title}")) {
            subject = subject.replace("{product_title}", product.getName());
        }

        if ( !TextUtils.isEmpty(shareLink) && shareLink.contains("{product_sharelink}")) {
            shareLink = shareLink.replace("{product_sharelink}", product.getShareLink());
        }

        if (!TextUtils.isEmpty(body)) {

            if (body.contains("{product_title}")) {
                body = body.replace("{product_title}", product.getName());
            }

            if (body.contains("{product_abstract}")) {
                body = body.replace("{product_abstract}", product.getIntro());
            }


            if (body.contains("{product_sharelink}")) {
                body = body.replace("{product_sharelink}", product.getShareLink());
            }

            if (body.contains("{product_fullcontent}")) {
                body = body.replace("{product_fullcontent}", product.getFullContent());
            }
        }

        Share share = new Share();
        share.setCommentId(product.getId());
        share.setSource(shareSource);
        share.setImageUrl(product.getImageUrl());
        share.setTarget(shareConfig.getTarget());
        share.setSubject(subject);
        share.setBody(body);
        share.setShareLink(shareLink);
        share.setIncludePic(shareConfig.isIncludePic());

        return share;

    }

    /**
     * 获取总的配置信息
     * @return 分享的总配置
     */
    public static ShareConfigWraper getShareConfigWraper(){
        // The cached object stored under the key shareConfig is tried first. Only when it is
        // absent is the JSON string from Utility.getFromAssets parsed. A parsed wrapper is not
        // stored back, so while the cache is empty every call parses again. Any exception is
        // printed and swallowed, leaving the result null, and the methods below call methods on
        // the result directly.
        ShareConfigWraper wraper=(ShareConfigWraper) Utility.loadObj("shareConfig", WeibaoApplication.mContext);
        if(wraper==null){
            String channelJson = Utility.getFromAssets(WeibaoApplication.mContext);
            JSONObject jsonRoot = null;
            try {
                jsonRoot = new JSONObject(channelJson);
                wraper = ShareConfig.constructWapperShareConfig(jsonRoot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return wraper;
    }

    public static ShareConfigWraper getExpoList(){
        // Returns the full share configuration wrapper, the same object getShareConfigWraper
        // gives.
        return getShareConfigWraper();

    }

    /**
     * 获取展会有关的数据
     * @return 展会有关的总配置
     */
    public static ExpoCompanyTypeWrapper getExpoCompanyTypeWrapper(){
        // Expo company types travel inside the share configuration wrapper, so each call reloads
        // that wrapper first.
        ShareConfigWraper wraper = getShareConfigWraper();
        return wraper.getExpoCompanyTypeWrapper();
    }

    /**
     * 获取新浪微博Appkey
     * @return 新浪微博Appkey
     */
    public static String getSinaAppkey(){
        // The Sina app key is read from a freshly loaded wrapper on each call; nothing is cached
        // in this class.
        ShareConfigWraper wraper = getShareConfigWraper();
        return wraper.getSinaAppKey();
    }

    /**
     * 获取新浪微博App CallBack
     * @return 新浪微博App CallBack
     */
    public static String getSinaAppCallBack(){
        // The Sina callback is read from the same wrapper, which is also loaded anew on each call.
        ShareConfigWraper wraper = getShareConfigWraper();
        return wraper.getSinaCallBack();
    }

    /**
     * 推荐分享对象
     * @return 推荐分享对象
     */
    public static  Map<String,Share>getRecommendShareInfo(){
        // Recommendation configs are copied as they are, with no placeholder filling, because no
        // entity is passed in. Each Share is keyed by its config target, so duplicate targets keep
        // the last config.
        ShareConfigWraper wraper = getShareConfigWraper();
        ArrayList<ShareConfig> shareConfigs = wraper.getRecommendConfigList();
        Map<String, Share> shares = new HashMap<String, Share>();
        for (ShareConfig shareConfig : shareConfigs) {
            String body = shareConfig.getBody();
            String shareLink = shareConfig.getShareLink();
            String subject = shareConfig.getSubject();

            Share share = new Share();
            share.setSource(shareConfig.getSource());
            share.setTarget(shareConfig.getTarget());
            share.setSubject(subject);
            share.setBody(body);
            share.setShareLink(shareLink);
            share.setIncludePic(shareConfig.isIncludePic());
            //邮件为空
            if(shareConfig.getTarget().equals(TARGET_EMAIL)){

            }

            shares.put(shareConfig.getTarget(), share);
        }
        return shares;
    }



    /**
     * 文章评论分享对象
     * @return 文章评论分享对象
     */
    public static  Map<String,Share>getCommentShareInfo(Article article,String comment){
        // Uses the comment-specific config list and fills the article placeholders plus
        // {comments_content}. No source is set on these Share objects.
        ShareConfigWraper wraper = getShareConfigWraper();
        ArrayList<ShareConfig> shareConfigs = wraper.getCommentConfigList();
        Map<String, Share> shares = new HashMap<String, Share>();
        for (ShareConfig shareConfig : shareConfigs) {
            String body = shareConfig.getBody();
            String shareLink = shareConfig.getShareLink();
            String subject = shareConfig.getSubject();

            if ( !TextUtils.isEmpty(subject) && subject.contains("{article_title}")) {
                subject = subject.replace("{article_title}", article.getTitle());
            }

            if ( !TextUtils.isEmpty(shareLink) && shareLink.contains("{article_sharelink}")) {
                shareLink = shareLink.replace("{article_sharelink}", article.getShareLink());
            }

            if (!TextUtils.isEmpty(body)) {
                // The comment is inserted first. Any {article_sharelink}, {article_fullcontent} or
                // {article_title} text inside the comment is then replaced by the later steps.
                if (body.contains("{comments_content}")) {
                    body = body.replace("{comments_content}", comment);
                }

                if (body.contains("{article_sharelink}")) {
                    body = body.replace("{article_sharelink}", article.getShareLink());
                }

                if (body.contains("{article_fullcontent}")) {
                    body = body.replace("{article_fullcontent}", article.getContent());
                }

                if (body.contains("{article_title}")) {
                    body = body.replace("{article_title}", article.getTitle());
                }

            }
            Share share = new Share();
            share.setCommentId(article.getArticleId());
            share.setImageUrl(article.getImgUrl());
            share.setTarget(shareConfig.getTarget());
            share.setSubject(subject);
            share.setBody(body);
            share.setShareLink(shareLink);
            share.setIncludePic(shareConfig.isIncludePic());

            shares.put(shareConfig.getTarget(), share);

        }
        return shares;
    }

    /**
     * 分享
     * @param context activity(Context)
     * @param listener 响应事件
     * @param list 需要展示的分享列表
     * @return 分享pop
     */
    public static PopupWindow doShare(final Context context, AdapterView.OnItemClickListener listener, ArrayList<ShowShare> list){
        // Builds the popup but does not show it; the caller shows the returned window. The item
        // listener passed in receives every grid click unchanged.
        View layout = LayoutInflater.from(context).inflate(R.layout.share_pop, null);
        // -1 and -2 are the platform's MATCH_PARENT and WRAP_CONTENT values, so the popup spans
        // the full width and is as tall as its content.
        final PopupWindow pop = new PopupWindow(layout,-1, -2);
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setAnimationStyle(R.style.AnimationFade);
        // Color 0 is fully transparent, so the background adds nothing visible. It is set together
        // with setOutsideTouchable and setFocusable.
        ColorDrawable dw = new ColorDrawable(0);
        pop.setBackgroundDrawable(dw);

        GridView gvShare= (GridView) layout.findViewById(R.id.gv_share);
        ShareAdapter adapter = new ShareAdapter(context, list);
        gvShare.setAdapter(adapter);
        gvShare.setOnItemClickListener(listener);
        Button btnBack= (Button) layout.findViewById(R.id.btn_back);
        // The back button only dismisses the popup. pop is final so this anonymous listener can
        // capture it.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                if(pop.isShowing()){
                    pop.dismiss();
                }
            }
        });
        return pop;
    }

    /**
     * 获取展示分享的列表
     * @param context activity(Context)
     * @param type 对象类型
     * @return 展示分享的列表
     */
    public static ArrayList<ShowShare> getShowShareItem(Context context, int type){
        // Entries are added in display order. WeChat and Moments come first, only if the
        // com.tencent.mm package is installed. Sina, Tencent Weibo and email always follow, then
        // QQ, then a copy entry. Example: type SHARE_ITEM_TYPE_FORUM, WeChat not installed and QQ
        // valid gives Sina, Tencent Weibo, email and QQ.
        ArrayList<ShowShare> list = new ArrayList<ShowShare>();
        if(validateApp(context,"com.tencent.mm")){
            list.add(new ShowShare(R.drawable.icon_share_weichat, "微信", SHARE_WEIXIN));
	        list.add(new ShowShare(R.drawable.icon_share_weichat_frend, "微信朋友圈", SHARE_WEIXIN_CIRCLE));
        }

        list.add(new ShowShare(R.drawable.icon_share_sinaweibo, "新浪微博", SHARE_SINA_WEIBO));
        list.add(new ShowShare(R.drawable.icon_share_tencentweibo, "腾讯微博", SHARE_QQ_WEIBO));
        list.add(new ShowShare(R.drawable.icon_share_email, "邮件", SHARE_EMAIL));
	    // Read-later items never offer QQ. For them validatePlatform is not even called, because
	    // the type test short-circuits first.
	    if(type!=ShareUtil.SHARE_ITEM_TYPE_READERLATER && ShareUtil.validatePlatform("QQ",context)){
		    list.add(new ShowShare(R.drawable.icon_share_qq, "QQ", SHARE_QQ));
	    }

        // Only news and article items get a copy entry. The two entries have different labels but
        // the same SHARE_COPY id.
        if (type==ShareUtil.SHARE_ITEM_TYPE_NEWS) {
            list.add(new ShowShare(R.drawable.icon_share_copy, "复制微报", SHARE_COPY));
        }else if(type==ShareUtil.SHARE_ITEM_TYPE_ARTICLE){
            list.add(new ShowShare(R.drawable.icon_share_copy, "复制文章链接", SHARE_COPY));
        }
        return list;
    }

    /**
     * 获取展示分享的列表(App推荐的)
     * @param context activity(Context)
     * @return 展示分享的列表
     */
    public static ArrayList<ShowShare> getShowShareItemAppRecommend(Context context){
        // Unlike getShowShareItem, Sina and Tencent Weibo are also gated by validatePlatform here.
        // Email is always present and always last.
        ArrayList<ShowShare> list = new ArrayList<ShowShare>();
        if(validateApp(context, "com.tencent.mm")){
            list.add(new ShowShare(R.drawable.icon_share_weichat, "微信", SHARE_WEIXIN));
            list.add(new ShowShare(R.drawable.icon_share_weichat_frend, "微信朋友圈", SHARE_WEIXIN_CIRCLE));
        }
        if(validatePlatform( "SinaWeibo",context)){
            list.add(new ShowShare(R.drawable.icon_share_sinaweibo, "新浪微博", SHARE_SINA_WEIBO));
        }
        if(validatePlatform( "TencentWeibo",context)){
            list.add(new ShowShare(R.drawable.icon_share_tencentweibo, "腾讯微博", SHARE_QQ_WEIBO));
        }
        if(validatePlatform("QQ",context)){
            list.add(new ShowShare(R.drawable.icon_share_qq, "QQ", SHARE_QQ));
        }
        list.add(new ShowShare(R.drawable.icon_share_email, "邮件", SHARE_EMAIL));

        return list;
    }


    /**
     * app是否已经安装
     * @param context activity(Context)
     * @param packagename 包名
     * @return true 已经安装
     */
    public static boolean validateApp(Context context, String packagename) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed. That
        // case prints the trace and returns false.
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }



	/**
	 * 平台是否已经安装
	 * @param platformName 例如 QQ
	 * @param context activity(Context)
	 * @return true 已经安装
	 */
	public static boolean validatePlatform(String platformName,Context context) {
		// Returns the isValid result of the ShareSDK Platform with this name. This class passes
		// the names QQ, SinaWeibo and TencentWeibo.
		Platform platform = ShareSDK.getPlatform(context,platformName );
		return platform.isValid();
	}



    /**
     * 分享到微博(新浪和腾讯)
     * @param content 分享内容
     * @param imageUrl 图片地址
     * @param platform 微博的平台名
     * @param paListener 监听事件
     */
    public static void shareToWeibo(String content, String imageUrl, String platform, PlatformActionListener paListener) {
        Platform.ShareParams sp;
        Platform p;

        // Only the exact name SinaWeibo selects Sina. Any other string, not just TencentWeibo,
        // posts to Tencent Weibo.
        if(platform.equals("SinaWeibo")){
            sp = new SinaWeibo.ShareParams();
            p= ShareSDK.getPlatform(WeibaoApplication.mContext, "SinaWeibo");
            // On Sina, every occurrence of tencentWeiboName in the text becomes sinaWeiboName;
            // Tencent posts keep the text unchanged.
            content=content.replace(tencentWeiboName,sinaWeiboName);
        }
        else{
            sp = new TencentWeibo.ShareParams();
            p= ShareSDK.getPlatform(WeibaoApplication.mContext, "TencentWeibo");
        }

        sp.text = content;
        // An image is attached only when three things hold: the URL is non-empty, it is not the
        // literal string null, and the path lookFile returns for it exists on disk. Otherwise the
        // text is shared alone.
        if (!TextUtils.isEmpty(imageUrl)&&!("null".equals(imageUrl))) {
            String path = WeibaoApplication.mImageCacheManager.getImageManager().lookFile(imageUrl);
            File file = new File(path);
            if (file.exists()) {
                sp.imagePath = path;
            }
        }
        // The listener is attached before share is called, so it is in place to receive the
        // outcome of this share.
        p.setPlatformActionListener(paListener);
        p.share(sp);
    }

    /**
     * 分享到微博(新浪和腾讯)
     * @param content 分享内容
     * @param imageUri 图片地址
     * @param platform 微博的平台名
     * @param paListener 监听事件
     */
    public static void shareToWeibo(String content, Uri imageUri, String platform, PlatformActionListener paListener) {
        Platform.ShareParams sp;
        Platform p;

        // Platform choice and the name swap match the URL overload.
        if(platform.equals("SinaWeibo")){
            sp = new SinaWeibo.ShareParams();
            p= ShareSDK.getPlatform(WeibaoApplication.mContext, "SinaWeibo");
            content=content.replace(tencentWeiboName,sinaWeiboName);
        }
        else{
            sp = new TencentWeibo.ShareParams();
            p= ShareSDK.getPlatform(WeibaoApplication.mContext, "TencentWeibo");
        }

        sp.text = content;
        // The Uri path is used directly as the image path, with no check that the file exists.
        if (imageUri!=null) {
            sp.imagePath = imageUri.getPath();
        }
        p.setPlatformActionListener(paListener);
        p.share(sp);
    }

    /**
     * 分享到QQ空间
     * @param title 分享的标题
     * @param shareLink 分享的link
     * @param comment 对分享内容的评论
     * @param content 分享的内容
     * @param imageUrl 图片url
     * @param paListener 监听事件
     */
    public static void shareToQzone(String title,String shareLink,String comment,String content, String imageUrl,PlatformActionListener paListener) {
        QZone.ShareParams sp = new QZone.ShareParams();

        // An empty title and an empty link each fall back to a fixed default. Comment and image
        // are only set when non-empty, and the text is assigned as given, even when empty.
        if (!TextUtils.isEmpty(title)) {
            sp.title=title;
        }else{
            sp.title="妈妈圈微报";
        }

        if (!TextUtils.isEmpty(shareLink)) {
            sp.titleUrl=shareLink;
        }else{
            sp.titleUrl="http://www.app.example/home/index.htm";
        }


        sp.text= content;

        if (!TextUtils.isEmpty(comment)) {
            sp.comment=comment;
        }


        if (!TextUtils.isEmpty(imageUrl)) {
            sp.imageUrl=imageUrl;
        }


        Platform qzone = ShareSDK.getPlatform (WeibaoApplication.mContext, "QZone");
        qzone.setPlatformActionListener(paListener);
        qzone.share(sp);
    }

    /**
     * 分享到微信
     * @param title 标题
     * @param text 正文
     * @param url 链接
     * @param imageUrl 图片
     */
    public static void shareToWechat(String title,String text,String url,String imageUrl) {
        // initSDK runs before getPlatform on every call. No PlatformActionListener is attached, so
        // the caller gets no result callback from this share.
        ShareSDK.initSDK(WeibaoApplication.mContext);
        Platform plat = ShareSDK.getPlatform (WeibaoApplication.mContext, "Wechat");
        Wechat.ShareParams sp = new Wechat.ShareParams();

        sp.title=title;
        sp.text= text;
        sp.shareType = 4;
        if (!TextUtils.isEmpty(url)) {
            sp.url=url;
        }


        // A non-empty image URL is resolved to its local cache path without checking that the file
        // exists. With no URL, the app icon resource is sent as image data instead.
        if (!TextUtils.isEmpty(imageUrl)) {
            String path = WeibaoApplication.mImageCacheManager.getImageManager().lookFile(imageUrl);
            sp.imagePath=path;
        }else{
            sp.imageData= Utility.getBitmapResources(R.drawable.icon);
        }

        plat.share(sp);
    }


    /**
     * 分享到朋友圈
     * @param title 标题
     * @param text 正文
     * @param url 链接
     * @param imageUrl 图片
     */
    public static void shareWechatMoments(String title,String text,String url,String imageUrl) {
        // Runs the same steps as shareToWechat, but on the WechatMoments platform, with the same
        // image fallback and no result listener.
        ShareSDK.initSDK(WeibaoApplication.mContext);
        Platform plat = ShareSDK.getPlatform (WeibaoApplication.mContext, "WechatMoments");
        WechatMoments.ShareParams sp = new WechatMoments.ShareParams();

        sp.title=  text;
        sp.text= text;
        sp.shareType = 4;
        if (!TextUtils.isEmpty(url)) {
            sp.url=url;
        }


        if (!TextUtils.isEmpty(imageUrl)) {
            String path = WeibaoApplication.mImageCacheManager.getImageManager().lookFile(imageUrl);
            sp.imagePath=path;
        }else{
            sp.imageData= Utility.getBitmapResources(R.drawable.icon);
        }

        plat.share(sp);
    }

    /**
     * 分享到QQ
     * @param title 标题
     * @param shareLink 链接
     * @param text 正文
     * @param imageUrl 图片
     */
    public static void shareToQQ(String title,String shareLink,String text,String imageUrl) {
        // Title, link and text are set without checks. A missing image URL falls back to a fixed
        // remote icon URL instead of local image data.
        ShareSDK.initSDK(WeibaoApplication.mContext);
        Platform plat = ShareSDK.getPlatform (WeibaoApplication.mContext, "QQ");
        QQ.ShareParams sp = new QQ.ShareParams();

        sp.title=  title;
        sp.titleUrl= shareLink;
        sp.text=text;

        if (!TextUtils.isEmpty(imageUrl)) {
            String path = WeibaoApplication.mImageCacheManager.getImageManager().lookFile(imageUrl);
            sp.imagePath=path;
        }else{
            sp.imageUrl= "http://static.app.example/image/app_icon.png";
        }

        plat.share(sp);
    }

    /**
     * 发送到新浪微博
     * @param content 分享内容
     * @param imageUrl 图片地址
     * @param listener 监听
     */
    public static void sendToSinaWeibo(String content, String imageUrl, RequestListener listener) {
        // The token and its expiry come from Preferences, with the expiry converted to a string
        // for the Oauth2AccessToken constructor. With an image URL, the cached file path is
        // uploaded along with the text; without one, a text-only update is sent. The two empty
        // strings fill the call's remaining optional arguments.
        Oauth2AccessToken accessToken = new Oauth2AccessToken(
                Preferences.getSnsAccesstoken(),
                String.valueOf(Preferences.getSnsExpiresIn()));
        StatusesAPI statusesAPI = new StatusesAPI(accessToken);
        if (!TextUtils.isEmpty(imageUrl)) {
            String path = WeibaoApplication.mImageCacheManager.getImageManager().lookFile(imageUrl);
            statusesAPI.upload(content, path, "", "", listener);
        } else {
            statusesAPI.update(content, "", "", listener);
        }
    }

    /**
     * 发送到新浪微博
     * @param content 分享内容
     * @param imageUri 图片uri
     * @param listener 监听
     */
    public static void sendToSinaWeibo(String content, Uri imageUri, RequestListener listener) {
        Oauth2AccessToken accessToken = new Oauth2AccessToken(
                Preferences.getSnsAccesstoken(),
                String.valueOf(Preferences.getSnsExpiresIn()));
        StatusesAPI statusesAPI = new StatusesAPI(accessToken);
        // Whether an image is present is judged by the Uri's path. A non-empty path uploads that
        // file, and an empty path sends a text-only update.
        if (!TextUtils.isEmpty(imageUri.getPath())) {
            File file = new File(imageUri.getPath());
            statusesAPI.upload(content, file.getPath(), "", "", listener);
        } else {
            statusesAPI.update(content, "", "", listener);
        }
    }
}
