/*
 * Keeps the app's settings and login state as static accessors over the shared SharedPreferences
 * object WeibaoApplication.mDefaultPref. Most getters read one key with a fixed default, and each
 * setter writes through an editor that is committed synchronously before it returns. Social-login
 * data is kept in two places: setSnsUserToken writes the token, its lifetime, the store time, the
 * user and the provider name here, and also into the ShareSDK platform database; clearSnsUserToken
 * removes the platform account and the same keys. Some public keys are shared between accessors,
 * so a write through one changes what another returns. mDefaultPref must be set before any method
 * that reads or writes preferences runs.
 */
package com.dravivex.mamaweibao.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.sns.Authorization;
import com.dravivex.util.Connectivity;

/**
 * 保存首选项.
 */
public class Preferences {

    /**
     * isTestMode returns this value, which is fixed at build time and not read from preferences.
     */
    public static final boolean DEBUG = false;

    public static final String ACCOUNT_TYPE = "account_type";

    public static final String ACCOUNT_ID = "account_id";

    public static final String SINA_WEIBO_ID = "sina_weibo_id";

    public static final String QQ_WEIBO_ID = "qq_weibo_id";

    public static final String USER_NAME = "user_name";

    public static final String USER_AVATAR = "user_avatar";

    public static final String DEIVCE_TYPE = "device_type";

    public static final String HAS_ACCOUNT = "hasaccount";

    public static final String CNT_AUTHOR = "cnt_author";

    public static final String CNT_TOPIC = "cnt_topic";

    public static final String CNT_FAVORITES_WEIBAO = "cnt_favorites_weibao";

    public static final String CNT_FAVORITES_ARTICLE = "cnt_favorites_article";

    public static final String SESSICON_ID = "session_id";

    public static final String VER_CODE = "versionCode";

    public static final String CONFIG_VER = "config_ver";

    public static final String APP_UPDATE = "appUpdate";

    public static final String CHECK_TIME = "checkTime";

    public static final String PREF_CHECK_UPDATE = "checkupdate";

    public static final String NEXT_CHECK_TIME = "nextCheckTime";

    public static final String ERROR_LOG_ENABLE = "errorlogenable";

    public static final String ERROR_LOG_SUBMIT = "errorlogsubmit";

    /**
     * Holds the access token as a string; setSnsUserToken also copies it into the ShareSDK
     * platform database, and clearSnsUserToken removes it.
     */
    public static final String SNS_ACCESSTOKEN = "access_token";

    /**
     * Stored as a long taken from Authorization.getExpiresIn; getSnsExpiresLeft treats it as
     * seconds and reads 0 when it is missing.
     */
    public static final String SNS_EXPIRES_IN = "expires_in";

    /** When the token was stored, in ms since the epoch; its expires_in counts from then. */
    public static final String SNS_AUTH_TIME = "sns_auth_time";

    /**
     * This is the same key as USER_NAME, so the SNS login name and the account user name are one
     * stored entry: setSnsUserToken overwrites what getUserName returns, and clearSnsUserToken
     * removes it.
     */
    public static final String SNS_USER_NAME = "user_name";

    public static final String SNS_USER_ID = "user_id";

    public static final String SNS_TYPE = "sns_type";

    /**
     * Returned by getSinaWeiboId until setSinaWeiboId stores a value; WEIBO_QQ_ID plays the same
     * role for getQQWeiboId.
     */
    public static final String WEIBO_SINA_ID = "示例账号";

    public static final String WEIBO_QQ_ID = "example_qq";

    /**
     * These private keys can be read and written only through this class's methods, so their
     * defaults (2G mode on, voice on, font size "16", night mode off, uuid "none") are set here
     * and nowhere else.
     */
    private static final String G2_MODE = "2g_mode";

    private static final String VOICE_SWITCH = "voice_switch";

    private static final String FONT_SIZE = "font_size";

    private static final String NIGHT_MODE = "night_mode";

    private static final String UUID = "uuid";

    private static final String VERSION = "version";

    public static final String TEST_MODE = "TEST_MODE";

