/*
 * Lets the user sign in to or out of a Sina or Tencent weibo account and shows which one is bound.
 * Each onResume calls initData, which reads the stored SNS type and token from Preferences to
 * choose the visible rows, tips, names and avatars. A bind button either runs a LoginTask with
 * type 1002 to log out, or builds an AuthorizeHelper for that provider; on authorization success
 * the tokens are saved, a LoginTask with type 1001 runs, and the "bindType" extra may forward the
 * user to a reply or share screen. Logout, and any login result other than OK, clears the stored
 * token, broadcasts ACTION.MMQ.MY.FOCUS and deletes the article and cache directories in the
 * background.
 */
package com.dravivex.mamaweibao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.share.ShareWeibaoEditActivity;
import com.dravivex.mamaweibao.task.LoginTask;
import com.dravivex.sns.Authorization;
import com.dravivex.sns.AuthorizeHelper;
import com.dravivex.sns.AuthorizeListener;
import com.dravivex.sns.SNSProvider;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;
import com.tencent.weibo.sdk.android.api.util.Util;

import java.io.File;
import java.io.IOException;

public class AccountActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Holds this activity, set in onCreate, so the anonymous listeners and tasks below can reach
	 * it where this would mean the inner object.
	 */
	private Context context;

	private TextView tvLoginTip;
	private TextView tvUnLoginTip;
	private TextView tvLoginedBenefit;
	private LinearLayout llSinaWeiboBind;
	private LinearLayout llTencentWeiboBind;
	private TextView tvSinaWeiboUserName;
	private TextView tvTencentWeiboUserName;
	private TextView btnSinaWeibo;
	private TextView btnTencentWeibo;
	private ImageView ivSinaWeiboAvatar;
	private ImageView ivTencentWeiboAvatar;
	private AuthorizeHelper authorizeHelper;
	/**
	 * The latest LoginTask, used for both login (type 1001) and logout (type 1002) and replaced on
	 * every such request.
	 */
	private LoginTask loginTask;

	/**
	 * Read from the launching intent; "comment" or "share" make a successful authorization forward
	 * to another screen, and any other value, null included, keeps the user here.
	 */
	private String bindType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		if (Preferences.isNightModel()) {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
		} else {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
		}
		context = this;
		bindType = getIntent().getStringExtra("bindType");
		((TextView) findViewById(R.id.header_title)).setText("帐号登录");
		ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvLoginTip = (TextView) findViewById(R.id.tv_login_tip);
		tvUnLoginTip = (TextView) findViewById(R.id.tv_unlogin_tip);
		tvLoginedBenefit = (TextView) findViewById(R.id.tv_logined_benefit);
		llSinaWeiboBind = (LinearLayout) findViewById(R.id.ll_sina_weibo_bind);
		llTencentWeiboBind = (LinearLayout) findViewById(R.id.ll_tencent_weibo_bind);
		tvSinaWeiboUserName = (TextView) findViewById(R.id.tv_sina_weibo_username);
		tvTencentWeiboUserName = (TextView) findViewById(R.id.tv_tencent_weibo_username);
		btnSinaWeibo = (TextView) findViewById(R.id.btn_bind_sina);
		btnTencentWeibo = (TextView) findViewById(R.id.btn_bind_qq);
		ivSinaWeiboAvatar = (ImageView) findViewById(R.id.iv_sina_weibo_avatar);
		ivTencentWeiboAvatar = (ImageView) findViewById(R.id.iv_tencent_weibo_avatar);
		btnSinaWeibo.setOnClickListener(this);
		btnTencentWeibo.setOnClickListener(this);
	}

	/**
	 * 初始化界面数据
	 */
	private void initData() {
		// 登出
		tvTencentWeiboUserName.setText("");
		// Both rows are first reset to their icon and the bind label, so no name or avatar from an
		// account that was just logged out stays on screen; the branch below fills in only the
		// bound provider.
		ivTencentWeiboAvatar.setImageResource(R.drawable.ic_qq_weibo);
		btnTencentWeibo.setText(R.string.bind);

		tvSinaWeiboUserName.setText("");
		ivSinaWeiboAvatar.setImageResource(R.drawable.ic_weibo);
		btnSinaWeibo.setText(R.string.bind);

		// 未登录
		if (Preferences.getSnsType() == null || Preferences.getSnsAccesstoken() == null) {
			// The user counts as logged out when either the SNS type or the access token is
			// missing; both rows show, and the Tencent row gets 10dp side margins and a 2dp top
			// margin.
			llSinaWeiboBind.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) llTencentWeiboBind.getLayoutParams();
			llParams.setMargins(Utility.dip2px(context, 10), Utility.dip2px(context, 2), Utility.dip2px(context, 10), 0);
			llTencentWeiboBind.setVisibility(View.VISIBLE);
			tvLoginTip.setVisibility(View.VISIBLE);
			tvLoginedBenefit.setVisibility(View.VISIBLE);
			tvUnLoginTip.setVisibility(View.GONE);
		} else {
			// 已登录
			tvUnLoginTip.setVisibility(View.VISIBLE);
			tvLoginTip.setVisibility(View.GONE);
			tvLoginedBenefit.setVisibility(View.GONE);
			// Any stored type other than "Sina" is drawn as the Tencent account.
			if ("Sina".equals(Preferences.getSnsType())) {
				tvSinaWeiboUserName.setText(Preferences.getUserName());
				// The bitmap returned now is drawn at once, and the callback redraws the avatar
				// when the cache reports the image for that URL.
				Bitmap bm = WeibaoApplication.mImageCacheManager.get(Preferences.getUserAvatar(), new ImageCacheCallback() {

					@Override
					public void refresh(String url, Bitmap bitmap) {
						ivSinaWeiboAvatar.setImageBitmap(Utility.getRoundedCornerBitmap(bitmap));
					}

				});
				ivSinaWeiboAvatar.setImageBitmap(Utility.getRoundedCornerBitmap(bm));
				btnSinaWeibo.setText(R.string.unbind);
				llSinaWeiboBind.setVisibility(View.VISIBLE);
				llTencentWeiboBind.setVisibility(View.GONE);
			} else {
				tvTencentWeiboUserName.setText(Preferences.getUserName());
				Bitmap bm = WeibaoApplication.mImageCacheManager.get(Preferences.getUserAvatar(), new ImageCacheCallback() {

					@Override
					public void refresh(String url, Bitmap bitmap) {
						ivTencentWeiboAvatar.setImageBitmap(Utility.getRoundedCornerBitmap(bitmap));
					}

				});
				ivTencentWeiboAvatar.setImageBitmap(Utility.getRoundedCornerBitmap(bm));
				btnTencentWeibo.setText(R.string.unbind);
				llSinaWeiboBind.setVisibility(View.GONE);
				LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) llTencentWeiboBind.getLayoutParams();
				// With the Sina row hidden, the lone Tencent row gets a 15dp top margin instead of
				// 2dp.
				llParams.setMargins(Utility.dip2px(context, 10), Utility.dip2px(context, 15), Utility.dip2px(context, 10), 0);
				llTencentWeiboBind.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Each button toggles: if its provider is the stored SNS type the tap logs out, otherwise
		// it starts authorization for that provider.
		switch (v.getId()) {
		case R.id.btn_bind_sina:
			// The network is checked first; offline, only a toast is shown and nothing else
			// happens.
			if (!Connectivity.isConnected(this)) {
				showToastCenter(getString(R.string.no_network_label));
				break;
			}
			if ("Sina".equals(Preferences.getSnsType())) {
				TaskParams params = new TaskParams();
				params.put("type", 1002);
				loginTask = new LoginTask(context);
				loginTask.setListener(logoutLinstener);
				loginTask.execute(params);
			} else {
				try {
					authorizeHelper = new AuthorizeHelper(this, new Authorization(SNSProvider.Sina),
							authorizeListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The outcome arrives later through authorizeListener; activity results are also
				// handed to this helper in onActivityResult.
				authorizeHelper.requestAccessToken();
			}
			break;

		case R.id.btn_bind_qq:
			if (!Connectivity.isConnected(this)) {
				showToastCenter(getString(R.string.no_network_label));
				break;
			}
			if ("Tencent".equals(Preferences.getSnsType())) { // 登出
				TaskParams params = new TaskParams();
				params.put("type", 1002);
				loginTask = new LoginTask(context);
				loginTask.setListener(logoutLinstener);
				loginTask.execute(params);
			} else { // 登录
				try {
					authorizeHelper = new AuthorizeHelper(this, new Authorization(SNSProvider.Tencent),
							authorizeListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
				authorizeHelper.requestAccessToken();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * After logout, OK and FAILED both clear the local token, broadcast and delete the caches; any
	 * other result keeps the token, and every result ends with initData redrawing the rows.
	 */
	TaskListener logoutLinstener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

			if (result == TaskResult.OK) {
				Preferences.clearSnsUserToken();
				sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
				doClear();
			} else if (result == TaskResult.FAILED) {
				Preferences.clearSnsUserToken();
				sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
				doClear();
			}
			initData();
		}

		@Override
		public String getName() {
			return "LoginTask";
		}
	};

	/**
	 * Runs after the server login that follows authorization; only OK keeps the token, while
	 * FAILED or any other result clears it, broadcasts, deletes the caches and shows a failure
	 * toast before initData redraws.
	 */
	TaskListener loginLinstener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			super.onPostExecute(task, result);
			if (result == TaskResult.OK) {
				sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
				showToastCenter("登录成功！");
			} else if (result == TaskResult.FAILED) {
				Preferences.clearSnsUserToken();
				sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
				doClear();
				showToastCenter("登录失败！");
			} else {
				Preferences.clearSnsUserToken();
				sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
				doClear();
				showToastCenter("登录失败！");
			}

			initData();
		}

		@Override
		public String getName() {
			return "LoginTask";
		}
	};

	/**
	 * Version mismatch, not installed and cancel do nothing, so the screen stays as it was.
	 */
	AuthorizeListener authorizeListener = new AuthorizeListener() {

		@Override
		public void onVersionMisMatch() {

		}

		@Override
		public void onNotInstalled() {

		}

		@Override
		public void onFailed(int code, String msg) {
			showToastCenter("授权失败！");
		}

		@Override
		public void onComplete(Authorization authorization) {
			// Once the interest guide has been shown, the FirstIntoInterest flag is set to false.
			boolean hasShowInterestGuide = WeibaoApplication.mDefaultPref.getBoolean("HasShowInterestTab", false); // 是否已经显示过Intereset
			if (hasShowInterestGuide) {
				WeibaoApplication.mDefaultPref.edit().putBoolean("FirstIntoInterest", false).commit();
			}
			// The tips switch right away, before the server login finishes.
			tvLoginTip.setVisibility(View.GONE);
			tvLoginedBenefit.setVisibility(View.GONE);
			tvUnLoginTip.setVisibility(View.VISIBLE);
			// The token fields go to the Tencent SDK's shared persistence, with the authorization
			// time stored in seconds (currentTimeMillis divided by 1000).
			Util.saveSharePersistent(context, "ACCESS_TOKEN", authorization.getAccessToken());
			Util.saveSharePersistent(context, "EXPIRES_IN", String.valueOf(authorization.getExpiresIn()));
			Util.saveSharePersistent(context, "OPEN_ID", authorization.getOpenID());
			Util.saveSharePersistent(context, "REFRESH_TOKEN", authorization.getRefreshToken());
			Util.saveSharePersistent(context, "CLIENT_ID", "YOUR_TENCENT_CLIENT_ID");
			Util.saveSharePersistent(context, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000l));
			// The token is stored before the LoginTask runs and before initData, so initData
			// already draws the logged-in state and the failure path has a token to clear.
			Preferences.setSnsUserToken(authorization);
			TaskParams params = new TaskParams();
			params.put("type", 1001);
			loginTask = new LoginTask(context);
			loginTask.setListener(loginLinstener);
			loginTask.execute(params);
			initData();
			// Extras are copied from the launching intent, the long ids default to 0 when absent,
			// and finish drops this screen from the back stack.
			if ("comment".equals(bindType)) {
				Intent intent = new Intent(context, ReplyCommentActivity.class);
				intent.putExtra("username", getIntent().getStringExtra("username"));
				intent.putExtra("commenttype", getIntent().getStringExtra("commenttype"));
				intent.putExtra("commentid", getIntent().getLongExtra("commentid", 0l));
				intent.putExtra("weiboid", getIntent().getLongExtra("weiboid", 0l));
				intent.putExtra("article", getIntent().getSerializableExtra("article"));
				startActivity(intent);
				finish();
			} else if ("share".equals(bindType)) {
				Intent intent = new Intent(context, ShareWeibaoEditActivity.class);
				// share_type is 2 for a Tencent account and 1 otherwise.
				if (Preferences.getSnsType().equals("Tencent")) {
					intent.putExtra("share_type", 2);
				} else {
					intent.putExtra("share_type", 1);
				}
				intent.putExtra("share", getIntent().getSerializableExtra("share"));
				intent.putExtra("weiboId", getIntent().getLongExtra("weiboId", 0l));
				startActivity(intent);
				finish();
			} else {
				// With no forward target, only the broadcast is sent and the user stays on this
				// screen.
				sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
			}

		}

		@Override
		public void onCancel() {

		}

	};

	private void doClear() {
		// The deletion runs on a background thread; onPostExecute does nothing with the result.
		AsyncTask<String, ProgressDialog, Boolean> clearTask = new AsyncTask<String, ProgressDialog, Boolean>() {

			@Override
			protected Boolean doInBackground(String... ARGS) {
				Boolean result = false;
				// The article storage directory is skipped when its path is null; if deleting it
				// throws, the cache directory is not touched, the error is logged and the result
				// is false.
				String dir = DirUtil.getStoragePath("/dravivex/mmq/article/");
				try {
					if (dir != null) {
						del(dir);
					}
					if (context.getCacheDir().getPath() != null) {
						del(context.getCacheDir().getPath());
					}
					result = true;
				} catch (Exception e) {
					result = false;
					Log.e("ClearCache", e.getMessage(), e);
				}

				return result;

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}

		};
		clearTask.execute();
	}

	/**
	 * Recursive delete that does nothing unless the path is an existing directory. An empty
	 * directory is removed itself; otherwise each child directory is emptied by recursion and then
	 * deleted, and each file deleted. Example: a holds file x and directory b with file y; del(a)
	 * calls del(b), which deletes y, then the loop deletes b and x, while a itself stays.
	 */
	public void del(String filepath) throws IOException {
		File f = new File(filepath);// 定义文件路径
		if (f.exists() && f.isDirectory()) {// 判断是文件还是目录
			if (f.listFiles().length == 0) {// 若目录下没有文件则直接删除
				f.delete();
			} else {// 若有则把文件放进数组，并判断是否有下级目录
				File delFile[] = f.listFiles();
				// The loop bound comes from a second listFiles call, separate from the array being
				// indexed.
				int i = f.listFiles().length;
				for (int j = 0; j < i; j++) {
					if (delFile[j].isDirectory()) {
						del(delFile[j].getAbsolutePath());// 递归调用del方法并取得子目录路径
					}
					delFile[j].delete();// 删除文件
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on every resume, so coming back from the authorization screens or any other
		// activity shows the current binding.
		initData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1005 with a non-empty bindType forwards to the reply or share screen in the
		// same way as onComplete.
		if (!TextUtils.isEmpty(bindType) && resultCode == 1005) {
			if ("comment".equals(bindType)) {
				Intent intent = new Intent(context, ReplyCommentActivity.class);
				intent.putExtra("username", getIntent().getStringExtra("username"));
				intent.putExtra("commenttype", getIntent().getStringExtra("commenttype"));
				intent.putExtra("commentid", getIntent().getLongExtra("commentid", 0l));
				intent.putExtra("weiboid", getIntent().getLongExtra("weiboid", 0l));
				startActivity(intent);
				finish();
			} else if ("share".equals(bindType)) {
				Intent intent = new Intent(context, ShareWeibaoEditActivity.class);
				if (Preferences.getSnsType().equals("Tencent")) {
					intent.putExtra("share_type", 2);
				} else {
					intent.putExtra("share_type", 1);
				}
				intent.putExtra("share", getIntent().getSerializableExtra("share"));
				intent.putExtra("weiboId", getIntent().getLongExtra("weiboId", 0l));
				startActivity(intent);
				finish();
			}
		}
		// Every result is passed to the helper after the forward check; the helper stays null
		// until a bind button starts authorization.
		if (authorizeHelper != null) {
			authorizeHelper.parserSinaCallback(requestCode, resultCode, data);
		}
	}
}
