/*
 * Lets the user write a comment on an article, a thread or a weibo item and, when the account type
 * is Sina, optionally share it to a microblog first. Tapping Send checks the text, then either
 * posts the comment at once through addComment or starts a share: ShareSDK for articles, a Sina
 * repost for weibo items. A successful share sends message 0 to the handler, which then calls
 * addComment. addComment runs AddCommentTask, whose listener shows and dismisses the shared
 * loadingDialog and, on success, opens CommentActivity and closes this screen. After each accepted
 * tap, message 1000 re-enables Send one second later.
 */
package com.dravivex.mamaweibao.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.task.AddCommentTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for sending comment
 */
public class PostCommentActivity extends BaseActivity implements android.view.View.OnClickListener {
	/**
	 * Largest allowed length, counted by Utility.charCount; both the live counter and the Send
	 * check compare against it.
	 */
	private int num = 80;
	private EditText etComment;
	private TextView tvWordsCount;
	private ImageButton ibWordsCancel;
	private ImageView btnBack;
	private ImageView ivSelectReplay2Share;
	private Dialog loadingDialog;
	private Button btnSend;
	private String commentType = "";// article or wb
	private long commentId = 0;// weibo id or article id
	private LinearLayout llSynchronous;
	/**
	 * Filled from the "newsid" extra (0 when absent); it is the id reposted on Sina and is handed
	 * on to CommentActivity.
	 */
	private long weiboId;
	private Dialog confirmDialog;
	private TextView tvTitle;
	/**
	 * Starts true, is forced to false by setValues for non-Sina accounts, and is flipped by the
	 * checkbox image in onClick.
	 */
	private boolean replay2Share = true;
	private TextView tvShareTip;
	private Article article;
	/**
	 * Set only by the Sina repost callback; addComment reads its id to link the comment to the
	 * repost.
	 */
	private News news;
	private Context context;
	private Share share;
	/**
	 * A value of 0 means no thread, and addComment then leaves the thread_id parameter out.
	 */
	private int threadId;
	private String commentContent = "";
	private AddCommentTask mAddCommentTask;

