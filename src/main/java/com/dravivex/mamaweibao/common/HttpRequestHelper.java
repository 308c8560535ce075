/*
 * Wraps every call the app makes to its own JSON API, to the image upload host and to two
 * microblog SDKs behind one object. Most public methods follow one path: they gather arguments
 * into a RequestParameters list or a JSONObject, hand them to the private get or post helpers,
 * which forward to one shared HttpClientPro, and then wrap the parsed JSON reply in an entity such
 * as Message, Account, Topic or VendorWapper. Base URLs live in mutable static fields that
 * getInstance may switch to development hosts, so the endpoint every later call reaches depends on
 * the test-mode flag when getInstance last ran. Private helpers for percent-encoding, the channel
 * name and the app version feed values into the request bodies.
 */
package com.dravivex.mamaweibao.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.dravivex.http.HttpClientPro;
import com.dravivex.http.RequestParameters;
import com.dravivex.http.ResponsePro;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.entity.Account;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.entity.Topic;
import com.dravivex.mamaweibao.entity.UserInfo;
import com.dravivex.mamaweibao.entity.Vendor;
import com.dravivex.mamaweibao.entity.VendorWapper;
import com.dravivex.qiniu.QiNiuResult;
import com.dravivex.qiniu.QiNiuToken;
import com.dravivex.util.DeviceUtil;
import com.dravivex.util.Utility;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Methods declare throws Exception and pass client, encoding and JSON failures straight to the
 * caller; only getSource and getAppVersionName catch anything, and both fall back to a default
 * value instead of failing the request.
 */
public class HttpRequestHelper {

    /**
     * Created once per instance in the constructor, so every request made through one helper goes
     * through this same HttpClientPro object.
     */
    private HttpClientPro mHttpClient;

    /**
     * Used for package-manager lookups (channel meta-data, version name) and for the device UUID
     * in register; for the cached instance this is the Context passed to the first getInstance
     * call.
     */
    private Context mContext;

    /**
     * Source of the device facts (IDs, model, screen size, operator, MAC address) that register,
     * login, session and getBannerAd copy into their request bodies.
     */
    private DeviceUtil mDeviceUtil;
    /**
     * Development API root; getInstance copies it into BASE_URL whenever Preferences reports test
     * mode.
     */
    public static final String BASE_URL_DEV = "http://api-dev.sample-host.example:8030/1.0/";
    /**
     * Shared instance, created lazily by getInstance and then returned to every later caller.
     */
    private static HttpRequestHelper mDataApi;
    public static final String APIVER = "1.0";

    /**
     * Sina open API root; no method shown here builds a URL from it, because the Sina calls go
     * through the SDK's StatusesAPI.
     */
    public static String BASE_WEIBO_URL = "https://api.weibo.com/2/";
    /**
     * Root for most endpoints. It is a mutable static, so reassigning it in getInstance changes
     * the target of every later request on every instance, including instances built directly with
     * the constructor.
     */
    public static String BASE_URL = "http://api.sample-host.example/1.0/";
    /**
     * Root for SNS login and logout and for the page URLs returned by the build* methods,
     * getReadLaterUrl and getAppUpdateUrl; getInstance swaps it with READ_URL_DEV the same way it
     * swaps BASE_URL.
     */
    public static String READ_URL = "http://api.sample-host.example/";
    /**
     * Multipart target for uploadPicture; getInstance never changes it, so uploads go to the same
     * host in test mode.
     */
    public static String UPLOAD_URL = "http://up.qiniu.com/";
    public static final String READ_URL_DEV = "http://api-dev.sample-host.example:8030/";
    /**
     * Log tag used by getSource when the channel meta-data cannot be read.
     */
    public static final String TAG = "DataApi";
    public final String DEF_KEY = "YOUR_DEFAULT_KEY";

    /**
     * Builds a fresh client and DeviceUtil bound to the given context. Unlike getInstance, the
     * constructor leaves the base URLs untouched, so a directly built helper uses whatever roots
     * the static fields hold at the moment.
     */
    public HttpRequestHelper(Context context) {
        mContext = context;
        mHttpClient = new HttpClientPro();
        mDeviceUtil = new DeviceUtil(mContext);
    }

    public static HttpRequestHelper getInstance(Context context) {
        // Creates the shared instance only on the first call; contexts passed on later calls are
        // ignored, so the first caller's Context is kept for as long as the instance lives.
        if (mDataApi == null) {
            mDataApi = new HttpRequestHelper(context);
        }
        // The URL switch runs on every call, not only the first: with test mode on both roots
        // become the development hosts, and with it off each field keeps whatever value it already
        // holds.
        BASE_URL = Preferences.isTestMode() ? BASE_URL_DEV : BASE_URL;
        READ_URL = Preferences.isTestMode() ? READ_URL_DEV : READ_URL;
        return mDataApi;
    }

    /**
     * Form-parameter post with the token flag off; within this class only getStartAd takes this
     * path.
     */
    private ResponsePro post(String url, List<RequestParameters> params) throws Exception {
        return post(url, params, false);
    }

    /**
     * withToken is forwarded unchanged to HttpClientPro.post; what it adds to the request is
     * decided by that client.
     */
    private ResponsePro post(String url, List<RequestParameters> params, boolean withToken) throws Exception {
        return mHttpClient.post(url, params, withToken);
    }

    /**
     * Sends params as the raw request body; callers pass JSONObject.toString() output, a JSON
     * string built elsewhere, or an empty string as getDownloadAds and delComment do.
     */
    private ResponsePro post(String url, String params) throws Exception {
        return mHttpClient.post(url, params);
    }

    /**
     * Query values are encoded by encodeParams. Example: url ending in "articlelist" with p=2,
     * sid=10 and st null becomes "...articlelist?p=2&sid=10&st=", because encode maps null to an
     * empty string. An empty list yields "", and the URL is then sent with no "?".
     */
    private ResponsePro get(String url, List<RequestParameters> parameters) throws Exception {
        String urlWithParameter = url;
        String parameterString = encodeParams(parameters);
        if (parameterString != null && !parameterString.equals("")) {
            urlWithParameter += "?" + parameterString;
        }
        return mHttpClient.get(urlWithParameter);
    }

    /**
     * Sends the URL exactly as given; callers that append ids or query text build the string
     * themselves and nothing here encodes those parts.
     */
    private ResponsePro get(String url) throws Exception {
        return mHttpClient.get(url);
    }

