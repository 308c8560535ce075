/*
 * Shows a single news post (author avatar, name, date, linked text, picture and an optional
 * read-later article card) with a bottom bar for comments, likes, favorites and sharing. The
 * intent action picks one of three launch paths. The two id-only actions fetch the post under a
 * loading dialog and bind views only when it arrives. The default path takes a serialized News,
 * shows it at once, then loads a banner ad and refreshes the text and counters from the server.
 * Background tasks report back through TaskAdapter listeners that update shared fields such as
 * news, isFav and favStatus. Leaving by the back key, the back button or a right swipe returns a
 * refreshList flag to the caller.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.mamaweibao.entity.ReaderLater;
import com.dravivex.mamaweibao.entity.Share;
import com.dravivex.mamaweibao.entity.ShowShare;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.share.ShareWeibaoEditActivity;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.task.AddCollectionTask;
import com.dravivex.mamaweibao.task.DelCollectionTask;
import com.dravivex.mamaweibao.task.LikeTask;
import com.dravivex.mamaweibao.task.NewsInfoTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.DeviceUtil;
import com.dravivex.util.StatusTextHelper;
import com.dravivex.util.Utility;
import com.dravivex.widget.ad.AdUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Serves as the click listener for every bottom-bar view and as its own gesture listener, so one
 * onClick switch on view id dispatches all taps.
 */
public class NewsActivity extends BaseActivity implements View.OnClickListener, GestureDetector.OnGestureListener {
	private Button btnBack;
	private Button btnComment;
	private Button btnCollection;
	private Button btnLike;
	private Button btnShare;

	private ImageView ivAvatar;
	private TextView tvName;
	private TextView tvDate;
	private TextView tvContent;
	private ImageView ivNewsPic;
	/**
	 * Banner container filled by AdUtil when the ad request succeeds and hidden when it fails.
	 */
	View adBar;
	private News news;
	private long newsId;
	/**
	 * Mirrors the server's favorite state: seeded from news.isColleted() and flipped only after an
	 * add or delete request reports success, so a tap always sends the opposite of what is shown.
	 */
	private boolean isFav = false;
	/**
	 * Set to true after any successful add or delete and never reset, so once the favorite state
	 * changes on this screen the caller is told to refresh its list.
	 */
	private boolean favStatus = false;

	private AddCollectionTask mAddCollectionTask;
	private DelCollectionTask mDelCollectionTask;
	private GenericTask mNewsInfoTask;
	private GenericTask mAdTask;
	private LikeTask likeTask;
	private Ad ad;
	Context context;
	private Dialog loadingDialog;
	private TextView tvArticleTitle;
	private TextView tvArticleFrom;
	private TextView tvArticleContent;
	private View ivReadLaterLine;
	private LinearLayout llLaterRead;
	private GestureDetector mGestureDetector;

	/**
	 * True only for the ACTION.MMQ.PUSH.NEWS launch; back navigation then opens HomeActivity
	 * instead of just returning to a caller.
	 */
	private boolean isPush = false;

	/**
	 * Any non-OK result hides the ad bar, so a failed request leaves no empty slot in the layout.
	 */
	private TaskListener mAdTaskListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				AdTask at = (AdTask) task;
				ad = at.getAd();