	/**
	 * Created on the activity's thread without a Looper argument, so messages run on the UI
	 * thread. Codes: 0 means the share succeeded, 1 means it failed, 1000 re-enables Send.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The share succeeded, so post the comment itself and then close the loading dialog;
			// any exception from dismiss is swallowed.
			case 0:
				addComment();
				try {
					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.dismiss();
				} catch (Exception e) {
				}
				break;
			// The share failed or was cancelled, so no comment is posted.
			case 1:
				showToastCenter("发布失败!");
				try {
					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.dismiss();
				} catch (Exception e) {
				}
				break;
			case 1000:
				btnSend.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The IO and error callbacks report a failed share to the handler, which dismisses the loading
	 * dialog and shows a failure message.
	 */
	RequestListener sinaWeiboPostListener = new RequestListener() {

		@Override
		public void onIOException(IOException arg0) {
			arg0.printStackTrace();
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onError(WeiboException arg0) {
			arg0.printStackTrace();
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onComplete(String arg0) {
			// If parsing fails, news keeps its previous value, yet message 0 is still sent, so the
			// comment is posted without the sinacomment fields.
			try {
				news = new News(new JSONObject(arg0), true);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(0);
		}
	};

	/**
	 * thread_id is stored as a long; onCreate reads it with getLongExtra and narrows it to int.
	 */
	public static Intent createThreadCommentIntent(Context context, long commentId, long threadId, String type) {
		Intent intent = new Intent(context, PostCommentActivity.class);
		intent.putExtra("comment_id", commentId);
		intent.putExtra("thread_id", threadId);
		intent.putExtra("type", type);
		return intent;
	}

	/**
	 * The Serializable article lets onCreate build share info; no "newsid" is set, so weiboId
	 * stays 0.
	 */
	public static Intent createArticleCommentIntent(Context context, long commentId, String type, Article article) {
		Intent intent = new Intent(context, PostCommentActivity.class);
		intent.putExtra("comment_id", commentId);
		intent.putExtra("type", type);
		intent.putExtra("article", article);
		return intent;
	}

	/**
	 * newsId is stored under "newsid", which onCreate reads into weiboId.
	 */
	public static Intent createWeiboCommentIntent(Context context, long commentId, long newsId, String type) {
		Intent intent = new Intent(context, PostCommentActivity.class);
		intent.putExtra("comment_id", commentId);
		intent.putExtra("newsid", newsId);
		intent.putExtra("type", type);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_comment);
		context = PostCommentActivity.this;
		// Only the value "article" takes the article path in onClick; any other type goes to
		// postWeiboComment.
		commentType = getIntent().getStringExtra("type");
		commentId = getIntent().getLongExtra("comment_id", 0);
		weiboId = getIntent().getLongExtra("newsid", 0l);
		article = (Article) getIntent().getSerializableExtra("article");
		if (article != null) {
			// The share entry is looked up under "sinaweibo" or "qweibo". If the map has no such
			// key, share stays null and postArticleComment skips sharing.
			if ("Sina".equals(Preferences.getSnsType())) {
				share = ShareUtil.getCommentShareInfo(article, "").get("sinaweibo");
			} else {
				share = ShareUtil.getCommentShareInfo(article, "").get("qweibo");
			}
		}
		// thread_id is put as a long by createThreadCommentIntent; an int extra is still accepted
		threadId = (int) getIntent().getLongExtra("thread_id", getIntent().getIntExtra("thread_id", 0));
		// findViews must run first, because the three calls after it dereference the views it
		// assigns.
		findViews();
		initNightModel();
		setListener();
		setValues();
	}

	private void initNightModel() {
		Resources res = getResources();
		if (Preferences.isNightModel()) {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
			findViewById(R.id.edit_comment_layout).setBackgroundColor(res.getColor(R.color.night_bg));
			etComment.setBackgroundColor(res.getColor(R.color.night_edit_bg));
			etComment.setTextColor(res.getColor(R.color.night_title));
			tvShareTip.setTextColor(res.getColor(R.color.night_title));
			btnSend.setBackgroundResource(R.drawable.selector_btn_ok_night);
			btnSend.setTextColor(getResources().getColor(R.color.white));
			btnSend.setTextSize(15);
		} else {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
			findViewById(R.id.edit_comment_layout).setBackgroundResource(R.drawable.bg);
			etComment.setBackgroundColor(res.getColor(R.color.white));
			etComment.setTextColor(res.getColor(R.color.black));
			tvShareTip.setTextColor(res.getColor(R.color.black));
			btnSend.setBackgroundResource(R.drawable.selector_btn_more);
			btnSend.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
		}
		// The icon follows replay2Share as it stands now; setValues runs later and may still set
		// it to false.
		if (replay2Share) {
			if (Preferences.isNightModel()) {
				ivSelectReplay2Share.setImageDrawable(getResources().getDrawable(R.drawable.selected_night));
			} else {
				ivSelectReplay2Share.setImageDrawable(getResources().getDrawable(R.drawable.selected));
			}
		} else {
			if (Preferences.isNightModel()) {
				ivSelectReplay2Share.setImageDrawable(getResources().getDrawable(R.drawable.select_bg_night));
			} else {
				ivSelectReplay2Share.setImageDrawable(getResources().getDrawable(R.drawable.select_bg));
			}
		}

	}

	private void setValues() {
		tvWordsCount.setText(num + "");
		tvTitle.setText("评论");
		// For non-Sina accounts the share row is hidden and sharing is turned off;
		// postWeiboComment also checks that row's visibility.
		if ("Sina".equals(Preferences.getSnsType())) {
			tvShareTip.setText("同时分享到新浪微博");
		} else {
			llSynchronous.setVisibility(View.GONE);
			tvShareTip.setVisibility(View.GONE);
			replay2Share = false;
		}
		if ("Sina".equals(Preferences.getSnsType())) {
			llSynchronous.setVisibility(View.VISIBLE);
		} else {
			llSynchronous.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		etComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Remaining = 80 minus the counted length. For example, 85 counted characters show
				// -5 in red, and Send will later refuse the text.
				int number = (int) (num - Utility.charCount(arg0.toString()));
				if (number < 0) {
					tvWordsCount.setTextColor(getResources().getColor(R.color.red));
				} else {
					tvWordsCount.setTextColor(getResources().getColor(R.color.edittext_word));
				}
				tvWordsCount.setText("" + number);
			}
		});
		ibWordsCancel.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		ivSelectReplay2Share.setOnClickListener(this);
	}

