/*
 * Hosts the home screen, a Framework view whose current content type (an int such as 10, 12, 20,
 * 40 or 50) decides which tab is shown. On start it resets per-tab refresh flags, picks the
 * starting type from a push message or saved state, and registers a receiver that changes the type
 * on app broadcasts. It also queues cached actions as delayed handler messages and runs social
 * sign-in through AuthorizeHelper. The refresh flags live in WeibaoApplication.mDefaultPref under
 * "FCT" plus the content type, and back needs two presses within two seconds to leave.
 */
package com.dravivex.mamaweibao.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.CheckVersion;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Action;
import com.dravivex.mamaweibao.task.LoginTask;
import com.dravivex.push.PushMessage;
import com.dravivex.sns.Authorization;
import com.dravivex.sns.AuthorizeHelper;
import com.dravivex.sns.AuthorizeListener;
import com.dravivex.sns.SNSProvider;
import com.dravivex.task.TaskParams;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;

import java.io.File;
import java.util.List;

public class HomeActivity extends BaseActivity {

	/**
	 * Built in onCreate before anything reads it; every path that picks a tab goes through this
	 * object's setContentType.
	 */
	private Framework mFramework = null;
	public ImageView ivGuide;
	/**
	 * Starts true and is read or changed only through isRequestGps and setRequestGps.
	 */
	private boolean isRequestGps = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Framework must exist before handleIntent, which calls setContentType on it.
		setFramework(new Framework(this));
		setContentView(mFramework);
		// Runs before any tab is chosen, so a newly created screen sees every cleared tab as
		// refreshable.
		clearRefreshStatus();
		// Chooses the first content type, from a push intent or from saved state.
		handleIntent(savedInstanceState);
		// Registered here and unregistered in onDestroy, so broadcasts change the tab only while
		// this activity exists.
		mHomeReceiver = new HomeReceiver();
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("ACTION.MMQ.TAB2");
		mIntentFilter.addAction("ACTION.MMQ.TAB4");
		mIntentFilter.addAction("ACTION.MMQ.MY.FOCUS");
		mIntentFilter.addAction("ACTION.MMQ.NIGHT.MODEL");
		registerReceiver(mHomeReceiver, mIntentFilter);

		ivGuide = (ImageView) this.findViewById(R.id.iv_guide);
		