    /**
     * Read by both getKey and getKeys with the same "none" default, so the two always return the
     * same value.
     */
    public static final String KEYS = "keys";

    /**
     * The three GPS keys are written together in one commit by saveGpsInformation, with the
     * coordinates kept as strings.
     */
    public static final String GPS_LAST_UPDATE_TIME = "gps_last_update_time";
    public static final String GPS_LON = "gps_lon";
    public static final String GPS_LAT = "gps_lat";

    public static final String SYNC_POST = "sync_post";

    /**
     * Writes the login into preferences and into the ShareSDK platform that matches the provider
     * name: "Sina" maps to SinaWeibo, "Tencent" to TencentWeibo, and any other name to QQ. The
     * current time is stored with the expiry so that getSnsExpiresLeft can count from it.
     */
    public static void setSnsUserToken(Authorization oauth) {
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        editor.putString(SNS_ACCESSTOKEN, oauth.getAccessToken());
        editor.putLong(SNS_EXPIRES_IN, oauth.getExpiresIn());
        editor.putLong(SNS_AUTH_TIME, System.currentTimeMillis());
        editor.putString(SNS_USER_NAME, oauth.getUserName());
        editor.putString(SNS_USER_ID, oauth.getUserId());
        editor.putString(SNS_TYPE, oauth.getoAuthConfig().getSnsProvider().toString());
        Platform platform;
        if (oauth.getoAuthConfig().getSnsProvider().toString().equals("Sina")) {
            platform = ShareSDK.getPlatform(WeibaoApplication.mContext, "SinaWeibo");
        } else if (oauth.getoAuthConfig().getSnsProvider().toString().equals("Tencent")) {
            platform = ShareSDK.getPlatform(WeibaoApplication.mContext, "TencentWeibo");
        } else {
            platform = ShareSDK.getPlatform(WeibaoApplication.mContext, "QQ");
        }
        // The ShareSDK copy also gets the access secret and a "nickname" entry, neither of which
        // is kept in preferences. These writes happen before the editor is committed, so if one of
        // them throws, the preferences are left unchanged.
        PlatformDb db = platform.getDb();
        db.putExpiresIn(oauth.getExpiresIn());
        db.putToken(oauth.getAccessToken());
        db.putTokenSecret(oauth.getAccessSecret());
        db.putUserId(oauth.getUserId());
        db.put("nickname", oauth.getUserName());
        editor.commit();
    }

    /**
     * Removes the ShareSDK account for the stored provider and then the SNS keys. If the provider
     * name is something other than Sina, QQ or Tencent, or there is none, the ShareSDK step is
     * skipped but the keys are still cleared. Because SNS_USER_NAME equals USER_NAME, this also
     * empties getUserName, and the avatar is removed as well.
     */
    public static void clearSnsUserToken() {
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        Platform platform = null;
        if (getSnsType() != null) {
            if (getSnsType().equals("Sina")) {
                platform = ShareSDK.getPlatform(WeibaoApplication.mContext, "SinaWeibo");
                platform.removeAccount();
            } else if (getSnsType().equals("QQ")) {
                platform = ShareSDK.getPlatform(WeibaoApplication.mContext, "QQ");
                platform.removeAccount();
            } else if (getSnsType().equals("Tencent")) {
                platform = ShareSDK.getPlatform(WeibaoApplication.mContext, "TencentWeibo");
                platform.removeAccount();
            }
        }
        editor.remove(SNS_ACCESSTOKEN);
        editor.remove(SNS_EXPIRES_IN);
        editor.remove(SNS_AUTH_TIME);
        editor.remove(SNS_USER_NAME);
        editor.remove(SNS_USER_ID);
        editor.remove(SNS_TYPE);
        editor.remove(USER_AVATAR);
        editor.commit();
    }

    public static String getSnsAccesstoken() {
        return WeibaoApplication.mDefaultPref.getString(SNS_ACCESSTOKEN, null);
    }

    public static long getSnsExpiresIn() {
        return WeibaoApplication.mDefaultPref.getLong(SNS_EXPIRES_IN, 0);
    }

