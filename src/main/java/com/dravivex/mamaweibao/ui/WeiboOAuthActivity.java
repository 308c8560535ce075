/*
 * Runs an OAuth2 authorization page (response_type=token) in a WebView for the provider given by
 * the "authorization" intent extra, then turns the redirect into a stored login. onCreate calls
 * init only when a connection exists. init builds the authorize URL, clears cookies and cache, and
 * loads the page. The WebViewClient spots any page whose address starts with callbackUrl and
 * passes it to handleRedirectUrl. That method fills an Authorization, saves it through Preferences
 * and runs LoginTask, whose listener closes the activity. config, callbackUrl and oauthState are
 * set in init and read later in handleRedirectUrl.
 */
package com.dravivex.mamaweibao.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.task.LoginTask;
import com.dravivex.sns.Authorization;
import com.dravivex.sns.OAuthConfig;
import com.dravivex.sns.SNSProvider;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.security.SecureRandom;

public class WeiboOAuthActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Authorize endpoint prefixes; the consumer key and the other query parameters are appended to
	 * them in init.
	 */
	private final String url_tencent = "https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id=";
    private final String url_sina = "https://open.weibo.cn/oauth2/authorize?client_id=";

    /**
     * Parameter names looked up in the values parsed from a Sina redirect.
     */
    private static final String SINA_KEY_UID="uid";
    private static final String SINA_KEY_USER_NAME="userName";
	private static final String SINA_KEY_ACCESS_TOKEN="access_token";
	private static final String SINA_KEY_REMIND_IN="remind_in";
	private static final String SINA_KEY_EXPIRES_IN="expires_in";
	private static final String SINA_KEY_REFRESH_TOKEN="refresh_token";
	
	
	/**
	 * Parameter names looked up in the values parsed from a Tencent redirect, including the state
	 * echoed back for the check against oauthState.
	 */
	private static final String QQ_KEY_STATE="state";
	private static final String QQ_KEY_OPEN_ID="openid";
    private static final String QQ_KEY_UID="name";
	private static final String QQ_KEY_USER_NAME="nick";
	private static final String QQ_KEY_ACCESS_TOKEN="access_token";
	private static final String QQ_KEY_EXPIRES_IN="expires_in";
	private static final String QQ_KEY_REFRESH_TOKEN="refresh_token";
	private static final String QQ_KEY_OPEN_KEY="openkey";

    private WebView web;
    private ImageView header_btn_frist;
    private Button header_btn_second;
    private TextView header_title;
    private ProgressBar mProgressBar;
    
    /**
     * Set in init from the intent extra; its SNSProvider picks the URL format and the parsing
     * branch in handleRedirectUrl.
     */
    private OAuthConfig config;

    
    /**
     * Alias of this, used by the anonymous listener, client and handler classes.
     */
    private WeiboOAuthActivity self;
    private String url;
    /**
     * Prefix matched in onPageStarted to recognize the provider's redirect back to the app.
     */
    private String callbackUrl=null;
    private String appkey =null;
    /**
     * Random value sent with the Tencent URL and compared with the returned state; it stays null
     * for Sina.
     */
    private String oauthState =null;
    
    /**
     * Styles the title bar for night mode. If there is no connection, init is skipped and the
     * WebView loads nothing.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
						
		 super.onCreate(savedInstanceState);
         self = this;
         setContentView(R.layout.sns_tencent);
         if (Preferences.isNightModel()){
        	 findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
         }else{
        	 findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
         }
         if (Connectivity.isConnected(self)) {
             init();
         }
		
	}
	/**
	 * Requires the launching intent to carry a Serializable Authorization under "authorization";
	 * its OAuthConfig supplies the key, the callback and the provider.
	 */
	private void init(){
        web = (WebView) findViewById(R.id.webview);
        header_title = (TextView) findViewById(R.id.header_title);
        header_btn_frist = (ImageView) findViewById(R.id.header_btn_frist);
        header_btn_second = (Button) findViewById(R.id.header_btn_second);
        
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        
        // The title shows the refreshing label until onReceivedTitle replaces it with the page
        // title.
        header_title.setText(R.string.label_refreshing);
        // The first header button is the only view given this listener, and onClick closes the
        // activity.
        header_btn_frist.setOnClickListener(this);
        header_btn_second.setVisibility(View.INVISIBLE);
        header_btn_frist.setVisibility(View.VISIBLE);

        
        WebSettings settings = web.getSettings();
        
        
        Bundle bundle = getIntent().getExtras();
        Authorization authorization = (Authorization) bundle.getSerializable("authorization");
        
        config = authorization.getoAuthConfig();
        
        appkey =config.getConsumerKey();
        callbackUrl= config.getCallbackUrl();
        
        
        if (appkey != null && !"".equals(appkey) && callbackUrl != null && "".equals(callbackUrl)) {
        }
        
        
        if (config.getSnsProvider() == SNSProvider.Sina) {
     	 	// For example, a key K and callback C give url_sina +
     	 	// "K&response_type=token&redirect_uri=C&display=mobile".
     	 	url = url_sina + appkey
                  + "&response_type=token&redirect_uri=" + callbackUrl+ "&display=mobile";
        }else{//tencent
        	// A fresh state is made each time init runs, so a redirect from an earlier attempt
        	// cannot match.
        	oauthState = newOAuthState();
        	url = url_tencent + appkey
                    + "&response_type=token&redirect_uri=" + callbackUrl+"&state="+oauthState;
        	 
        }
        
        
        // Removing all cookies and the cache makes the authorize page start without a session left
        // by an earlier sign-in.
        CookieSyncManager.createInstance(self);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        web.clearCache(true);
        
        settings.setJavaScriptEnabled(true);
        web.setEnabled(true);
        web.requestFocus();
        web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        web.loadUrl(url);   
        web.setWebViewClient(new  WebViewClient() {
        	 

        	   @Override
        	   public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	   if (url.startsWith(callbackUrl)) {
        	      handleRedirectUrl(view, url);
        	      view.stopLoading();
        	      return;
        	    }
        	    super.onPageStarted(view, url, favicon);
        	    
        	   }
        	   
               @Override
               public void onPageFinished(WebView view, String url) {
                   super.onPageFinished(view, url);
                  
               }

               @Override
               public boolean shouldOverrideUrlLoading(WebView view, String url) {
                       boolean ret = true;
                       if (url.startsWith("sms:")) {
                           Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                           sendIntent.putExtra("address", url.replace("sms:", ""));
                           sendIntent.setType("vnd.android-dir/mms-sms");
                           self.startActivity(sendIntent);
                       } else {
                           ret = super.shouldOverrideUrlLoading(view, url);
                       }
                       return ret;
               }
           });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            	mProgress = newProgress;
            	mHandler.sendEmptyMessage(0);
            }
            @Override  
            public void onReceivedTitle(WebView view, String title) { 
            	header_title.setText(title);
            	super.onReceivedTitle(view, title);
            }
        });
    }

    /**
     * Makes 16 random bytes and writes each as two lowercase hex digits, giving 32 characters. The
     * mask & 0xff turns a byte like -1 into 255, so it prints as "ff" and is never sign-extended.
     */
    private static String newOAuthState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Treats the redirect as a success only when neither "error" nor "error_code" appears among
     * the values Utility.parseUrl returns. Each success path stores the token before it starts
     * LoginTask.
     */
    private void handleRedirectUrl(WebView view, String url) {
        Bundle values = Utility.parseUrl(url);
        String error = values.getString("error");
        String error_code = values.getString("error_code");
    	String expires_in = "";
     	String access_token = "";
     	String user_id = "";
     	String user_name = "";
     	String refresh_token = "";
     	String openID = "";
        
     	
        if (error== null && error_code == null) {
        	
        	Authorization _auth = new Authorization(config.getSnsProvider());
        
        	if (config.getSnsProvider() == SNSProvider.Sina) {
	        	// The SDK token object decides through isSessionValid whether the returned fields
	        	// are used. If they are not, nothing is stored and the activity closes.
	        	Oauth2AccessToken mAccessToken = new Oauth2AccessToken();
	        	
	            user_id = values.getString(SINA_KEY_UID);
	            user_name= values.getString(SINA_KEY_USER_NAME);
	            access_token = values.getString(SINA_KEY_ACCESS_TOKEN);
	            expires_in = values.getString(SINA_KEY_EXPIRES_IN);
	            refresh_token = values.getString(SINA_KEY_REFRESH_TOKEN);
	            
	            mAccessToken.setToken(access_token);
	            mAccessToken.setExpiresIn(expires_in);
	            mAccessToken.setRefreshToken(refresh_token);
	            
	            if (mAccessToken.isSessionValid()) {
	                
		            _auth.setAccessToken(mAccessToken.getToken());
		        	// The lifetime is parsed from the raw expires_in string, not read back from
		        	// mAccessToken.
		        	_auth.setExpiresIn(Long.parseLong(expires_in));
		        	_auth.setRefreshToken(mAccessToken.getRefreshToken());
		        	_auth.setUserId(user_id);
		        	_auth.setUserName(user_name);
		        	
		        	Preferences.clearSnsUserToken();
		        	
		           Preferences.setSnsUserToken(_auth);
		           
		           TaskParams taskParams = new TaskParams();
		        	
		        	// LoginTask runs in the background; its outcome goes to
		        	// loginLinstener.onPostExecute, which closes the activity.
		        	taskParams.put("type", 1001);
		            LoginTask task = new LoginTask(self);
		            task.setListener(loginLinstener);
		            task.execute(taskParams);
		           
	            }else{
	                showToastCenter("授权失败");
	                self.finish();
	            }
        	}else{//Tencent
        		
                String get_openkey = values.getString(QQ_KEY_OPEN_KEY);
                openID = values.getString(QQ_KEY_OPEN_ID);
                user_name = values.getString(QQ_KEY_USER_NAME);
                user_id = values.getString(QQ_KEY_UID);
				String state = values.getString(QQ_KEY_STATE);
				// Rejects a redirect whose state is missing or differs from the value sent. The
				// activity closes before any token field is read or stored.
				if (oauthState == null || !oauthState.equals(state)) {
					showToastCenter("授权失败");
					self.finish();
					return;
				}
				expires_in = values.getString(QQ_KEY_EXPIRES_IN);
				refresh_token = values.getString(QQ_KEY_REFRESH_TOKEN);
				access_token = values.getString(QQ_KEY_ACCESS_TOKEN);
                
                _auth.setAccessToken(access_token);
	        	_auth.setExpiresIn(Long.parseLong(expires_in));
	        	_auth.setRefreshToken(refresh_token);
	        	_auth.setOpenID(openID);
	        	// For Tencent the openid also serves as the user id.
	        	_auth.setUserId(openID);
	        	_auth.setUserName(user_name);
	        	
	        	
	        	// Copies the token fields into the Tencent SDK's shared persistence under its own
	        	// key names. AUTHORIZETIME is in seconds, so 1700000000123 ms becomes
	        	// "1700000000".
	        	Util.saveSharePersistent(this, "ACCESS_TOKEN", _auth.getAccessToken());
	        	Util.saveSharePersistent(this, "EXPIRES_IN", String.valueOf(_auth.getExpiresIn()));
				Util.saveSharePersistent(this, "OPEN_ID", _auth.getOpenID());
				Util.saveSharePersistent(this, "REFRESH_TOKEN", _auth.getRefreshToken());
				Util.saveSharePersistent(this, "CLIENT_ID", "YOUR_TENCENT_CLIENT_ID");
				Util.saveSharePersistent(this, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis()/1000L));
	        	
	        	Preferences.clearSnsUserToken();
	        	
	           Preferences.setSnsUserToken(_auth);
	           
	           TaskParams taskParams = new TaskParams();
	        	
	        	taskParams.put("type", 1001);
	            LoginTask task = new LoginTask(self);
	            task.setListener(loginLinstener);
	            task.execute(taskParams);
	           
        		
        	}

            
        }
        else {
        	// An error occurred.
		    	if("access_denied".equals(error)) {// 用户取消了授权
		        // If the user denied access, only a toast appears and the page stays open. Any
		        // other error also closes the activity.
		        showToastCenter("授权失败");
		        
		    	}else{
		    		 showToastCenter("授权失败");
		             self.finish();
		    	}
          
        }
        
    }
	
	/**
	 * Written by the WebChromeClient callback and read when mHandler handles its message.
	 */
	private int mProgress;
    /**
     * Created as the activity is built, so it handles messages on that thread's looper. The
     * message content is ignored and only mProgress is applied.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
    		mProgressBar.setProgress(mProgress);
        }
    };
    
    /**
     * Receives the result of the LoginTask started in handleRedirectUrl.
     */
    TaskListener loginLinstener = new TaskAdapter() {
	    @Override
	    public void onPostExecute(GenericTask task, TaskResult result) {
	
	        super.onPostExecute(task, result);
	        
	        // On failure the token just saved is cleared again, so a login that did not finish
	        // leaves no stored credentials.
	        if (result != TaskResult.OK) {
	            Preferences.clearSnsUserToken();
	            showToastCenter("登录失败");
	            self.finish();
	            return;
	        }
	        
	        // The "FirstIntoInterest" flag is set to false only when "HasShowInterestTab" is
	        // already true.
	        boolean bIsNotFirstNotification = WeibaoApplication.mDefaultPref.getBoolean("HasShowInterestTab", false);
	        if (bIsNotFirstNotification) {
	        	
	        	
	        	WeibaoApplication.mDefaultPref.edit().putBoolean("FirstIntoInterest", false).commit();
	        }
	        
	        sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
                
	        // Result code 1005 is returned with an intent carrying the "ACTION.MMQ.TAB2" action,
	        // for the activity that started this one.
	        self.setResult(1005,new Intent("ACTION.MMQ.TAB2"));
	        showToastCenter("登录成功");
	    	
	        self.finish();
	
	    }
	
	    @Override
	    public String getName() {
	
	        return "LoginTask";
	    }

	};

	@Override
	public void onClick(View v) {
		self.finish();
	}
}