	private void findViews() {
		etComment = (EditText) findViewById(R.id.et_comment);
		tvWordsCount = (TextView) findViewById(R.id.tv_words_count);
		ibWordsCancel = (ImageButton) findViewById(R.id.ib_cancel_words);
		btnBack = (ImageView) findViewById(R.id.header_btn_frist);
		btnSend = (Button) findViewById(R.id.header_btn_second);
		btnSend.setText(getString(R.string.send));
		btnBack.setVisibility(View.VISIBLE);
		btnSend.setVisibility(View.VISIBLE);
		tvTitle = (TextView) findViewById(R.id.header_title);
		tvShareTip = (TextView) findViewById(R.id.tv_share_tip);
		llSynchronous = (LinearLayout) findViewById(R.id.ll_synchronous);
		ivSelectReplay2Share = (ImageView) findViewById(R.id.iv_select_reply2share);
	}

	/**
	 * Reports a weibo share of the given type for commentId on a background thread; it is not
	 * awaited, and failures are only printed.
	 */
	private void doShareNewsCount(final int type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpRequestHelper.getInstance(context).shareWeibao(type, commentId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Reports an article share on a background thread; postArticleComment passes 1 for Sina and 2
	 * for Tencent. Failures are only printed.
	 */
	private void doShareCount(final int shareTo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpRequestHelper.getInstance(context).shareArticle(shareTo, article.getArticleId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_select_reply2share:
			if (replay2Share) {
				if (Preferences.isNightModel()) {
					ivSelectReplay2Share.setImageResource(R.drawable.select_bg_night);
				} else {
					ivSelectReplay2Share.setImageResource(R.drawable.select_bg);
				}
				replay2Share = false;
			} else {
				if (Preferences.isNightModel()) {
					ivSelectReplay2Share.setImageResource(R.drawable.selected_night);
				} else {
					ivSelectReplay2Share.setImageResource(R.drawable.selected);
				}
				replay2Share = true;
			}
			break;
		case R.id.ib_cancel_words:
			// A confirmation is asked for only when there is text. Clearing it fires
			// afterTextChanged, which resets the counter to 80.
			if (!etComment.getText().toString().equals("")) {
				confirmDialog = Utility.createConfirmDialog(context, "确认清除文字?", new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						etComment.setText("");
						confirmDialog.dismiss();
					}
				});
			}
			break;
		case R.id.header_btn_frist:
			finish();
			break;
		case R.id.header_btn_second:
			// The checks run in order: empty text, too long, then no connection. Each failure
			// breaks out before Send is disabled, so the user can retry at once.
			commentContent =  etComment.getText().toString();
			if (commentContent.equals("")) {
				showToastCenter("请输入文字！");
				break;
			}
			long num1 = Utility.charCount(commentContent);
			if (num1 > num) {
				showToastCenter("输入的文字太长!");
				break;
			}
			if (!Connectivity.isConnected(context)) {
				showToastCenter("发布失败！");
				break;
			}
			if ("article".equals(commentType))
				postArticleComment();
			else {
				postWeiboComment();
			}
			// Disables Send and re-enables it through message 1000 after 1000 ms, so taps within
			// that second are ignored.
			btnSend.setEnabled(false);
			handler.sendEmptyMessageDelayed(1000, 1000);
			break;
		default:
			break;
		}
	}

