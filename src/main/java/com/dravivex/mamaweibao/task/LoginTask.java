/*
 * Obtains a server key and logs the user in, keeping the returned Account for getAccount and
 * reporting OK, FAILED or NETWORK_ERROR. When Preferences holds no key, or holds "none", it
 * registers (once more on a 401 reply), stores the new key and then does a plain key login.
 * Otherwise loginAs chooses the step from the type parameter. A 401 reply to either path's login
 * starts one more register-and-loginAs round. Any success starts PushService before returning OK.
 */
package com.dravivex.mamaweibao.task;

import android.content.Context;
import android.text.TextUtils;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Account;
import com.dravivex.push.PushService;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;

public class LoginTask extends GenericTask {

	/**
	 * Holds the last reply from register or a login step and is overwritten by each of those
	 * calls, so after a failed run it may be an earlier reply rather than the login's.
	 */
	private Account account;
	private Context mContext;
	/**
	 * Channel source sent with every plain key login; loginAs reads it from here, and a run whose
	 * params lack source reuses the value from an earlier run.
	 */
	private String source = "";

	public LoginTask(Context cxt) {
		this.mContext = cxt;
	}

	/**
	 * The login step for the task's type: an SNS account login (1001), an SNS logout (1002) or a
	 * plain key login. The expired-key retry repeats the same step with the new key.
	 */
	private Account loginAs(HttpRequestHelper helper, int type) throws Exception {
		if (type == 1001) {
			// 在进行用户新浪帐号正常注册登录
			return helper.loginWeibo(Preferences.getSnsType(),Preferences.getSnsUserId(),Preferences.getSnsUserName(),Preferences.getSnsAccesstoken(),Connectivity.getConnectionMode(mContext));
		} else if (type == 1002) {
			return helper.logoutWeibo(Preferences.getSnsType());
		}
		return helper.login(Connectivity.getConnectionMode(mContext),source);
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		
		if (!Connectivity.isConnected(mContext)) {
			return TaskResult.NETWORK_ERROR;
		}
		
		// These defaults are what register and loginAs receive when params are empty or omit a
		// key; type 0 makes loginAs do a plain key login.
		int type = 0;
		//register params
		int old_ver = 0;
		String oldKey = "";
		String old_account_id = "";
		String old_account_token = "";
		
		HttpRequestHelper helper = HttpRequestHelper.getInstance(mContext);
		// 如果没有申请秘钥，则申请
		try {
			if (params.length > 0) {
				if (params[0].has("type")) {
					type = params[0].getInt("type");
				}
				// source 渠道来源
				if (params[0].has("source")) {
					source = params[0].getString("source");
				}
				
				// 检查有没有旧版本用户的身份权限
				if (params[0].has("oldKey")) {
					oldKey = params[0].getString("oldKey");
				}
				if (params[0].has("old_ver")) {
					old_ver = params[0].getInt("old_ver");
				}
				if (params[0].has("old_account_id")) {
					old_account_id = params[0].getString("old_account_id");
				}
				if (params[0].has("old_account_token")) {
					old_account_token = params[0].getString("old_account_token");
				}
				
			}
			// 申请key
			if ("none".equals(Preferences.getKey())
					|| TextUtils.isEmpty(Preferences.getKey())) {
				// 注册用户取key
				account = helper.register(mContext,oldKey,old_ver,old_account_id,old_account_token);
				// A 401 on the first register gets exactly one more attempt; if register returns
				// null, getKeys below throws and the catch returns FAILED.
				if (account!=null && "401".equals(account.getMsg().getCode())) {
					account = helper.register(mContext,oldKey,old_ver,old_account_id,old_account_token);
				}
				Preferences.setKey(account.getKeys());
				// 用key登录
				account = helper.login(Connectivity.getConnectionMode(mContext),source);
			}
			// 如果不是第一次登录，则执行登录处理
			else {
				account = loginAs(helper, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return TaskResult.FAILED;
		}
		// The message's result flag decides success. A 401 code leads to re-registration, and any
		// other reply or a null account gives FAILED.
		if (account!=null && account.getMsg().isResult()) {
            PushService.actionStart(mContext);
			return TaskResult.OK;
		} else if (account!=null && "401".equals(account.getMsg().getCode())) {
			// 如果key过期，重新获取key
			try {
				// Re-registers with the same old-version values and stores the new key before
				// loginAs reads it; a second 401 is not retried and ends as FAILED.
				account = helper.register(mContext,oldKey,old_ver,old_account_id,old_account_token);
				Preferences.setKey(account.getKeys());
				// 用key登录
				account = loginAs(helper, type);
				if (account!=null && account.getMsg().isResult()) {
                    PushService.actionStart(mContext);
					return TaskResult.OK;
				} else {
					return TaskResult.FAILED;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return TaskResult.FAILED;
			}
		} else {
			return TaskResult.FAILED;
		}
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

}