				AdUtil.showBannerAd(context, ad, adBar);
			} else {
				adBar.setVisibility(View.GONE);
			}
		}

		@Override
		public String getName() {
			return "AdTask";
		}
	};

	/**
	 * isAdd() is checked instead of the TaskResult, so success depends on the server's answer and
	 * not only on the request completing.
	 */
	private TaskListener mAddCollectionTaskListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			AddCollectionTask act = (AddCollectionTask) task;
			if (act.isAdd()) {
				btnCollection.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ic_bottom_action_faved), null, null);
				showToastCenter("成功添加到“我的收藏”");
				btnCollection.setText(R.string.fav_cancel);
				favStatus = true;
				isFav = true;
			} else {
				// When the server did not confirm the add, the request is sent again through
				// addCollectNews, which starts it only if no add task is still running.
				addCollectNews();
			}
		}

		@Override
		public String getName() {
			return "AddCollectionTask";
		}
	};

	/**
	 * Mirrors the add listener: the icon, label and isFav change only when isDelete() confirms,
	 * and favStatus is also set so the caller refreshes.
	 */
	private TaskListener mDelCollectionTaskListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			DelCollectionTask act = (DelCollectionTask) task;
			if (act.isDelete()) {
				btnCollection.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ic_bottom_action_fav), null, null);
				btnCollection.setText(R.string.fav);
				isFav = false;
				favStatus = true;
				showToastCenter("取消收藏");
			} else {
				// When the delete was not confirmed, it is requested again through delCollectNews
				// under the same running-task guard.
				delCollectNews();
			}
		}

		@Override
		public String getName() {
			return "DelCollectionTask";
		}
	};

	private TaskListener mNewsInfoTaskListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				NewsInfoTask nit = (NewsInfoTask) task;
				news = nit.getNews();
				// Uses initNewsValue2, which leaves the picture size and image already set by
				// initNewsValue untouched and refreshes only the text, counters and article card.
				initNewsValue2();
			}
		}

		@Override
		public String getName() {
			return "NewsInfoTask";
		}
	};

	/**
	 * This listener is used by the id-only launches. Views are created here rather than in
	 * onCreate, so no view field is set until the request succeeds. On failure the loading dialog
	 * is dismissed too.
	 */
	private TaskListener mNewsInfoPushedTaskListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				NewsInfoTask nit = (NewsInfoTask) task;
				news = nit.getNews();
				// initData binds views from the fetched News, and the ad is requested only
				// afterwards because its listener writes into adBar, which findViews sets.
				initData();
				doRetrieveAd();
			}
			// Runs for both success and failure so the dialog never stays up; exceptions from
			// dismissing are swallowed.
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {

			}
		}

		@Override
		public String getName() {
			return "NewsInfoTask";
		}
	};

	/**
	 * Chooses the launch path from the intent action; the gesture detector is created last and
	 * serves all three paths.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news_content_bottom);
		context = this;
		Intent intent = getIntent();
		if ("ACTION.MMQ.PUSH.NEWS".equals(intent.getAction())) {
			// getIntExtra returns the default 0 when the extra is absent or not stored as an int,
			// and 0 is then sent as the id.
			newsId = intent.getIntExtra("newsid", 0);
			if (loadingDialog == null) {
				loadingDialog = Utility.createLoadingDialog(context, "加载中...");
			}
			loadingDialog.show();
			getPushEdNewsInfo();
			// Set after the request starts, but the request is asynchronous, so the flag is in
			// place before its listener runs.
			isPush = true;
		} else if ("ACTION.MMQ.INTENT.NEWS".equals(intent.getAction())) {
			newsId = intent.getIntExtra("newsid", 0);
			if (loadingDialog == null) {
				loadingDialog = Utility.createLoadingDialog(context, "加载中...");
			}
			loadingDialog.show();
			getPushEdNewsInfo();
		} else {
			// The default path requires a serialized News extra; it is rendered immediately and
			// getNewsInfo later refreshes it from the server.
			news = (News) getIntent().getSerializableExtra("news");
			newsId = news.getId();
			initData();
			doRetrieveAd();
			getNewsInfo();
		}
		mGestureDetector = new GestureDetector(context, this);
	}

	/**
	 * findViews must run before setListeners and initNewsValue because both dereference the view
	 * fields it assigns.
	 */
	private void initData() {
		findViews();
		setListeners();
		initNewsValue();
	}

	/**
	 * Binds all fields of news to the views, including sizing and loading the post picture, which
	 * initNewsValue2 skips.
	 */
	private void initNewsValue() {
		isFav = news.isColleted();
		if (isFav) {
			btnCollection.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_bottom_action_faved), null, null);
			btnCollection.setText(R.string.fav_cancel);
		} else {
			btnCollection.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_bottom_action_fav), null, null);
			btnCollection.setText(R.string.fav);
		}
		// A zero count shows the word label; any other count shows the number, e.g. 12 comments
		// gives "12".
		if (news.getCntComment() == 0) {
			btnComment.setText(R.string.comment);
		} else {
			btnComment.setText("" + news.getCntComment());
		}
		if (news.getCntLike() == 0) {
			btnLike.setText(R.string.like);
		} else {
			btnLike.setText("" + news.getCntLike());
		}

		// Only the liked case is handled: the icon changes and the button is disabled so the post
		// cannot be liked twice.
		if (news.isLike()) {
			btnLike.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_bottom_action_liked), null, null);
			btnLike.setEnabled(false);
		}

		// The cache returns a bitmap at once when it has one; otherwise the callback sets it on
		// the view when it arrives.
		ivAvatar.setImageBitmap(WeibaoApplication.mImageCacheManager.get(news.getSinaUserProfileUrl(),
				new ImageCacheCallback() {

					@Override
					public void refresh(String url, Bitmap bitmap) {
						ivAvatar.setImageBitmap(bitmap);
					}
				}));
		tvName.setText(news.getSinaUserName());
		if (news.isSinaUserVerified()) {
			tvName.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.vip), null);
		}
		tvDate.setText(Utility.getRelativeDate(context, news.getAddDate()));
		Utility.setSimpleTweetText(tvContent, Utility.getSimpleTweetText("\t" + news.getSinaText()), context);
		StatusTextHelper.extractLink(tvContent);
		Utility.NoUnderlineforTextView(tvContent);
		// A zero width means the server gave no size, so the picture keeps its layout size instead
		// of dividing by zero.
		if (news.getImageWidth() != 0) {
			DeviceUtil deviceUtil = new DeviceUtil(context);
			// Fits the picture to screen width minus 20 dp of margin; on a 1080 px wide screen at
			// density 3 this gives 1080 - 60 = 1020 px.
			int width = deviceUtil.getDisplayWidth() - Utility.dip2px(context, 20.0F);
			// Keeps the aspect ratio: a 400 by 300 picture at width 1020 gets height 300 / 400.0 *
			// 1020 = 765 px. Double.valueOf forces floating-point division.
			int height = (int) ((news.getImageHeight() / Double.valueOf(news.getImageWidth())) * width);
			ivNewsPic.getLayoutParams().height = height;
			ivNewsPic.getLayoutParams().width = width;
		}
		String picUrlSmall = news.getThumbnailPic();
		// The thumbnail URL is rewritten to the medium size for display, and the thumbnail is
		// passed along as the cache's second URL.
		String picUrl = picUrlSmall.replace("thumbnail", "bmiddle");
		if (!TextUtils.isEmpty(picUrl)) {
			ivNewsPic.setImageBitmap(WeibaoApplication.mImageCacheManager.get(picUrl, picUrlSmall,
					new ImageCacheCallback() {

						@Override
						public void refresh(String url, Bitmap bitmap) {
							ivNewsPic.setImageBitmap(bitmap);
						}
					}));
		} else {
			ivNewsPic.setVisibility(View.GONE);
		}

		// 微刊
		ReaderLater readerLater = news.getReaderLater();
		// The article card appears only when a read-later entry with a non-empty URL exists; its
		// click listener is attached only in that case.
		if (readerLater != null && !TextUtils.isEmpty(readerLater.getUrl())) {
			llLaterRead.setVisibility(View.VISIBLE);
			ivReadLaterLine.setVisibility(View.VISIBLE);
			tvArticleTitle.setText(readerLater.getTitle());
			if (TextUtils.isEmpty(readerLater.getSource())) {
				tvArticleFrom.setText("来源:暂无");
			} else {
				tvArticleFrom.setText("来源:" + readerLater.getSource());
			}
			// Two tabs indent the description as a paragraph, matching the single tab before the
			// post text.
			tvArticleContent.setText("\t\t" + readerLater.getDesc());
			llLaterRead.setOnClickListener(this);
		} else {
			llLaterRead.setVisibility(View.GONE);
			ivReadLaterLine.setVisibility(View.GONE);
		}
	}

	/**
	 * Same binding as initNewsValue minus the picture, used after the server refresh on the
	 * default path where views already exist.
	 */
	private void initNewsValue2() {
		isFav = news.isColleted();
		if (isFav) {
			btnCollection.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_bottom_action_faved), null, null);
			btnCollection.setText(R.string.fav_cancel);
		} else {
			btnCollection.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_bottom_action_fav), null, null);
			btnCollection.setText(R.string.fav);
		}
		if (news.getCntComment() == 0) {
			btnComment.setText(R.string.comment);
		} else {
			btnComment.setText("" + news.getCntComment());
		}
		if (news.getCntLike() == 0) {
			btnLike.setText(R.string.like);
		} else {
			btnLike.setText("" + news.getCntLike());
		}

		if (news.isLike()) {
			btnLike.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_bottom_action_liked), null, null);
			btnLike.setEnabled(false);
		}

		ivAvatar.setImageBitmap(WeibaoApplication.mImageCacheManager.get(news.getSinaUserProfileUrl(),
				new ImageCacheCallback() {

					@Override
					public void refresh(String url, Bitmap bitmap) {
						ivAvatar.setImageBitmap(bitmap);
					}
				}));
		tvName.setText(news.getSinaUserName());
		if (news.isSinaUserVerified()) {
			tvName.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.vip), null);
		}
		tvDate.setText(Utility.getRelativeDate(context, news.getAddDate()));
		Utility.setSimpleTweetText(tvContent, Utility.getSimpleTweetText("\t" + news.getSinaText()), context);
		StatusTextHelper.extractLink(tvContent);
		Utility.NoUnderlineforTextView(tvContent);

		// 微刊
		ReaderLater readerLater = news.getReaderLater();
		if (readerLater != null && !TextUtils.isEmpty(readerLater.getUrl())) {
			llLaterRead.setVisibility(View.VISIBLE);
			ivReadLaterLine.setVisibility(View.VISIBLE);
			tvArticleTitle.setText(readerLater.getTitle());
			if (TextUtils.isEmpty(readerLater.getSource())) {
				tvArticleFrom.setText("来源:暂无");
			} else {
				tvArticleFrom.setText("来源:" + readerLater.getSource());
			}
			tvArticleContent.setText("\t\t" + readerLater.getDesc());
			llLaterRead.setOnClickListener(this);
		} else {
			llLaterRead.setVisibility(View.GONE);
			ivReadLaterLine.setVisibility(View.GONE);
		}
	}

	/**
	 * The article card's listener is set separately in initNewsValue because that card is not
	 * always shown.
	 */
	private void setListeners() {
		btnBack.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		btnCollection.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnLike.setOnClickListener(this);
		ivNewsPic.setOnClickListener(this);
	}

	private void findViews() {
		btnBack = (Button) this.findViewById(R.id.btn_back);
		btnComment = (Button) this.findViewById(R.id.btn_comment);
		btnLike = (Button) this.findViewById(R.id.btn_like);
		btnCollection = (Button) this.findViewById(R.id.btn_collection);
		btnShare = (Button) this.findViewById(R.id.btn_share);
		adBar = this.findViewById(R.id.news_adbar);

		ivAvatar = (ImageView) this.findViewById(R.id.iv_avatar);
		tvDate = (TextView) this.findViewById(R.id.tv_date);
		tvName = (TextView) this.findViewById(R.id.tv_username);
		tvContent = (TextView) this.findViewById(R.id.tv_news_content);
		ivNewsPic = (ImageView) this.findViewById(R.id.iv_news_content);

		tvArticleTitle = (TextView) this.findViewById(R.id.tv_article_title);
		tvArticleFrom = (TextView) this.findViewById(R.id.tv_article_from);
		tvArticleContent = (TextView) this.findViewById(R.id.tv_article_content);
		ivReadLaterLine = this.findViewById(R.id.v_pic_line);
		llLaterRead = (LinearLayout) this.findViewById(R.id.ll_later_read);
	}

	/**
	 * A new ad task starts only when the previous one is missing or finished, so repeated calls
	 * never run two at once.
	 */
	private void doRetrieveAd() {
		if ((mAdTask == null) || (mAdTask.getStatus() != AsyncTask.Status.RUNNING)) {
			TaskParams params = new TaskParams();
			params.put("type", 10);
			mAdTask = new AdTask(context);
			mAdTask.setListener(mAdTaskListener);
			mAdTask.execute(params);
		}
	}

	/**
	 * Uses news.getId() rather than newsId; on every path news is set before the collection button
	 * can be tapped.
	 */
	private void addCollectNews() {
		if ((mAddCollectionTask == null) || (mAddCollectionTask.getStatus() != AsyncTask.Status.RUNNING)) {
			TaskParams params = new TaskParams();
			params.put("collection_type", "news");
			params.put("newsid", news.getId());
			mAddCollectionTask = new AddCollectionTask(context);
			mAddCollectionTask.setListener(mAddCollectionTaskListener);
			mAddCollectionTask.execute(params);
		}
	}

	private void delCollectNews() {
		if ((mDelCollectionTask == null) || (mDelCollectionTask.getStatus() != AsyncTask.Status.RUNNING)) {
			TaskParams params = new TaskParams();
			params.put("collection_type", "news");
			params.put("newsid", news.getId());
			mDelCollectionTask = new DelCollectionTask(context);
			mDelCollectionTask.setListener(mDelCollectionTaskListener);
			mDelCollectionTask.execute(params);
		}
	}

	/**
	 * Shares mNewsInfoTask with getPushEdNewsInfo, so a running request from either path blocks
	 * both.
	 */
	private void getNewsInfo() {
		if ((mNewsInfoTask == null) || (mNewsInfoTask.getStatus() != AsyncTask.Status.RUNNING)) {
			TaskParams params = new TaskParams();
			params.put("newsid", newsId);
			mNewsInfoTask = new NewsInfoTask(context);
			mNewsInfoTask.setListener(mNewsInfoTaskListener);
			mNewsInfoTask.execute(params);
		}
	}

	/**
	 * Same request as getNewsInfo but handled by the pushed listener, which builds the views and
	 * dismisses the loading dialog.
	 */
	private void getPushEdNewsInfo() {
		if ((mNewsInfoTask == null) || (mNewsInfoTask.getStatus() != AsyncTask.Status.RUNNING)) {
			TaskParams params = new TaskParams();
			params.put("newsid", newsId);
			mNewsInfoTask = new NewsInfoTask(context);
			mNewsInfoTask.setListener(mNewsInfoPushedTaskListener);
			mNewsInfoTask.execute(params);
		}
	}

	/**
	 * Back key handling mirrors the back button in onClick.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			// For a pushed launch the activity may be the only one in its task, so HomeActivity is
			// started with CLEAR_TOP and NEW_TASK to give the user somewhere to land.
			if (isPush) {
				intent.setClass(context, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				if (favStatus) {
					intent.putExtra("refreshList", true);
				} else {
					intent.putExtra("refreshList", false);
				}
			}

			// The result is always RESULT_CANCELED; callers learn whether to reload only from the
			// refreshList extra.
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches on the id of the tapped view; only ids with a registered click listener reach
	 * this method.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			Intent intent = new Intent();
			if (isPush) {
				intent.setClass(context, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				if (favStatus) {
					intent.putExtra("refreshList", true);
				} else {
					intent.putExtra("refreshList", false);
				}
			}
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
			break;
		case R.id.btn_et_comment:
			Intent editCommentIntent;
			// With a valid token the reply screen opens directly; without one the account screen
			// opens with bindType "comment" and the same extras.
			if (checkToken()) {
				editCommentIntent = new Intent(context, ReplyCommentActivity.class);
			} else {
				editCommentIntent = new Intent(context, NewAccountActivity.class);
				editCommentIntent.putExtra("bindType", "comment");
			}

			editCommentIntent.putExtra("username", "");
			editCommentIntent.putExtra("weiboid", news.getSinaBlogId());
			editCommentIntent.putExtra("commenttype", "news");
			editCommentIntent.putExtra("commentid", news.getId());
			startActivityForResult(editCommentIntent, 100);
			break;
		case R.id.btn_comment:
			Intent commentListIntent = new Intent(context, CommentActivity.class);
			commentListIntent.putExtra("commenttype", "news");
			commentListIntent.putExtra("id", news.getId());
			commentListIntent.putExtra("weiboid", news.getSinaBlogId());
			startActivity(commentListIntent);
			break;
		case R.id.btn_like:
			// A tap while a like request is running is ignored, so at most one request is in
			// flight.
			if (likeTask != null && likeTask.getStatus() == AsyncTask.Status.RUNNING) {
				break;
			}
			TaskParams params = new TaskParams();
			params.put("type", "news");
			// The id is sent as a string built from newsId, which on the id-only paths comes from
			// the intent extra.
			params.put("id", String.valueOf(newsId));

			likeTask = new LikeTask(context);
			likeTask.setListener(new TaskAdapter() {

				@Override
				public String getName() {
					return null;
				}

				@Override
				public void onPostExecute(GenericTask task, TaskResult result) {
					super.onPostExecute(task, result);
					LikeTask lt = (LikeTask) task;
					com.dravivex.mamaweibao.entity.Message msg = lt.getMsg();
					if (result == TaskResult.OK && msg != null && msg.isResult()) {
						showToastCenter("赞了一个");
						btnLike.setCompoundDrawablesWithIntrinsicBounds(null,
								getResources().getDrawable(R.drawable.ic_bottom_action_liked), null, null);
						btnLike.setEnabled(false);
						// The shown count is the stored count plus one, e.g. 4 likes becomes "5";
						// the News object itself keeps the old count.
						btnLike.setText("" + (news.getCntLike() + 1));
						try {
							Utility.ring(context, "sendmessage.mp3");
						} catch (Exception e) {

						}
					} else {
						// On failure or a negative reply the button is enabled again with the
						// unliked icon so the user can retry.
						btnLike.setEnabled(true);
						btnLike.setCompoundDrawablesWithIntrinsicBounds(null,
								getResources().getDrawable(R.drawable.ic_bottom_action_like), null, null);
					}
				}
			});
			likeTask.execute(params);
			break;
		case R.id.btn_collection:
			// The sound plays before the request, whatever its later outcome.
			if (Preferences.isVoiceOpen()) {
				try {
					Utility.ring(context, "sendmessage.mp3");
				} catch (Exception e) {

				}
			}
			// Which request to send depends on isFav, which changes only when a listener confirms
			// the server's answer.
			if (isFav) {
				delCollectNews();
			} else {
				addCollectNews();
			}
			break;
		case R.id.btn_share:
			// Share payloads for every channel are built once on the first share tap and reused
			// for later taps.
			if (shares == null) {
				shares = ShareUtil.getShareInfo("weibao", news);
			}

			// 显示分享列表
			shareItems = ShareUtil.getShowShareItem(context, 1);
			// The item list is rebuilt on every tap and held in shareItems, because the item click
			// listener looks up the chosen entry by position in it.
			popupWindow = ShareUtil.doShare(context, shareItemClickListener, shareItems);
			popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.header_btn_second:
			Intent sinaUserIntent = new Intent(context, SinaUserDetailActivity.class);
			sinaUserIntent.putExtra("news", news);
			startActivity(sinaUserIntent);
			break;
		case R.id.iv_news_content:
			// The full-screen view takes the thumbnail URL rewritten to the large size; an empty
			// URL means there is no picture, so nothing opens.
			String url = news.getThumbnailPic();
			if (!TextUtils.isEmpty(url)) {
				Intent photoViewIntent = new Intent();
				photoViewIntent.setClass(context, ZoomActivity.class);
				photoViewIntent.putExtra("PhotoUrl", url.replace("thumbnail", "large"));
				photoViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(photoViewIntent);
			}
			break;
		// Only reachable when initNewsValue showed the card, so readerLater is non-null here.
		case R.id.ll_later_read:
			ReaderLater readerLater = news.getReaderLater();
			if (Connectivity.isConnected(context)) {
				int fontSize;
				// Maps the stored font size to a level: "14" gives 1, "16" gives 2 and any other
				// value gives 3.
				if ("14".equals(Preferences.getFontSize())) {
					fontSize = 1;
				} else if ("16".equals(Preferences.getFontSize())) {
					fontSize = 2;
				} else {
					fontSize = 3;
				}
				Intent laterReadIntent = new Intent(context, WeibaoWebBrowser.class);
				laterReadIntent.setAction("ACTION.MMQ.BROWSER");
				String laterurl = HttpRequestHelper.getReadLaterUrl(readerLater.getUrl(), news.getId());
				// Night mode and font level are appended only in night mode; font "16" with night
				// mode on adds "&night=1&font=2" to the URL.
				if (Preferences.isNightModel()) {
					laterurl = laterurl + "&night=1" + "&font=" + fontSize;
				}
				laterReadIntent.setData(Uri.parse(laterurl));
				laterReadIntent.putExtra("news", news);
				context.startActivity(laterReadIntent);
			} else {
				showToastCenter(getString(R.string.no_network_label));
			}
			break;
		}

	}

	/**
	 * Share state shared between the share button and the item listener: the popup, its item list
	 * and the payload map keyed by channel name.
	 */
	private PopupWindow popupWindow;
	private ArrayList<ShowShare> shareItems;
	private Map<String, Share> shares;
	private Share share;

	/**
	 * Message what 10 opens the weibo share editor with share_type 1 and the post's weibo id; what
	 * 11 uses share_type 2 without it. Without a token both go to the account screen with bindType
	 * "share".
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				if (checkToken()) {
					Intent intent = new Intent(context, ShareWeibaoEditActivity.class);
					intent.putExtra("share_type", 1);
					intent.putExtra("share", share);
					intent.putExtra("weiboId", news.getSinaBlogId());
					startActivity(intent);
				} else {
					Intent intent = new Intent(context, NewAccountActivity.class);
					intent.putExtra("share_type", 1);
					intent.putExtra("share", share);
					intent.putExtra("weiboId", news.getSinaBlogId());
					intent.putExtra("bindType", "share");
					startActivity(intent);
				}
				break;
			case 11:
				if (checkToken()) {
					Intent intent = new Intent(context, ShareWeibaoEditActivity.class);
					intent.putExtra("share_type", 2);
					intent.putExtra("share", share);

					startActivity(intent);
				} else {
					Intent intent = new Intent(context, NewAccountActivity.class);
					intent.putExtra("share_type", 2);
					intent.putExtra("share", share);
					intent.putExtra("bindType", "share");
					startActivity(intent);
				}
				break;
			}
		}

	};

	/**
	 * Each tap records the share on the server, runs the channel's action by item type and then
	 * closes the popup.
	 */
	AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			final ShowShare ss = shareItems.get(position);

			// Counted before the channel action runs, so a share that later fails is still
			// recorded.
			doShareCount(ss.getType());

			switch (ss.getType()) {
			case 1: // sina
				Share share = shares.get("sinaweibo");
				Intent shareIntent = new Intent(context, ShareWeibaoEditActivity.class);
				shareIntent.putExtra("share", share);
				shareIntent.putExtra("weiboId", news.getSinaBlogId());

				startActivity(shareIntent);
				break;

			case 2: // qweibo
				Share share6 = shares.get("qweibo");
				Intent shareIntent2 = new Intent(context, ShareWeibaoEditActivity.class);
				shareIntent2.putExtra("share", share6);

				startActivity(shareIntent2);
				break;
			case 3: // 微信
				Share share7 = shares.get("weixin");
				ShareUtil.shareToWechat(share7.getSubject(), share7.getBody(), share7.getShareLink(),
						news.getSinaMiddlePic());
				break;
			case 4: // 微信朋友圈
				Share share8 = shares.get("weixintimeline");
				ShareUtil.shareWechatMoments(share8.getBody(), news.getSinaText(), share8.getShareLink(),
						news.getSinaMiddlePic());
				break;
			case 5: // 邮件
				shareToemail();
				break;
			case 7: // Readlater

				// The target is the first of two installed package names, checked in order, and
				// the post's share link is passed as EXTRA_TEXT.
				Intent intent = new Intent();
				ComponentName cn = null;
				if (Utility.validateApp(context, "com.ideashower.readitlater.pro"))

				{
					cn = new ComponentName("com.ideashower.readitlater.pro",
							"com.ideashower.readitlater.activity.AddActivity");
				} else if (Utility.validateApp(context, "com.pocket.cn")) {
					cn = new ComponentName("com.pocket.cn", "com.ideashower.readitlater.activity.AddActivity");
				}
				intent.setComponent(cn);
				intent.putExtra(Intent.EXTRA_TEXT, news.getShareLink());

				startActivity(intent);
				break;
			case 8: // 复制
				showToastCenter("复制成功！");
				// The copied text is "@", the author name, a full-width colon and the post text.
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText("@" + news.getSinaUserName() + "：" + news.getSinaText());
				break;

			case 10: // qq
				Share shareQq = shares.get("qq");
				ShareUtil.shareToQQ("育儿知识分享", shareQq.getShareLink(), shareQq.getBody(), shareQq.getImageUrl());

				break;
			case 11: // qzone
				Share shareQzone = shares.get("qzone");
				Intent shareQzondIntent = new Intent(context, ShareWeibaoEditActivity.class);
				shareQzondIntent.putExtra("share", shareQzone);

				startActivity(shareQzondIntent);
				break;
			}
			// Runs after every type, including types that match no case.
			dismissPopupWindow();

		}
	};

	/**
	 * Fire-and-forget: a bare thread sends the count, and errors are only printed, never shown to
	 * the user.
	 */
	private void doShareCount(final int type) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpRequestHelper.getInstance(context).shareWeibao(type, news.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Safe to call when no popup was created or it is already closed.
	 */
	private void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * The email body is HTML and is converted with Html.fromHtml into styled text before being
	 * attached as EXTRA_TEXT.
	 */
	private void shareToemail() {
		Share share = shares.get("email");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("message/rfc822");
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, share.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(share.getBody()));
		startActivity(intent);
	}

	// -----------------------------------------手势滑动事件---------------------------------------------

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is fed to the gesture detector before normal dispatch, so a swipe is seen
		// even over child views that consume touches; the detector's return value does not affect
		// dispatch.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The remaining gesture callbacks do nothing; only onFling acts.
	 */
	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * A right swipe closes the screen like back, returning refreshList without the home redirect
	 * used for pushed launches.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean isConsumed = false;

		// Only a rightward move of more than 150 px counts, which also keeps the divisor below
		// from being zero.
		if (e2.getX() - e1.getX() > 150) {
			float x1 = e1.getX();
			float y1 = e1.getY();
			float x2 = e2.getX();
			float y2 = e2.getY();
			// The ratio of upward rise to rightward run; screen y grows downward, so an upward
			// swipe gives a positive value.
			double tan = ((y1 - y2) / (x2 - x1));
			// Accepts up to about 35 degrees upward and about 22 degrees downward; from (100, 500)
			// to (400, 440) the ratio is 60 / 300 = 0.2, so the screen closes.
			if (tan <= 0.7 && tan > -0.4) {
				Intent intent = new Intent();
				if (favStatus) {
					intent.putExtra("refreshList", true);
				} else {
					intent.putExtra("refreshList", false);
				}

				setResult(Activity.RESULT_CANCELED, intent);
				finish();

			}
			// Any rightward move over 150 px is reported as consumed, even when its angle falls
			// outside the window and nothing happens.
			isConsumed = true;
		}
		return isConsumed;
	}
}