    public Account register(Context c, String oldKey, int old_ver, String old_account_id, String old_account_token)
            throws Exception {
        // The body describes the device together with the previous install's key, version and
        // account fields, so the server can return an Account for this install; the old_*
        // arguments are copied in as the caller passes them.
        JSONObject obj = new JSONObject();
        obj.put("imsi", mDeviceUtil.getSubscriberId());
        obj.put("mfg", getSource());
        obj.put("deviceid", mDeviceUtil.getAndroidId());
        // Utility.getUUID gets mContext, not the c parameter, so the Context stored at
        // construction is what the UUID lookup sees.
        obj.put("uuid", Utility.getUUID(mContext));
        obj.put("ver", getAppVersionName(mContext));
        obj.put("imei", mDeviceUtil.getDeviceId());
        obj.put("model", mDeviceUtil.getModel());
        // The same literal "a1.2" is sent as std by getShareConfig, uploadErrorReport,
        // getUploadToken and buildVendorCityUrl, so changing it here alone would leave the other
        // requests sending the old value.
        obj.put("std", "a1.2");
        obj.put("macaddress", mDeviceUtil.getLocalMacAddress());
        obj.put("osver", mDeviceUtil.getReleaseVersion());
        obj.put("brand", mDeviceUtil.getManufacturer());
        obj.put("telco", mDeviceUtil.getNetworkOperatorName());
        // Height comes first: a display 1920 pixels tall and 1080 wide is reported as "1920x1080".
        obj.put("screensize", mDeviceUtil.getDisplayHeight() + "x" + mDeviceUtil.getDisplayWidth());
        obj.put("dpi", mDeviceUtil.getDpi());
        obj.put("old_key", oldKey);
        obj.put("old_ver", old_ver);
        obj.put("old_account_id", old_account_id);
        obj.put("old_account_token", old_account_token);
        // Posted as a raw JSON string rather than form fields, and the whole parsed reply is
        // handed to the Account constructor.
        ResponsePro res = post(BASE_URL + "account/registerandroid", obj.toString());

        return new Account(res.asJSONObject());
    }

    public Account login(String conn, String source) throws Exception {
        JSONObject obj = new JSONObject();
        // keys is read from Preferences.getKey at call time, so the request carries whatever key
        // was stored before this call, typically by a flow that handled the register reply.
        obj.put("keys", Preferences.getKey());
        obj.put("mfg", getSource());
        obj.put("ver", getAppVersionName(mContext));
        obj.put("osver", mDeviceUtil.getReleaseVersion());
        obj.put("telco", mDeviceUtil.getNetworkOperatorName());
        obj.put("macaddress", mDeviceUtil.getLocalMacAddress());
        obj.put("conn", conn);
        obj.put("source", source);
        ResponsePro res = post(BASE_URL + "account/login", obj.toString());

        return new Account(res.asJSONObject());
    }