    /** The seconds left of the stored token's lifetime, counted from when it was stored. */
    public static long getSnsExpiresLeft() {
        // Subtracts the whole seconds elapsed since the token was stored from its lifetime.
        // Example: expires_in 7200, stored 1,800,000 ms ago, gives 7200 - 1800 = 5400. If nothing
        // was ever stored, both values read as 0, so the result is a large negative number.
        return getSnsExpiresIn() - (System.currentTimeMillis() - WeibaoApplication.mDefaultPref.getLong(SNS_AUTH_TIME, 0)) / 1000;
    }

    /**
     * Reads USER_NAME, which is the same key as SNS_USER_NAME, so it returns the name that
     * setSnsUserToken stored, or null if there is none.
     */
    public static String getSnsUserName() {
        return WeibaoApplication.mDefaultPref.getString(USER_NAME, null);
    }

    public static String getSnsUserId() {
        return WeibaoApplication.mDefaultPref.getString(SNS_USER_ID, null);
    }

    public static String getSnsType() {
        return WeibaoApplication.mDefaultPref.getString(SNS_TYPE, null);
    }

    /**
     * 获取上次的字体大小.
     */
    public static String getFontSize() {
        // The size is kept as a string, and "16" is returned until setFontSize stores another
        // value.
        return WeibaoApplication.mDefaultPref.getString(FONT_SIZE, "16");
    }

    /**
     * 设置字体大小.
     *
     * @param size 字体大小
     */
    public static void setFontSize(String size) {
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        editor.putString(FONT_SIZE, size);
        editor.commit();
    }

    /**
     * 2g网络模式是否开启.
     */
    public static boolean isG2Mode(Context context) {
        // On WiFi the result is false whatever is stored; the comparison is an exact,
        // case-sensitive match against "WiFi". On any other mode it returns the stored setting,
        // which defaults to true. getG2Mode returns the stored setting without checking the
        // connection.
        String modeText = Connectivity.getConnectionMode(context);
        if (modeText.equals("WiFi")) {
            return false;
        }
        return WeibaoApplication.mDefaultPref.getBoolean(G2_MODE, true);
    }

    /**
     * 获取2g网络模式设置.
     */
    public static boolean getG2Mode() {
        return WeibaoApplication.mDefaultPref.getBoolean(G2_MODE, true);
    }

    public static void setG2Mode(boolean mode) {
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        editor.putBoolean(G2_MODE, mode);
        editor.commit();
    }

    /**
     * 是否开启声音.
     */
    public static boolean isVoiceOpen() {
        return WeibaoApplication.mDefaultPref.getBoolean(VOICE_SWITCH, true);
    }

    /**
     * 设置是否开启声音.
     *
     * @param enable 是否开启
     */
    public static void setVoiceSwitch(boolean enable) {
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        editor.putBoolean(VOICE_SWITCH, enable);
        editor.commit();
    }

    /**
     * 是否允许同步.
     *
     * @return 同步
     */
    public static boolean isSyncPost() {
        return WeibaoApplication.mDefaultPref.getBoolean(SYNC_POST, false);
    }

    /**
     * 夜间模式.
     */
    public static boolean isNightModel() {
        return WeibaoApplication.mDefaultPref.getBoolean(NIGHT_MODE, false);
    }

    /**
     * 设置夜间模式.
     *
     * @param isNightMode 是否是夜间模式
     */
    public static void setNightMode(boolean isNightMode) {
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        editor.putBoolean(NIGHT_MODE, isNightMode);
        editor.commit();
    }


    /**
     * 推送开启.
     */
    public static boolean isEnablePush() {
        return true;
    }

    public static String getKey() {
        return WeibaoApplication.mDefaultPref.getString(KEYS, "none");
    }

    public static void setKey(String key) {
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        editor.putString(KEYS, key);
        editor.commit();
    }

    public static boolean isTestMode() {
        return DEBUG;
    }

    public static void setTestMode(boolean isTestMode) {
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        editor.putBoolean(TEST_MODE, isTestMode);
        editor.commit();
    }