		// Needs mHandler, which field initialisation has already built before onCreate runs.
		checkAction();
		getFramework().refreshNewMessage(10);
		getFramework().refreshBottomUI();
	}

	/**
	 * A push intent with extras picks a tab and may open a detail screen on top; any other launch
	 * restores the saved type or falls back to 12.
	 */
	private void handleIntent(Bundle savedInstanceState) {
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		if (!"ACTION.MMQ.PUSH".equals(intent.getAction()) || extras == null) {
			updateContextView(savedInstanceState);
		} else {

			// With no connection the push is ignored and the screen opens as on a normal launch.
			if (Connectivity.isConnected(this)) {
				LoginTask login = new LoginTask(this);
				login.execute();
				// The push payload is read from the "push" extra, and uxid selects the target
				// below.
				PushMessage xmsg = (PushMessage) extras.getSerializable("push");
				int uxid = xmsg.getUxid();
				long refid = xmsg.getRef();
				Intent pushIntent = new Intent();
				// For types 0 to 4 the home tab is set first through buildState, then the detail
				// activity opens above it, carrying refid as its id extra.
				switch(uxid) {
				case -1:
					updateContextView(savedInstanceState);
					break;
						// A type 0 push with an empty URL only restores the tab; otherwise the URL
						// opens in WeibaoWebBrowser over tab 10.
						case 0:
							if (TextUtils.isEmpty(xmsg.getUrl())) {
								updateContextView(savedInstanceState);
							} else {
								updateContextView(buildState(intent, 10));
								pushIntent.setAction("ACTION.MMQ.BROWSER");
								pushIntent.setClass(this, WeibaoWebBrowser.class);
								pushIntent.setData(Uri.parse(xmsg.getUrl()));
								startActivity(pushIntent);
							}
							break;
						case 1:
							updateContextView(buildState(intent, 12));
							pushIntent.setClass(this, ArticleActivity.class);
							pushIntent.setAction("ACTION.MMQ.PUSH.ARTICLE");
							pushIntent.putExtra("artid", refid);
							startActivity(pushIntent);
							break;
						case 2:
							updateContextView(buildState(intent, 30));
							pushIntent.setClass(this, SpecialActivity.class);
							pushIntent.setAction("ACTION.MMQ.PUSH.SPECIAL");
							pushIntent.putExtra("artid", refid);
							startActivity(pushIntent);
							break;
						case 3:
							updateContextView(buildState(intent, 10));
							pushIntent.setClass(this, AuthorActivity.class);
							pushIntent.setAction("ACTION.MMQ.PUSH.AUTHOR");
							pushIntent.putExtra("autid", refid);
							startActivity(pushIntent);
							break;
						case 4:
							updateContextView(buildState(intent, 10));
							pushIntent.setClass(this, NewsActivity.class);
							pushIntent.setAction("ACTION.MMQ.PUSH.NEWS");
							pushIntent.putExtra("newsid", refid);
							startActivity(pushIntent);
							break;
						// These cases skip updateContextView, so saved state is not consulted and
						// uxid itself becomes the content type.
						case 10:
						case 11:
						case 12:
						case 13:
						case 20:
						case 30:
						case 31:
						case 32:
						case 33:
						case 34:
						case 40:
						case 41:
						case 42:
						case 50:
							// These push types name a content tab directly
							mFramework.setContentType(uxid);
							break;
						// An unknown uxid is handled like a normal launch.
						default:
							updateContextView(savedInstanceState);
						}
			} else {
				updateContextView(savedInstanceState);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// A relaunch without a CONTENT_TYPE extra falls back to tab 12.
		int contentType = newIntent.getIntExtra("CONTENT_TYPE", 12);
		mFramework.setContentType(contentType);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a positive type is saved; if none is saved, updateContextView later uses 12.
		if (mFramework != null && mFramework.getContentType() > 0) {
			outState.putInt("CONTENT_TYPE", mFramework.getContentType());
		}
	}

	public Framework getFramework() {
		return mFramework;
	}

	public void setFramework(Framework framework) {
		mFramework = framework;
	}

	/**
	 * Reads CONTENT_TYPE from the bundle if it is there; a null bundle or a missing key gives 12.
	 */
	public void updateContextView(Bundle savedInstanceState) {
		int contentType = 12;
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("CONTENT_TYPE")) {
				contentType = savedInstanceState.getInt("CONTENT_TYPE");
			}
		}

		mFramework.setContentType(contentType);
	}

	
	/**
	 * Keeps the last helper created so onActivityResult can pass the sign-in callback to it.
	 */
	private AuthorizeHelper authorizeHelper;

	/**
	 * A failure while building the helper or requesting the token is printed and otherwise
	 * ignored.
	 */
	public void signSinaWeibo() {
		try {
			authorizeHelper = new AuthorizeHelper(this, new Authorization(  
					SNSProvider.Sina), authorizeListener);
			authorizeHelper.requestAccessToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void signTencentWeibo() {
		try {
			authorizeHelper = new AuthorizeHelper(this, new Authorization(  
					SNSProvider.Tencent), authorizeListener);
			authorizeHelper.requestAccessToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	AuthorizeListener authorizeListener = new AuthorizeListener() {

		@Override
		public void onVersionMisMatch() {

		}

		@Override
		public void onNotInstalled() {

		}

		@Override
		public void onFailed(int result, String msg) {

		}

		// Saves the granted token first, then starts a LoginTask with type 1001 so the login can
		// use it.
		@Override
		public void onComplete(Authorization authorization) {
			Preferences.setSnsUserToken(authorization);
			TaskParams params = new TaskParams();
			params.put("type", 1001);
			new LoginTask(HomeActivity.this).execute(params);
		}

		@Override
		public void onCancel() {
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results arrive here only once a sign-in method has created a helper.
		if (authorizeHelper != null) {
			authorizeHelper.parserSinaCallback(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return this.exitApp(keyCode, event);
	}

	/**
	 * Time of the last back press that showed the hint; zero means the first press always shows
	 * it.
	 */
	long exitTime = 0;

	/**
	 * For example, a press at t=10000 ms shows the hint; a second at t=11500 is within 2000 ms and
	 * exits, while one at t=12500 shows the hint again.
	 */
	public boolean exitApp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_LONG).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Exit goes through ExitAdActivity only when a stored ad name is set and that file
				// exists in the cache folder.
				String imageAdName = WeibaoApplication.mDefaultPref.getString("imageAdName", "");
				String cachePath = DirUtil.getStoragePath("/dravivex/mmq/cache/");
				File file = new File(cachePath + imageAdName);
				if (file.exists() && !TextUtils.isEmpty(imageAdName)) {
					Intent i = new Intent(this, ExitAdActivity.class);
					this.startActivity(i);
					this.finish();
				} else {
					this.finish();
				}
			}
		}
		// Back is always consumed; super.onKeyDown runs only for other keys.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * A missing key reads as true, so a tab counts as refreshable until setCanRefresh stores
	 * false, e.g. key "FCT20" for type 20.
	 */
	public boolean canRefresh(int contentType) {
		return WeibaoApplication.mDefaultPref.getBoolean("FCT" + contentType, true);
	}

	public void setCanRefresh(int contentType, boolean flag) {
		SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
		editor.putBoolean("FCT" + contentType, flag);
		editor.commit();
	}

	/**
	 * Only these seven keys are reset; flags for other types, such as 50, keep their stored value.
	 */
	private void clearRefreshStatus() {
		SharedPreferences.Editor editor = WeibaoApplication.mDefaultPref.edit();
		editor.remove("FCT10");
		editor.remove("FCT20");
		editor.remove("FCT30");
		editor.remove("FCT40");
		editor.remove("FCT11");
		editor.remove("FCT12");
		editor.remove("FCT13");
		editor.commit();
	}

	/**
	 * The cached file must deserialize to an Action; anything else or null schedules nothing.
	 */
	private void checkAction() {
		String path = DirUtil.getStoragePath("/dravivex/mmq/cache/");
		String fileName = "actions";
		fileName = path + fileName;
		File file = new File(fileName);
		Object obj = Utility.deserializationOfObject(file);
		if (obj != null && obj instanceof Action) {
			Action action = (Action) obj;

			List<Action> acts = action.getActions();
			// Actions fire 5 seconds apart in list order: the first at 5 s, the second at 10 s,
			// the third at 15 s.
			long exectime = 5 * 1000L;
			for (int i = 0; i < acts.size(); i++) {
				Action act = acts.get(i);
				// The action code becomes msg.what, which mHandler maps to a dialog id or a
				// version check.
				mHandler.sendEmptyMessageDelayed(act.getAction(), exectime);
				exectime += 5 * 1000;
			}
		}

	}

	// Runs the cached actions: shows the matching dialog or checks for a new version
	Handler mHandler = new Handler() {
		// Codes with no case here, such as 4 or 9, are dropped without effect.
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 2:
				showDialog(5001);
				break;
			case 3:
				showDialog(5002);
				break;
			case 5:
			case 6:
			case 8:
				showDialog(5003);
				break;
			case 10:
				CheckVersion cv = new CheckVersion(HomeActivity.this);
				cv.check();
				break;
			case 7:
				showDialog(5004);
				break;
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears action messages that are still queued, so no dialog or version check runs after
		// the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mHomeReceiver);

	}

	private HomeReceiver mHomeReceiver;

	/**
	 * TAB2 and TAB4 mark tab 20 or 40 refreshable and switch to it; MY.FOCUS refreshes whichever
	 * of those two is shown and reloads any other current tab without marking it.
	 */
	class HomeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION.MMQ.TAB2".equals(action)) {
				HomeActivity.this.setCanRefresh(20, true);
				HomeActivity.this.updateContextView(buildState(intent,
						20));
			} else if ("ACTION.MMQ.TAB4".equals(action)) {
				HomeActivity.this.mFramework.setContentType(40);
				HomeActivity.this.setCanRefresh(40, true);
				HomeActivity.this.updateContextView(buildState(intent,
						40));
			} else if ("ACTION.MMQ.MY.FOCUS".equals(action)) {
				// The type is read before updateContextView, so the default case keeps the current
				// tab.
				switch (HomeActivity.this.mFramework.getContentType()) {
				case 20:
					HomeActivity.this.setCanRefresh(20, true);
					HomeActivity.this.updateContextView(buildState(intent,
							20));
					break;
				case 40:
					HomeActivity.this.setCanRefresh(40, true);
					HomeActivity.this.updateContextView(buildState(intent,
							40));
					break;
				default:
					HomeActivity.this.updateContextView(buildState(intent,
							HomeActivity.this.mFramework.getContentType()));
					break;
				}
			} else if ("ACTION.MMQ.NIGHT.MODEL".equals(action)) {
				// Redraws the bottom bar first, then moves to type 50.
				HomeActivity.this.getFramework().refreshBottomUI();
				HomeActivity.this.mFramework.setContentType(50);
				HomeActivity.this.updateContextView(buildState(intent,
						50));
			}
		}
	}

	/**
	 * Starts from the intent's extras so its other values stay, and uses an empty bundle when
	 * there are none.
	 */
	private Bundle buildState(Intent intent, int contentType) {
		Bundle bundle = null;
		if (intent != null) {
			bundle = intent.getExtras();
		}
		if (bundle == null) {
			bundle = new Bundle();
		}
		// Overwrites any CONTENT_TYPE already in the extras, so updateContextView always sees the
		// type passed here.
		bundle.putInt("CONTENT_TYPE", contentType);
		return bundle;
	}

	public boolean isRequestGps() {
		return isRequestGps;
	}

	public void setRequestGps(boolean isRequestGps) {
		this.isRequestGps = isRequestGps;
	}

}