    public Message getShareConfig() throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        // Unlike login and session, which read Preferences.getKey into a JSON body, this sends
        // Preferences.getKeys as a query parameter on a GET.
        parameters.add(new RequestParameters("keys", Preferences.getKeys()));
        parameters.add(new RequestParameters("std", "a1.2"));
        ResponsePro res = get(BASE_URL + "account/getconfig", parameters);
        return new Message(res.asJSONObject());
    }

    public Account session(String conn) throws Exception {
        // Builds the same body as login minus the source field; the two methods differ otherwise
        // only in the endpoint they post to.
        JSONObject obj = new JSONObject();
        obj.put("keys", Preferences.getKey());
        obj.put("mfg", getSource());
        obj.put("ver", getAppVersionName(mContext));
        obj.put("osver", mDeviceUtil.getReleaseVersion());
        obj.put("telco", mDeviceUtil.getNetworkOperatorName());
        obj.put("macaddress", mDeviceUtil.getLocalMacAddress());
        obj.put("conn", conn);
        ResponsePro res = post(BASE_URL + "account/session", obj.toString());

        return new Account(res.asJSONObject());
    }

    public Account loginWeibo(String provider, String uid,
                              String username, String token, String conn) throws Exception {
        // provider selects an endpoint under READ_URL rather than BASE_URL: "Sina" and "Tencent"
        // are matched exactly, and any other value, including null, is treated as QQ.
        JSONObject obj = new JSONObject();
        obj.put("keys", Preferences.getKey());
        obj.put("mfg", getSource());
        obj.put("ver", getAppVersionName(mContext));
        obj.put("userid", uid);
        // username is percent-encoded before it enters the JSON, so "a b" reaches the server as
        // "a%20b"; uid and token go in unencoded.
        obj.put("username", encode(username));
        obj.put("usertoken", token);
        obj.put("conn", conn);

        ResponsePro res;
        if ("Sina".equals(provider)) {
            // The Sina branch sends an empty useravatar, while the Tencent branch adds no
            // useravatar key at all.
            obj.put("useravatar", "");
            res = this.post(READ_URL + "sns/weibo/login", obj.toString());
        } else if ("Tencent".equals(provider)) {
            res = this.post(READ_URL + "sns/qweibo/login", obj.toString());
        } else {
            // Uses WeibaoApplication.mContext rather than mContext, and reads the avatar from
            // ShareSDK's "QZone" platform store at call time, so that store must already hold the
            // user's data for a non-empty value.
            obj.put("useravatar", ShareSDK.getPlatform(WeibaoApplication.mContext,
                    "QZone").getDb().getUserIcon());
            res = this.post(READ_URL + "sns/qq/login", obj.toString());
        }
        return new Account(res.asJSONObject());
    }

    public Account logoutWeibo(String provider) throws Exception {
        // The provider names here are "Sina" and "QQ", and every other value, including "Tencent",
        // goes to the qweibo endpoint; loginWeibo instead matches "Tencent" and sends unknown
        // values to QQ, so the two methods route unmatched values differently.
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("keys", Preferences.getKeys()));
        // Both identifiers come from the SNS fields stored in Preferences, not from arguments, so
        // they must reflect the account that is logging out.
        parameters.add(new RequestParameters("user_id", Preferences.getSnsUserId()));

        ResponsePro res;
        if ("Sina".equals(provider)) {
            res = this.get(READ_URL + "sns/weibo/logout", parameters);
        } else if ("QQ".equals(provider)) {
            parameters.add(new RequestParameters("user_name", encode(Preferences.getSnsUserName())));
            res = this.get(READ_URL + "sns/qq/logout", parameters);
        } else {
            parameters.add(new RequestParameters("user_name", encode(Preferences.getSnsUserName())));
            res = this.get(READ_URL + "sns/qweibo/logout", parameters);
        }
        return new Account(res.asJSONObject());
    }

    public Message getExpoHome() throws Exception {
        ResponsePro res = get(BASE_URL + "expo/homepage");
        return new Message(res.asJSONObject());
    }

    public Message getExpoCompanyType(int expoId) throws Exception {
        // expoId is concatenated straight into the query string instead of going through
        // encodeParams; as an int it needs no encoding.
        ResponsePro res = get(BASE_URL + "expo/categoryList?expo_id=" + expoId);
        return new Message(res.asJSONObject());
    }

    public Message getExpoCompanyList(int page, int searchid, String sincetime, int expoid) throws Exception {
        // p, sid and st form the paging triple shared by most list calls in this class; ints
        // become strings by concatenation with "", and a null sincetime is sent as an empty value
        // because encode maps null to "".
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page + ""));
        parameters.add(new RequestParameters("sid", searchid + ""));
        parameters.add(new RequestParameters("st", sincetime));
        parameters.add(new RequestParameters("expo_id", expoid + ""));
        ResponsePro res = get(BASE_URL + "expo/companylist", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getFavExpoCompanyList(int page, int searchid, String sincetime, int expoid) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page + ""));
        parameters.add(new RequestParameters("sid", searchid + ""));
        parameters.add(new RequestParameters("st", sincetime));
        parameters.add(new RequestParameters("expo_id", expoid + ""));
        // Same parameters as getExpoCompanyList; only the endpoint differs, returning the
        // favorited subset.
        ResponsePro res = get(BASE_URL + "expo/CompanyListByFavorite", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getExpoCompanyListByCategory(int page, int searchid, String sincetime, int expoid, int expocategoryid) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page + ""));
        parameters.add(new RequestParameters("sid", searchid + ""));
        parameters.add(new RequestParameters("st", sincetime));
        parameters.add(new RequestParameters("expo_id", expoid + ""));
        // Adds category_id on top of the four parameters the other company-list calls send.
        parameters.add(new RequestParameters("category_id", expocategoryid + ""));
        ResponsePro res = get(BASE_URL + "expo/CompanyListByCategory", parameters);
        return new Message(res.asJSONObject());
    }

    public Message doSearchExpoCompany(
            String keyword, int page, int searchid, String sincetime, int expoid, int categoryid) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("keyword", keyword));
        parameters.add(new RequestParameters("p", page + ""));
        parameters.add(new RequestParameters("sid", searchid + ""));
        parameters.add(new RequestParameters("st", sincetime));
        parameters.add(new RequestParameters("expo_id", expoid + ""));
        ResponsePro res;
        Message message;
        // categoryid 0 means no category filter: the request goes to searchcompany with no
        // category_id. Any other value, negatives included, adds category_id and switches to
        // SearchCompanyWithCategory.
        if (categoryid == 0) {
            res = get(BASE_URL + "expo/searchcompany", parameters);
            message = new Message(res.asJSONObject());
        } else {
            parameters.add(new RequestParameters("category_id", categoryid + ""));
            res = get(BASE_URL + "expo/SearchCompanyWithCategory", parameters);
            message = new Message(res.asJSONObject());
        }
        return message;
    }

    public String buildArticleUrl(long artid) {
        // Only builds a reader-page URL and makes no request; artid 123 yields READ_URL +
        // "read/article/123/", so the host follows the current READ_URL.
        return READ_URL + "read/article/" + artid + "/";
    }

    public Message getArticle(long artid) throws Exception {
        // The id is placed in the path, so the same article can be fetched as JSON here or shown
        // as a page through buildArticleUrl.
        ResponsePro res = get(BASE_URL + "article/" + artid);
        return new Message(res.asJSONObject());
    }

    public Message getArticleList(String page, String searchid, String sincetime) throws Exception {
        // The paging values arrive already as strings and are passed as given, so the caller
        // decides their format.
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "articlelist", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getVideoArticleList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // Same request shape as getArticleList; only the endpoint path differs, and the same holds
        // for the interest and interview lists below.
        ResponsePro res = get(BASE_URL + "articlelist/video", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getInterestArticleList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "articlelist/interest", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getTalkArticleList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "articlelist/interview", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getForumList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // Forum list uses the standard paging triple with no id; per-forum data comes from
        // getForumInfo and getForumThreadList.
        ResponsePro res = get(BASE_URL + "forum/list", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getForumInfo(int id) throws Exception {
        ResponsePro res = get(BASE_URL + "forum/" + id + "/info");
        return new Message(res.asJSONObject());
    }

    public Message getForumThreadList(int id, String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // The forum id goes in the path while paging stays in the query string.
        ResponsePro res = get(BASE_URL + "forum/" + id + "/threadlist", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getForumThreadInfo(int refid, int tid) throws Exception {
        // refid fills the forum segment and tid the thread segment of
        // forum/{refid}/thread/{tid}/info.
        ResponsePro res = get(BASE_URL + "forum/" + refid + "/thread/" + tid + "/info");
        return new Message(res.asJSONObject());
    }

    public Message getSubjectList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // The path is "grouplist" even though the method is named for subjects; group article
        // lists come from getSpecialArticleList and getGroupArticleList.
        ResponsePro res = get(BASE_URL + "grouplist", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getSpecialArticleList(long artid, String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // getSpecialArticleList and getGroupArticleList both take a group id but reach different
        // endpoints, and the latter's path ends with a slash before the query string.
        ResponsePro res = get(BASE_URL + "articlelist/group/" + artid, parameters);
        return new Message(res.asJSONObject());
    }

    public Message getGroupArticleList(long artid, String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "group/" + artid + "/articlelist/", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getExpoNews(long artid, String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // artid here fills the exponews path segment; paging is the usual triple.
        ResponsePro res = get(BASE_URL + "articlelist/exponews/" + artid, parameters);
        return new Message(res.asJSONObject());
    }

    public Message getAuthorArticleList(int autid, String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // The author id sits in the path; the list is paged like the others.
        ResponsePro res = get(BASE_URL + "author/" + autid + "/articlelist", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getAuthorList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // Sends exactly the same request as getHotAuthorList.
        ResponsePro res = get(BASE_URL + "authorlist/hot", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getNewsList(String maxId, String sinceId, String page, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        // Uses a max_id/since_id range together with st and p instead of the sid parameter the
        // other lists send.
        parameters.add(new RequestParameters("max_id", maxId));
        parameters.add(new RequestParameters("since_id", sinceId));
        parameters.add(new RequestParameters("st", sincetime));
        parameters.add(new RequestParameters("p", page));
        ResponsePro res = get(BASE_URL + "weibaolist", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getCommentList(String id, String page, String searchId, String type, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchId));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res;
        // "news" selects the weibao comment list; every other type, null included, falls through
        // to the article comment list.
        if ("news".equals(type)) {
            res = get(BASE_URL + "weibao/" + id + "/commentlist", parameters);
        } else {
            res = get(BASE_URL + "article/" + id + "/commentlist", parameters);
        }
        return new Message(res.asJSONObject());
    }

    public Message getMyMessage(String page, String searchId, String type, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchId));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res;
        // "comment" reads user/commentlist; every other type value reads reply/commentlist.
        if ("comment".equals(type)) {
            res = get(BASE_URL + "user/commentlist", parameters);
        } else {
            res = get(BASE_URL + "reply/commentlist", parameters);
        }
        return new Message(res.asJSONObject());
    }

    public void updateQqWeibo(String content, Context context, HttpCallback mCallBack) {
        // Builds the Tencent account entirely from the SNS token, expiry and user id saved in
        // Preferences; nothing is sent to this app's own API, and the outcome is reported through
        // mCallBack.
        AccountModel am = new AccountModel();
        am.setAccessToken(Preferences.getSnsAccesstoken());
        am.setExpiresIn(Preferences.getSnsExpiresIn());
        am.setOpenID(Preferences.getSnsUserId());

        WeiboAPI weiboAPI = new WeiboAPI(am);

        weiboAPI.addWeibo(context, content, "json", 0.0, 0.0, 1, 0,
                mCallBack, null, 4);
    }

    public void updateSinaWeibo(String content, RequestListener listener) {
        // The stored expiry is turned into a string because this Oauth2AccessToken constructor
        // takes string arguments.
        Oauth2AccessToken accessToken = new Oauth2AccessToken(Preferences.getSnsAccesstoken(),
                String.valueOf(Preferences.getSnsExpiresIn()));
        StatusesAPI statusesAPI = new StatusesAPI(accessToken);
        // The two extra arguments are passed as empty strings, and the result is delivered to
        // listener rather than returned.
        statusesAPI.update(content, "", "", listener);
    }

    public void repostSinaWeibo(long weiboId, String content, RequestListener listener) {
        // Unlike updateSinaWeibo, the token and expiry come from ShareSDK's "SinaWeibo" platform
        // store instead of Preferences, so the two methods depend on different stores being filled
        // in.
        Platform platform = ShareSDK.getPlatform(WeibaoApplication.mContext, "SinaWeibo");
        Oauth2AccessToken accessToken = new Oauth2AccessToken(platform.getDb().getToken(),
                platform.getDb().getExpiresIn() + "");
        StatusesAPI statusesAPI = new StatusesAPI(accessToken);
        // The Sina WeiboAPI is named in full because the Tencent WeiboAPI imported above has the
        // same simple name.
        statusesAPI.repost(weiboId, content, com.weibo.sdk.android.api.WeiboAPI.COMMENTS_TYPE.CUR_STATUSES, listener);
    }

    public Message getInterviewList() throws Exception {
        // The dialog calls mirror the forum ones: the same path shapes with "dialog" in place of
        // "forum".
        ResponsePro res = get(BASE_URL + "dialog/list");
        return new Message(res.asJSONObject());
    }

    public Message getInterviewThreadList(int id, String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "dialog/" + id + "/threadlist", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getInterviewInfo(int id) throws Exception {
        ResponsePro res = get(BASE_URL + "dialog/" + id + "/info");
        return new Message(res.asJSONObject());
    }

    public Message getInterviewThreadInfo(int refid, int tid) throws Exception {
        // refid fills the dialog segment and tid the thread segment, matching getForumThreadInfo's
        // layout.
        ResponsePro res = get(BASE_URL + "dialog/" + refid + "/thread/" + tid + "/info");
        return new Message(res.asJSONObject());
    }

    public Message getSearchWordkeys(String type) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        // type is passed straight through as a query parameter that selects which keyword list the
        // server returns.
        parameters.add(new RequestParameters("type", type));
        ResponsePro res = get(BASE_URL + "search/buzzwords", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getSearchArticle(String key, String page, String sid, String sincetime) throws Exception {
        // The four search calls send identical parameters and differ only in endpoint; keyword
        // goes through encodeParams, so a space arrives as %20 rather than "+".
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", sid));
        parameters.add(new RequestParameters("keyword", key));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "search/article", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getSearchAuthor(String key, String page, String sid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", sid));
        parameters.add(new RequestParameters("keyword", key));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "search/author", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getSearchNews(String key, String page, String sid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", sid));
        parameters.add(new RequestParameters("keyword", key));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "search/weibao", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getNews(long newsId) throws Exception {
        // News items use the weibao path, the same id space the comment, favorite and share calls
        // use with type "news".
        ResponsePro res = get(BASE_URL + "weibao/" + newsId);
        return new Message(res.asJSONObject());
    }

    public Message getSearchInterest(String key, String page, String sid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", sid));
        parameters.add(new RequestParameters("keyword", key));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "search/trinity", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getCollectionNewsList(String page, String searchId, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchId));
        parameters.add(new RequestParameters("st", sincetime));
        // Favorite news list, paged with the same triple as the other lists.
        ResponsePro res = get(BASE_URL + "weibaolist/favorites", parameters);
        return new Message(res.asJSONObject());
    }


    public Message getCollectionArticleList(String page, String searchId, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchId));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "articlelist/favorites", parameters);
        return new Message(res.asJSONObject());
    }

    public String addCollection(String id, String type) throws Exception {
        ResponsePro res;
        // Returns the raw body string rather than a Message, so callers parse it themselves;
        // "news" targets weibao favorites and every other type targets article favorites.
        if ("news".equals(type)) {
            res = get(BASE_URL + "favorites/weibao/" + id + "/add");
            return res.asString();
        } else {
            res = get(BASE_URL + "favorites/article/" + id + "/add");
            return res.asString();
        }
    }

    public String delCollection(String id, String type) throws Exception {
        ResponsePro res;
        // Mirrors addCollection, with the delete path and the same type routing and raw string
        // result.
        if ("news".equals(type)) {
            res = get(BASE_URL + "favorites/weibao/" + id + "/delete");
            return res.asString();
        } else {
            res = get(BASE_URL + "favorites/article/" + id + "/delete");
            return res.asString();
        }
    }

    public Message getStartAd() throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        // The only caller of the list-based post: positionid goes as a form parameter, whereas
        // getBannerAd posts a JSON body.
        parameters.add(new RequestParameters("positionid", "1"));
        ResponsePro res = post(BASE_URL + "ad/start", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getBannerAd(int adType, String conn, int groupid) throws Exception {
        JSONObject obj = new JSONObject();
        // adType is sent as positionid and also chooses the endpoint below.
        obj.put("positionid", adType);
        obj.put("screensize", mDeviceUtil.getDisplayHeight() + "x" + mDeviceUtil.getDisplayWidth());
        obj.put("groupid", groupid);
        obj.put("conn", conn);
        ResponsePro res;
        // Values in this fixed set go to ad/banner and all others to ad/line; for example adType
        // 80 goes to ad/banner and adType 5 goes to ad/line.
        if (adType == 4 || adType == 80 || adType == 86 || adType == 89 || adType == 92 || adType == 98 || adType == 97 || adType == 100 || adType == 99
                || adType == 24 || adType == 30) {
            res = post(BASE_URL + "ad/banner", obj.toString());
        } else {
            res = post(BASE_URL + "ad/line", obj.toString());
        }
        return new Message(res.asJSONObject());
    }

    public Message getDownloadAds() throws Exception {
        // Posts an empty string body; the server decides the reply without input.
        ResponsePro res = post(BASE_URL + "ad/download_startup", "");
        return new Message(res.asJSONObject());
    }

    public Message getSubscibedAuthorList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // Subscribed authors use the same paging triple as the recommended and hot author lists
        // below.
        ResponsePro res = get(BASE_URL + "authorlist/subscribed", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getRecommendAuthorList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "authorlist/recommend", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getHotAuthorList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "authorlist/hot", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getAuthorInfo(long autid) throws Exception {
        ResponsePro res = get(BASE_URL + "author/" + autid);
        return new Message(res.asJSONObject());
    }

    public Message subscribeAuthor(int autid) throws Exception {
        // Subscribing and unsubscribing are GET requests with the author id in the path and no
        // body.
        ResponsePro res = get(BASE_URL + "author/" + autid + "/subscribe");
        return new Message(res.asJSONObject());
    }

    public Message unSubscribeAuthor(int autid) throws Exception {
        ResponsePro res = get(BASE_URL + "author/" + autid + "/unsubscribe");
        return new Message(res.asJSONObject());
    }

    public Message getTopicList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "topiclist/recommend", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getMySubTopicList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "topiclist/followed", parameters);
        return new Message(res.asJSONObject());
    }

    public Topic getTopicInfo(int topid) throws Exception {
        // Returns a Topic built from the whole reply rather than a Message.
        ResponsePro res = get(BASE_URL + "topic/" + topid);
        return new Topic(res.asJSONObject());
    }

    public Message followTopic(int topid) throws Exception {
        // Follow and unfollow are GET requests with the topic id in the path, like the author
        // subscribe calls.
        ResponsePro res = get(BASE_URL + "topic/" + topid + "/follow");
        return new Message(res.asJSONObject());
    }

    public Message unFollowTopic(int topid) throws Exception {
        ResponsePro res = get(BASE_URL + "topic/" + topid + "/unfollow");
        return new Message(res.asJSONObject());
    }

    public Message shareReadLater(int shareType, long weibaoId) throws Exception {
        ResponsePro res = null;
        // shareType picks the last path segment. Only 1 to 6, 9 and 10 are mapped here; any other
        // value, such as 7 or 8, leaves res null.
        switch (shareType) {
            case 1:
                res = get(BASE_URL + "relater/share/" + weibaoId + "/sinaweibo");
                break;
            case 2:
                res = get(BASE_URL + "relater/share/" + weibaoId + "/qweibo");
                break;
            case 3:
                res = get(BASE_URL + "relater/share/" + weibaoId + "/weixin");
                break;
            case 4:
                res = get(BASE_URL + "relater/share/" + weibaoId + "/weixintimeline");
                break;
            case 5:
                res = get(BASE_URL + "relater/share/" + weibaoId + "/mail");
                break;
            case 6:
                res = get(BASE_URL + "relater/share/" + weibaoId + "/link");
                break;
            case 9:
                res = get(BASE_URL + "relater/share/" + weibaoId + "/evernote");
                break;
            case 10:
                res = get(BASE_URL + "relater/share/" + weibaoId + "/qq");
                break;
        }
        // A null res means no request was sent, and the caller receives an empty Message from the
        // no-argument constructor instead of an exception.
        return res == null ? new Message() : new Message(res.asJSONObject());
    }

    public Message shareWeibao(int shareType, long weibaoId) throws Exception {
        ResponsePro res = null;
        // Same mapping as shareReadLater under weibao/share; for example shareWeibao(3, 42)
        // requests BASE_URL + "weibao/share/42/weixin".
        switch (shareType) {
            case 1:
                res = get(BASE_URL + "weibao/share/" + weibaoId + "/sinaweibo");
                break;
            case 2:
                res = get(BASE_URL + "weibao/share/" + weibaoId + "/qweibo");
                break;
            case 3:
                res = get(BASE_URL + "weibao/share/" + weibaoId + "/weixin");
                break;
            case 4:
                res = get(BASE_URL + "weibao/share/" + weibaoId + "/weixintimeline");
                break;
            case 5:
                res = get(BASE_URL + "weibao/share/" + weibaoId + "/mail");
                break;
            case 6:
                res = get(BASE_URL + "weibao/share/" + weibaoId + "/link");
                break;
            case 9:
                res = get(BASE_URL + "weibao/share/" + weibaoId + "/evernote");
                break;
            case 10:
                res = get(BASE_URL + "weibao/share/" + weibaoId + "/qq");
                break;
        }
        return res == null ? new Message() : new Message(res.asJSONObject());
    }

    public Message shareArticle(int shareType, long artid) throws Exception {
        ResponsePro res = null;
        // Adds case 7 for pocket; 8 and values above 10 still return an empty Message without any
        // request.
        switch (shareType) {
            case 1:
                res = get(BASE_URL + "article/share/" + artid + "/sinaweibo");
                break;
            case 2:
                res = get(BASE_URL + "article/share/" + artid + "/qweibo");
                break;
            case 3:
                res = get(BASE_URL + "article/share/" + artid + "/weixin");
                break;
            case 4:
                res = get(BASE_URL + "article/share/" + artid + "/weixintimeline");
                break;
            case 5:
                res = get(BASE_URL + "article/share/" + artid + "/mail");
                break;
            case 6:
                res = get(BASE_URL + "article/share/" + artid + "/link");
                break;
            case 7:
                res = get(BASE_URL + "article/share/" + artid + "/pocket");
                break;
            case 9:
                res = get(BASE_URL + "article/share/" + artid + "/evernote");
                break;
            case 10:
                res = get(BASE_URL + "article/share/" + artid + "/qq");
                break;
        }
        return res == null ? new Message() : new Message(res.asJSONObject());
    }

    public Message shareDialog(int shareType, int dialogId) throws Exception {
        ResponsePro res = null;
        // Same mapping as shareArticle, including pocket, under dialog/share with an int id.
        switch (shareType) {
            case 1:
                res = get(BASE_URL + "dialog/share/" + dialogId + "/sinaweibo");
                break;
            case 2:
                res = get(BASE_URL + "dialog/share/" + dialogId + "/qweibo");
                break;
            case 3:
                res = get(BASE_URL + "dialog/share/" + dialogId + "/weixin");
                break;
            case 4:
                res = get(BASE_URL + "dialog/share/" + dialogId + "/weixintimeline");
                break;
            case 5:
                res = get(BASE_URL + "dialog/share/" + dialogId + "/mail");
                break;
            case 6:
                res = get(BASE_URL + "dialog/share/" + dialogId + "/link");
                break;
            case 7:
                res = get(BASE_URL + "dialog/share/" + dialogId + "/pocket");
                break;
            case 9:
                res = get(BASE_URL + "dialog/share/" + dialogId + "/evernote");
                break;
            case 10:
                res = get(BASE_URL + "dialog/share/" + dialogId + "/qq");
                break;
        }
        return res == null ? new Message() : new Message(res.asJSONObject());
    }

    public Message shareForum(int shareType, int forumId) throws Exception {
        ResponsePro res = null;
        // Here 7 and 9 are unmapped, so pocket and evernote shares of a forum return an empty
        // Message without a request.
        switch (shareType) {
            case 1:
                res = get(BASE_URL + "forum/share/" + forumId + "/sinaweibo");
                break;
            case 2:
                res = get(BASE_URL + "forum/share/" + forumId + "/qweibo");
                break;
            case 3:
                res = get(BASE_URL + "forum/share/" + forumId + "/weixin");
                break;
            case 4:
                res = get(BASE_URL + "forum/share/" + forumId + "/weixintimeline");
                break;
            case 5:
                res = get(BASE_URL + "forum/share/" + forumId + "/mail");
                break;
            case 6:
                res = get(BASE_URL + "forum/share/" + forumId + "/link");
                break;
            case 10:
                res = get(BASE_URL + "forum/share/" + forumId + "/qq");
                break;
        }
        return res == null ? new Message() : new Message(res.asJSONObject());
    }

    public Message shareTrialProduct(int shareType, int productId) throws Exception {
        ResponsePro res = null;
        // Uses the same seven mapped types as shareForum under trialproduct/share.
        switch (shareType) {
            case 1:
                res = get(BASE_URL + "trialproduct/share/" + productId + "/sinaweibo");
                break;
            case 2:
                res = get(BASE_URL + "trialproduct/share/" + productId + "/qweibo");
                break;
            case 3:
                res = get(BASE_URL + "trialproduct/share/" + productId + "/weixin");
                break;
            case 4:
                res = get(BASE_URL + "trialproduct/share/" + productId + "/weixintimeline");
                break;
            case 5:
                res = get(BASE_URL + "trialproduct/share/" + productId + "/mail");
                break;
            case 6:
                res = get(BASE_URL + "trialproduct/share/" + productId + "/link");
                break;
            case 10:
                res = get(BASE_URL + "trialproduct/share/" + productId + "/qq");
                break;
        }
        return res == null ? new Message() : new Message(res.asJSONObject());
    }

    public Message shareShopItem(int shareType, int productId) throws Exception {
        ResponsePro res = null;
        // Same seven mapped types as shareTrialProduct, under shopitem/share.
        switch (shareType) {
            case 1:
                res = get(BASE_URL + "shopitem/share/" + productId + "/sinaweibo");
                break;
            case 2:
                res = get(BASE_URL + "shopitem/share/" + productId + "/qweibo");
                break;
            case 3:
                res = get(BASE_URL + "shopitem/share/" + productId + "/weixin");
                break;
            case 4:
                res = get(BASE_URL + "shopitem/share/" + productId + "/weixintimeline");
                break;
            case 5:
                res = get(BASE_URL + "shopitem/share/" + productId + "/mail");
                break;
            case 6:
                res = get(BASE_URL + "shopitem/share/" + productId + "/link");
                break;
            case 10:
                res = get(BASE_URL + "shopitem/share/" + productId + "/qq");
                break;
        }
        return res == null ? new Message() : new Message(res.asJSONObject());
    }

    public Message shareApp(int shareType) throws Exception {
        ResponsePro res = null;
        // The channel goes in a "to" query parameter instead of the path and no item id is sent;
        // shareType 10 requests apprecommend/share?to=qq.
        switch (shareType) {
            case 1:
                res = get(BASE_URL + "apprecommend/share?to=sinaweibo");
                break;
            case 2:
                res = get(BASE_URL + "apprecommend/share?to=qweibo");
                break;
            case 3:
                res = get(BASE_URL + "apprecommend/share?to=weixin");
                break;
            case 4:
                res = get(BASE_URL + "apprecommend/share?to=weixintimeline");
                break;
            case 5:
                res = get(BASE_URL + "apprecommend/share?to=mail");
                break;
            case 6:
                res = get(BASE_URL + "apprecommend/share?to=link");
                break;
            case 7:
                res = get(BASE_URL + "apprecommend/share?to=pocket");
                break;
            case 9:
                res = get(BASE_URL + "apprecommend/share?to=evernote");
                break;
            case 10:
                res = get(BASE_URL + "apprecommend/share?to=qq");
                break;
        }
        return res == null ? new Message() : new Message(res.asJSONObject());
    }

    public Message getTrialProductList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // Trial product list, paged with the standard triple.
        ResponsePro res = get(BASE_URL + "trialproduct/list", parameters);
        return new Message(res.asJSONObject());
    }

    public Message applyTrialProduct(String json) throws Exception {
        // json is posted as the body exactly as the caller built it; no fields are added here.
        ResponsePro res = post(BASE_URL + "trialproduct/request", json);
        return new Message(res.asJSONObject());
    }

    public Message getShopProductList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // Shop item list, paged like the trial product list.
        ResponsePro res = get(BASE_URL + "shopitem/list", parameters);
        return new Message(res.asJSONObject());
    }

    public Message getCollectionShopProductList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "shopitem/favorite/list", parameters);
        return new Message(res.asJSONObject());
    }

    public Message postProductFeedback(String type, String id, String content) throws Exception {
        // Delegates with a null reskey and host, so upload_image is sent as an empty string.
        return postProductFeedback(type, id, content, null, null);
    }

    public Message postProductFeedback(String type, String id, String content, String reskey, String host) throws Exception {
        JSONObject obj = new JSONObject();
        // content and user name are percent-encoded before they enter the JSON; the product id and
        // account id are not.
        obj.put("content", encode(content));
        obj.put("user_name", encode(Preferences.getUserName()));
        obj.put("account_id", Preferences.getAccountId());
        obj.put("product_id", id);
        if (reskey != null && host != null) {
            obj.put("upload_image", "http://" + host + "/" + reskey);
        } else {
            obj.put("upload_image", "");
        }

        ResponsePro res;
        // "product_feedback_trial" selects the trial endpoint; any other type, null included,
        // posts to the shop-item feedback endpoint.
        if ("product_feedback_trial".equals(type)) {
            res = post(BASE_URL + "trialproduct/feedback/post", obj.toString());
        } else {
            res = post(BASE_URL + "shopitem/feedback/post", obj.toString());
        }
        return new Message(res.asJSONObject());
    }

    public Message getProductFeedbackList(String id, String type, String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        // page is already a String, so adding "" changes only a null, which becomes the text
        // "null" here instead of the empty value other list methods send.
        parameters.add(new RequestParameters("p", page + ""));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res;
        // Same type string and routing as postProductFeedback: the exact trial value reads trial
        // feedback, anything else reads shop-item feedback.
        if ("product_feedback_trial".equals(type)) {
            res = get(BASE_URL + "trialproduct/" + id + "/feedbacklist", parameters);
        } else {
            res = get(BASE_URL + "shopitem/" + id + "/feedbacklist", parameters);
        }
        return new Message(res.asJSONObject());
    }

    public Message getProductInfo(int productId, int type) throws Exception {
        ResponsePro res;
        // type 0 fetches trial product info; any other value fetches shop item info.
        if (type == 0) {
            res = get(BASE_URL + "trialproduct/" + productId + "/info");
        } else {
            res = get(BASE_URL + "shopitem/" + productId + "/info");
        }
        return new Message(res.asJSONObject());
    }

    public Message addProductColection(String productId, String type) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        // Both product kinds use the shopitem favorite path; the kind travels only in
        // product_type.
        parameters.add(new RequestParameters("product_type", type + ""));
        ResponsePro res = get(BASE_URL + "shopitem/" + productId + "/favorite", parameters);
        return new Message(res.asJSONObject());
    }

    public Message delProductColection(String productId, String type) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        // Mirrors addProductColection with the unfavorite path.
        parameters.add(new RequestParameters("product_type", type + ""));
        ResponsePro res = get(BASE_URL + "shopitem/" + productId + "/unfavorite", parameters);
        return new Message(res.asJSONObject());
    }

    //Shop
    public Message getVendorListHome(String lon, String lat, String geoType) throws Exception {
        // Coordinates and geo type are sent as strings exactly as given; null values go out as
        // empty because encode maps null to "".
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("lon", lon));
        parameters.add(new RequestParameters("lat", lat));
        parameters.add(new RequestParameters("geo_type", geoType));
        ResponsePro res = get(BASE_URL + "shop/vendorlisthome", parameters);
        return new Message(res.asJSONObject());
    }

    public VendorWapper getVendorList(String dpi, String lon, String lat, String geoType) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("lon", lon));
        parameters.add(new RequestParameters("lat", lat));
        parameters.add(new RequestParameters("geo_type", geoType));
        // The reply is turned into a VendorWapper by Vendor.constructWapperShopBrand instead of a
        // Message.
        return Vendor.constructWapperShopBrand(get(BASE_URL + "shop/vendorlist", parameters).asJSONObject());
    }

    public Message getVendorList(String url) throws Exception {
        // Takes a complete URL from the caller, so BASE_URL is not applied and no parameters are
        // added.
        ResponsePro res = get(url);
        return new Message(res.asJSONObject());
    }

    public String buildVendorCityUrl(int brandId, String cityName, int cityId) {
        // Builds a page URL without a request; brandId 3 and cityId 7 give
        // "...&brand_id=3&city_id=7&city_name=" followed by cityName exactly as passed.
        return READ_URL + "Web/Shop/VendorShopList.aspx?keys=" + Preferences.getKey() + "&std=a1.2"
                + "&brand_id=" + brandId + "&city_id=" + cityId + "&city_name=" + cityName;
    }

    public String buildPromotionUrl(String lon, String lat) {
        // A null or empty lon or lat gives lon=0&lat=0&no_gps=1; otherwise the given values are
        // used with no_gps=0.
        return TextUtils.isEmpty(lon) || TextUtils.isEmpty(lat) ? READ_URL + "shopweb/promotion?lon=0&lat=0&no_gps=1" : (READ_URL
                + "shopweb/promotion?lon=" + lon + "&lat=" + lat + "&no_gps=0");
    }

    //个人信息
    public Message getPersonInfo() throws Exception {
        // Reads the profile with a plain GET; the server picks the user, as no id is sent.
        ResponsePro res = get(BASE_URL + "profile/personInfo");
        return new Message(res.asJSONObject());
    }

    public Message postPersonInfo(UserInfo userInfo) throws Exception {
        // Name and address are percent-encoded; tel, gender and birth date go in as UserInfo
        // returns them.
        JSONObject obj = new JSONObject();
        obj.put("name", encode(userInfo.getUserName()));
        obj.put("address", encode(userInfo.getAddress()));
        obj.put("tel", userInfo.getTel());
        obj.put("baby_gender", userInfo.getGender());
        obj.put("baby_birth_date", userInfo.getBirthday());
        ResponsePro res = post(BASE_URL + "profile/personinfo/post", obj.toString());
        return new Message(res.asJSONObject());
    }

    public static String getReadLaterUrl(String url, long weibaoId) {
        // Static, so it needs no instance, but it reads READ_URL and therefore depends on whether
        // getInstance has switched to the development host.
        return READ_URL + "read/newsnew?url=" + url + "&weibao_id=" + weibaoId;
    }

    public String addComment(String id, String json, String type) throws Exception {
        // json is the whole body, built by the caller; "news" posts to the weibao comment endpoint
        // and every other type to the article one, returning the raw reply string.
        ResponsePro res;
        if ("news".equals(type)) {
            res = post(BASE_URL + "weibao/" + id + "/comment/post", json);
            return res.asString();
        } else {
            res = post(BASE_URL + "article/" + id + "/comment/post", json);
            return res.asString();
        }
    }

    //系统消息内部评论
    public String addSystemComment(String json) throws Exception {
        // Posts to the same private-message path that getSystemMessageList reads, with the
        // caller's JSON as the body.
        ResponsePro res;
        res = post(BASE_URL + "timeline/privatemessage/1/send", json);
        return res.asString();
    }


    public String replyComment(String id, String json, String type) throws Exception {
        // Mirrors addComment with the reply endpoints and the same "news" routing.
        ResponsePro res;
        if ("news".equals(type)) {
            res = post(BASE_URL + "weibao/" + id + "/comment/reply", json);
            return res.asString();
        } else {
            res = post(BASE_URL + "article/" + id + "/comment/reply", json);
            return res.asString();
        }
    }

    public String addThreadComment(String id, String threadId, String json, String type) throws Exception {
        // "forum" selects the forum path and every other type goes to dialog, the opposite default
        // from postComment and getThreadComments, which fall back to forum.
        ResponsePro res;
        if ("forum".equals(type)) {
            res = post(BASE_URL + "forum/" + id + "/thread/" + threadId + "/postcomment", json);
            return res.asString();
        } else {
            res = post(BASE_URL + "dialog/" + id + "/thread/" + threadId + "/postcomment", json);
            return res.asString();
        }
    }

    public String replyThreadComment(String id, String threadId, String json, String type) throws Exception {
        // Same routing as addThreadComment, using the replycomment endpoints.
        ResponsePro res;
        if ("forum".equals(type)) {
            res = post(BASE_URL + "forum/" + id + "/thread/" + threadId + "/replycomment", json);
            return res.asString();
        } else {
            res = post(BASE_URL + "dialog/" + id + "/thread/" + threadId + "/replycomment", json);
            return res.asString();
        }
    }

    public String delComment(String type, String id) throws Exception {
        // Four-way choice on type with forum as the fallback, so an unrecognised type deletes
        // through the forum endpoint; each branch posts an empty body.
        ResponsePro res;
        if ("news".equals(type)) {
            res = post(BASE_URL + "weibao/" + id + "/comment/delete", "");
            return res.asString();
        } else if ("article".equals(type)) {
            res = post(BASE_URL + "article/" + id + "/comment/delete", "");
            return res.asString();
        } else if ("dialog".equals(type)) {
            res = post(BASE_URL + "dialog/thread/comment/" + id + "/delete", "");
            return res.asString();
        } else {
            res = post(BASE_URL + "forum/thread/comment/" + id + "/delete", "");
            return res.asString();
        }
    }

    public Message userFeedBack(String contact, String content) throws Exception {
        // Both contact and content are percent-encoded before they enter the JSON.
        JSONObject obj = new JSONObject();
        obj.put("content", encode(content));
        obj.put("contact", encode(contact));
        ResponsePro res = post(BASE_URL + "feedback/post", obj.toString());
        return new Message(res.asJSONObject());
    }


    public Message uploadErrorReport(String content) throws Exception {
        // content is sent unencoded, unlike userFeedBack; the "1.0" apiver literal is the same
        // text as the APIVER constant.
        JSONObject obj = new JSONObject();
        obj.put("content", content);
        obj.put("std", "a1.2");
        obj.put("mfg", getSource());
        obj.put("ver", getAppVersionName(mContext));
        obj.put("apiver", "1.0");
        ResponsePro res = post(BASE_URL + "feedback/upload", obj.toString());
        return new Message(res.asJSONObject());
    }

    public Message like(String type, String id) throws Exception {
        ResponsePro res;
        // "tweet" maps to the thread like path; any unmatched type returns null without a request,
        // so callers must handle a null result.
        if ("article".equals(type)) {
            res = get(BASE_URL + "article/" + id + "/like");
        } else if ("news".equals(type)) {
            res = get(BASE_URL + "weibao/" + id + "/like");
        } else if ("tweet".equals(type)) {
            res = get(BASE_URL + "thread/" + id + "/like");
        } else {
            return null;
        }
        return new Message(res.asJSONObject());
    }

    public Message postStatus(String type, String id, String content, String username, boolean anonymous) throws Exception {
        // Delegates with a null reskey and host, so the post carries no image.
        return postStatus(type, id, content, username, null, null, anonymous);
    }

    public Message postStatus(String type, String id, String content, String username, String reskey, String host, boolean anonymous) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("content", encode(content));
        obj.put("user_name", encode(username));
        // anonymous is stored as a JSON boolean, while content and username are percent-encoded
        // strings.
        obj.put("anonymous", anonymous);
        obj.put("accountid", Preferences.getAccountId());
        if (reskey != null && host != null) {
            obj.put("upload_image", "http://" + host + "/" + reskey);
        } else {
            obj.put("upload_image", "");
        }
        ResponsePro res;
        // "dialog" posts a dialog thread and every other type posts a forum thread.
        if ("dialog".equals(type)) {
            res = post(BASE_URL + "dialog/" + id + "/thread/post", obj.toString());
        } else {
            res = post(BASE_URL + "forum/" + id + "/thread/post", obj.toString());
        }
        return new Message(res.asJSONObject());
    }

    public Message postComment(String type, String id, String refid, String content, String username) throws Exception {
        // Builds the comment body here, whereas addThreadComment posts to the same endpoints with
        // a caller-built body.
        JSONObject obj = new JSONObject();
        obj.put("content", encode(content));
        obj.put("user_name", encode(username));
        obj.put("accountid", Preferences.getAccountId());

        ResponsePro res;
        // Uses "dialog_comment" as its type value, not the "dialog" that postStatus checks.
        if ("dialog_comment".equals(type)) {
            res = post(BASE_URL + "dialog/" + id + "/thread/" + refid + "/postcomment", obj.toString());
        } else {
            res = post(BASE_URL + "forum/" + id + "/thread/" + refid + "/postcomment", obj.toString());
        }
        return new Message(res.asJSONObject());
    }

    public Message getThreadComments(String type, int id, int refid, String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res;
        // id fills the dialog or forum segment and refid the thread segment; "dialog_comment"
        // selects dialog, anything else forum.
        if ("dialog_comment".equals(type)) {
            res = get(BASE_URL + "dialog/" + id + "/thread/" + refid + "/comments", parameters);
        } else {
            res = get(BASE_URL + "forum/" + id + "/thread/" + refid + "/comments", parameters);
        }
        return new Message(res.asJSONObject());
    }

    public QiNiuToken getUploadToken(String picName, int type) throws Exception {
        // First step of an image upload: this asks the API for an upload token, and uploadPicture
        // then sends the file with it.
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("std", "a1.2"));
        parameters.add(new RequestParameters("pic_name", picName));
        // type 0 requests an itemfeedbackimage ticket; every other value requests a threadpost
        // ticket.
        if (type == 0) {//type = 0 商品反馈
            parameters.add(new RequestParameters("ticket_type", "itemfeedbackimage"));
        } else {
            parameters.add(new RequestParameters("ticket_type", "threadpost"));
        }
        parameters.add(new RequestParameters("retry_count", "1"));
        ResponsePro res = get(BASE_URL + "upload/token", parameters);
        Message msg = new Message(res.asJSONObject());
        // The token is built from the data part of the reply as returned by Message.getData, not
        // from the whole JSON object.
        return new QiNiuToken(msg.getData());
    }

    public QiNiuResult uploadPicture(String host, String key, File imgfile, String token) throws Exception {
        // Sends key and token as multipart fields with the file to UPLOAD_URL, bypassing the
        // BASE_URL helpers, and parses the reply into a QiNiuResult.
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("key", key));
        parameters.add(new RequestParameters("token", token));

        ResponsePro res = mHttpClient.multPartURL(UPLOAD_URL, parameters, imgfile);
        return new QiNiuResult(res.asJSONObject());
    }

    public void syncThreadWeibo(String json, String threadId) throws Exception {
        // The reply is discarded, so a failed sync shows up only as an exception thrown by the
        // post.
        JSONObject obj = new JSONObject();
        obj.put("blog_content", json);
        obj.put("thread_id", threadId);
        post(BASE_URL + "thread/syncweibo", obj.toString());
    }

    public void syncProductFeedbackWeibo(String json, String id, String type) throws Exception {
        // Uses the same "product_feedback_trial" switch as postProductFeedback to pick the trial
        // or shop-item sync endpoint.
        JSONObject obj = new JSONObject();
        obj.put("blog_content", json);
        obj.put("product_feedback_id", id);
        if ("product_feedback_trial".equals(type)) {
            post(BASE_URL + "trialproduct/feedback/syncWeibo", obj.toString());
        } else {
            post(BASE_URL + "shopitem/feedback/syncWeibo", obj.toString());
        }
    }

    public String getAppUpdateUrl() {
        // Only builds a URL with Preferences.getKeys in the query; no request is made.
        return READ_URL + "release/a?keys=" + Preferences.getKeys();
    }

    public Message appUpdate(String oldkeys, String oldaccount, String keys) throws Exception {
        // All three identifiers come from the caller, so current and previous values must be
        // supplied explicitly.
        JSONObject obj = new JSONObject();
        obj.put("keys", keys);
        obj.put("oldkeys", oldkeys);
        obj.put("oldaccountid", oldaccount);

        ResponsePro res = post(BASE_URL + "account/appupdate", obj.toString());
        return new Message(res.asJSONObject());
    }

    //动态通知
    public Message getAllDynamicList(String page, String searchid, String sincetime) throws Exception {
        // Timeline lists share the paging triple; only the path under timeline differs between
        // all, my, message and privatemessage.
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "timeline/all", parameters);
        return new Message(res.asJSONObject());
    }

    //我的动态
    public Message getMyDynamicList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "timeline/my", parameters);
        return new Message(res.asJSONObject());
    }

    //我的消息对话
    public Message getMyMessageList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        ResponsePro res = get(BASE_URL + "timeline/message", parameters);
        return new Message(res.asJSONObject());
    }

    //系统消息对话
    public Message getSystemMessageList(String page, String searchid, String sincetime) throws Exception {
        List<RequestParameters> parameters = new ArrayList<>();
        parameters.add(new RequestParameters("p", page));
        parameters.add(new RequestParameters("sid", searchid));
        parameters.add(new RequestParameters("st", sincetime));
        // The path keeps a trailing slash before the query string, and it is the same
        // private-message path that addSystemComment posts to.
        ResponsePro res = get(BASE_URL + "timeline/privatemessage/1/", parameters);
        return new Message(res.asJSONObject());
    }

    //动态点赞评论等动作
    public Message doDynamicAction(String url, String content) throws Exception {
        // The caller supplies the complete URL; the body carries the current user's identity from
        // Preferences, with user_name and content encoded and the avatar sent as stored.
        JSONObject obj = new JSONObject();
        obj.put("account_id", Preferences.getAccountId());
        obj.put("account_type", Preferences.getAccountType());
        obj.put("user_avatar", Preferences.getUserAvatar());
        obj.put("user_name", encode(Preferences.getUserName()));
        obj.put("content", encode(content));

        ResponsePro res = post(url, obj.toString());
        return new Message(res.asJSONObject());
    }

    //无params
    public Message doDynamicAction(String url) throws Exception {
        // Same identity body as the two-argument overload, without a content field.
        JSONObject obj = new JSONObject();
        obj.put("account_id", Preferences.getAccountId());
        obj.put("account_type", Preferences.getAccountType());
        obj.put("user_avatar", Preferences.getUserAvatar());
        obj.put("user_name", encode(Preferences.getUserName()));
        ResponsePro res = post(url, obj.toString());
        return new Message(res.asJSONObject());
    }

    /*
     * get Mfg name(channel)
     */
    private String getSource() {
        // This default is kept only when an exception is caught; if the meta-data bundle exists
        // but has no CHANNEL entry, getString returns null and null is sent as mfg.
        String source = "EB999";
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, which lands in the
            // NullPointerException catch below and keeps the default.
            source = ai.metaData.getString("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return source;
    }

    private String getAppVersionName(Context context) {
        // Starts as "" so the caught-exception path also returns an empty string; a null or empty
        // versionName returns "" directly.
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    private String encodeParams(List<RequestParameters> params) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        final String parameter_separator = "&";
        final String name_value_separator = "=";
        // The separator goes only between pairs, and every name and value passes through encode;
        // [("a","1"), ("b", null)] yields "a=1&b=".
        for (RequestParameters param : params) {
            if (first) {
                first = false;
            } else {
                result.append(parameter_separator);
            }
            result.append(encode(param.getName())).append(name_value_separator).append(encode(param.getValue()));
        }
        return result.toString();
    }

    public String encode(String s) {
        String out;
        try {
            if (s == null) {
                out = "";
            } else {
                // URLEncoder produces form encoding, which the replaces then adjust: "a b*~"
                // becomes "a+b*%7E" and then "a%20b%2A~". A null input returns "" instead of
                // throwing.
                out = URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("#", "%23");
            }
        } catch (Exception e) {
            // Rethrown unchecked, so callers such as encodeParams need no throws clause.
            throw new RuntimeException(e.getMessage(), e);
        }
        return out;
    }

    public String decode(String s) {
        try {
            // null returns ""; URLDecoder turns both "+" and "%20" into a space, so "a+b" and
            // "a%20b" both decode to "a b".
            return s == null ? "" : URLDecoder.decode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