	private void postArticleComment() {
		// Sharing needs both the toggle and share info for this article; otherwise the comment is
		// posted directly.
		if (replay2Share && share != null) {
			if (loadingDialog == null) {
				loadingDialog = Utility.createLoadingDialog(context, "正在发布..");
			}
			loadingDialog.show();
			String wbType = "SinaWeibo";
			// The share count is reported before the share's outcome is known.
			if (share.getTarget().equals("sinaweibo")) {
				wbType = "SinaWeibo";
				if (article != null) {
					doShareCount(1);
				}
			} else {
				wbType = "TencentWeibo";
				if (article != null) {
					doShareCount(2);
				}
			}
			// The comment text, the share body and the limit 140 are combined by ShareUtil into
			// the text that gets posted.
			String shareBody = ShareUtil.getShareBody(commentContent, share.getBody(), 140);

			// A completed share sends message 0, which posts the comment. An error or a cancel
			// sends message 1, so no comment is posted.
			ShareUtil.shareToWeibo(shareBody, share.getImageUrl(), wbType, new PlatformActionListener() {

				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					arg2.printStackTrace();
					handler.sendEmptyMessage(1);
				}

				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					handler.sendEmptyMessage(0);
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					handler.sendEmptyMessage(1);
				}
			});
		} else {
			addComment();
		}

	}

	private void postWeiboComment() {
		// The row is visible only for Sina accounts (see setValues), so this repost path runs only
		// for Sina.
		if (replay2Share && llSynchronous.getVisibility() == View.VISIBLE) {
			postSinaComment(weiboId, etComment.getText().toString());
			doShareNewsCount(1);
		} else {
			addComment();
		}

	}

	/**
	 * Shows the loading dialog, then starts the repost; its result comes back through
	 * sinaWeiboPostListener to the handler.
	 */
	private void postSinaComment(long id, String content) {
		if (loadingDialog == null) {
			loadingDialog = Utility.createLoadingDialog(context, "正在发布..");
		}
		loadingDialog.show();
		HttpRequestHelper.getInstance(context).repostSinaWeibo(id, content, sinaWeiboPostListener);
	}

	private void addComment() {
		// A new task starts only when none is running; a call made while one runs is dropped
		// without notice.
		if (mAddCommentTask == null || mAddCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
			JSONObject obj = new JSONObject();
			try {
				String content = commentContent;
				obj.put("id", commentId);
				// Content and user name go through the helper's encode; the avatar value is put in
				// as it is.
				obj.put("content", HttpRequestHelper.getInstance(context).encode(content));
				obj.put("username", HttpRequestHelper.getInstance(context).encode(Preferences.getSnsUserName()));
				obj.put("avtar", Preferences.getUserAvatar());
				// The Sina repost id is attached only when the repost returned a parsed News and
				// sharing is on for a Sina account.
				if (news != null && replay2Share && "Sina".equals(Preferences.getSnsType())) {
					obj.put("sinacomment_id", news.getId());
					// The Date is written into the JSON text in its toString form when obj is
					// serialized below.
					obj.put("sinacomment_created_dt", new Date());
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
			TaskParams params = new TaskParams();
			params.put("type", commentType);
			params.put("param_json", obj.toString());
			params.put("comment_id", commentId);
			if (threadId != 0) {
				params.put("thread_id", threadId);
			}
			mAddCommentTask = new AddCommentTask(context);
			mAddCommentTask.setListener(mCommentTaskListener);
			mAddCommentTask.execute(params);
		}
	}

	/**
	 * Shows the shared loading dialog before the task runs and dismisses it afterwards. A post
	 * counts as successful only when the result is OK and the task reports isAdd.
	 */
	private TaskListener mCommentTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			if (loadingDialog == null) {
				loadingDialog = Utility.createLoadingDialog(context, "正在发布..");
			}
			loadingDialog.show();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

			try {
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
			} catch (Exception e) {
			}
			if (TaskResult.OK == result) {
				final AddCommentTask at = (AddCommentTask) task;
				if (at != null && at.isAdd()) {
					showToastCenter("发布成功！");
					// FLAG_ACTIVITY_CLEAR_TOP brings back a CommentActivity already in the back
					// stack and clears anything above it, then this screen finishes.
					Intent i = new Intent(context, CommentActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("commenttype", commentType);
					i.putExtra("id", commentId);
					i.putExtra("weiboid", weiboId);
					i.putExtra("article", article);
					startActivity(i);
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					finish();
				} else {
					showToastCenter("发布失败！");
				}
			} else {
				showToastCenter("发布失败！");
			}
		}

		@Override
		public String getName() {
			return "CommentTask";
		}

	};

}