    public static String getUUID() {
        // "none" is returned until saveUUID stores a value.
        return WeibaoApplication.mDefaultPref.getString(UUID, "none");
    }

    public static void saveUUID(String uuid) {
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        editor.putString(UUID, uuid);
        editor.commit();
    }

    public static String getKeys() {
        return WeibaoApplication.mDefaultPref.getString(KEYS, "none");
    }

    public static int getAccountType() {
        return WeibaoApplication.mDefaultPref.getInt(ACCOUNT_TYPE, 0);
    }

    public static String getAccountId() {
        // Unlike the SNS getters, which default to null, these account string getters return an
        // empty string when the key is missing, and the numeric ones return 0.
        return WeibaoApplication.mDefaultPref.getString(ACCOUNT_ID, "");
    }

    public static String getUserName() {
        return WeibaoApplication.mDefaultPref.getString(USER_NAME, "");
    }

    public static String getUserAvatar() {
        return WeibaoApplication.mDefaultPref.getString(USER_AVATAR, "");
    }

    public static int getDeivceType() {
        return WeibaoApplication.mDefaultPref.getInt(DEIVCE_TYPE, 0);
    }

    public static boolean getHasAccount() {
        return WeibaoApplication.mDefaultPref.getBoolean(HAS_ACCOUNT, false);
    }

    public static int getCntAuthor() {
        return WeibaoApplication.mDefaultPref.getInt(CNT_AUTHOR, 0);
    }

    public static int getCntTopic() {
        return WeibaoApplication.mDefaultPref.getInt(CNT_TOPIC, 0);
    }

    public static int getCntFavoritesWeibao() {
        return WeibaoApplication.mDefaultPref.getInt(CNT_FAVORITES_WEIBAO, 0);
    }

    public static int getCntFavoritesArticle() {
        return WeibaoApplication.mDefaultPref.getInt(CNT_FAVORITES_ARTICLE, 0);
    }

    public static long getSessiconId() {
        return WeibaoApplication.mDefaultPref.getLong(SESSICON_ID, 0);
    }

    public static long getConfigVer() {
        return WeibaoApplication.mDefaultPref.getLong(CONFIG_VER, 0);
    }

    public static boolean isSubmitErrorLog() {
        return WeibaoApplication.mDefaultPref.getBoolean(ERROR_LOG_SUBMIT, false);
    }

    //设置新浪微号
    public static void setSinaWeiboId(String sinaWeiboId) {
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        editor.putString(SINA_WEIBO_ID, sinaWeiboId);
        editor.commit();
    }

    //获取新浪微号
    public static String getSinaWeiboId() {
        return WeibaoApplication.mDefaultPref.getString(SINA_WEIBO_ID, WEIBO_SINA_ID);
    }

    public static void setQQWeiboId(String qqId) {
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        editor.putString(QQ_WEIBO_ID, qqId);
        editor.commit();
    }

    public static String getQQWeiboId() {
        return WeibaoApplication.mDefaultPref.getString(QQ_WEIBO_ID, WEIBO_QQ_ID);
    }

    //获取最后一次更新定位的时间加一天
    public static Long getGpsLastUpdateTime() {
        // Returns the time one day after the last saved fix. Example: a fix saved at 1,000,000 ms
        // gives 1,000,000 + 86,400,000 = 87,400,000. If no fix was ever saved, the stored time
        // reads as 0 and the result is 86,400,000, which lies far in the past.
        long gpsLatstUpdateTime = WeibaoApplication.mDefaultPref.getLong(GPS_LAST_UPDATE_TIME,0);
        return DateUtils.DAY_IN_MILLIS+gpsLatstUpdateTime;
    }

    //保存经纬度信息
    public static void saveGpsInformation(String longitude, String latitude) {
        // The timestamp is taken at save time and written in the same commit as the coordinates,
        // so getGpsLastUpdateTime counts from the most recently saved pair.
        SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
        editor.putString(GPS_LON, longitude);
        editor.putString(GPS_LAT, latitude);
        editor.putLong(GPS_LAST_UPDATE_TIME, System.currentTimeMillis());
        editor.commit();
    }
}
