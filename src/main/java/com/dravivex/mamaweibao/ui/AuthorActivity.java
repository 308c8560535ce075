/*
 * Shows one author's profile and a paged list of that author's articles, with an optional ad strip
 * above the profile header and a button to subscribe or unsubscribe. handleIntent takes the author
 * id from the launching intent and starts AuthorInfoTask, ArticleTask and AdTask. Each task's
 * listener then fills the header, adapter or ad strip when it finishes. Scrolling to the bottom
 * asks for the next page. The fields page, sid, totalPage and sincetime are shared between
 * doRetrieveArticle and mArticleTaskListener, so each request carries the paging state the
 * previous response returned.
 */
package com.dravivex.mamaweibao.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.ArticleAdapter;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.db.Weibao;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.Author;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.task.ArticleTask;
import com.dravivex.mamaweibao.task.AuthorInfoTask;
import com.dravivex.mamaweibao.task.SubscibeAuthorTask;
import com.dravivex.mamaweibao.ui.listener.TitlebarOnClickListener;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.ad.AdUtil;

public class AuthorActivity extends BaseActivity {

	/**
	 * Same object as this, so anonymous listeners can reach the activity without the
	 * AuthorActivity.this form.
	 */
	private AuthorActivity self;
	private Dialog loadingDialog;
	Dialog dialog;
	private ArticleAdapter mArticleAdapter;
	private ListView mArticleListView;
	private GenericTask mArticleTask;
	private GenericTask mAuthorInfoTask;
	private LayoutInflater mInflater;
	/**
	 * Stays true for the first load, which also requests the ad; the scroll listener sets it false
	 * before it asks for later pages.
	 */
	private boolean isRefresh = true;
	private GenericTask mAdTask;
	private View mFooterView;
	/**
	 * Page number sent as "p"; mArticleTaskListener replaces it with the page the server reports.
	 */
	private int page = 1;
	/**
	 * Value sent as "sid", taken from the previous ArticleTask response so later pages continue
	 * the same result set.
	 */
	private int sid = 0;
	private int totalPage;
	private View mHeaderView;
	/**
	 * Empty for the first request, then the "st" value returned by the last ArticleTask.
	 */
	private String sincetime = "";
	private int mSource = 0; // 来源，101时返回启动页

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.author);
		if (Preferences.isNightModel()) {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
		} else {
			findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
		}

		// The inflater must exist before initViews, which inflates the footer, header and ad bar
		// with it.
		mInflater = (LayoutInflater) self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initViews();

		// Runs after initViews because the task listeners it starts write into the views built
		// there.
		handleIntent();
	}

	private void initViews() {
		// The null checks keep already inflated footer and header views if initViews runs again.
		if (mFooterView == null) {
			mFooterView = mInflater.inflate(R.layout.listview_footer_loading, null);
			mFooterView.setVisibility(View.GONE);
		}
		if (mHeaderView == null) {
			mHeaderView = mInflater.inflate(R.layout.author_header, null);
		}

		//header
		btnBack = (ImageView) findViewById(R.id.header_btn_frist);
		btnBack.setVisibility(View.VISIBLE);
		//订阅按钮
		btnSubscribe = (Button) findViewById(R.id.header_btn_second);
		btnSubscribe.setBackgroundResource(R.drawable.selector_btn_more);
		btnSubscribe.setVisibility(View.VISIBLE);

		tvTitle = (TextView) findViewById(R.id.header_title);

		tvTitle.setOnClickListener(new TitlebarOnClickListener(1));

		ivAuthorImg = (ImageView) mHeaderView.findViewById(R.id.iv_author_profile);
		tvAuthorName = (TextView) mHeaderView.findViewById(R.id.tv_author_name);
		tvAuthorIntro = (TextView) mHeaderView.findViewById(R.id.tv_author_sub_article_num);

		// adHeight is measured only when the ad bar is first inflated; the same value later hides
		// or reveals the bar.
		if (adbar == null) {
			adbar = mInflater.inflate(R.layout.ad_bar, null);
			adHeight = Utility.getLineAdHeight(self);
		}
		adimg = (ImageView) adbar.findViewById(R.id.iv_ad_img);
		// A top padding of minus the bar height pulls it up out of sight; with adHeight 120 the
		// padding is -120, and it is reset to 0 when an ad arrives.
		adbar.setPadding(0, (adHeight * -1), 0, 0);
		adbar.setVisibility(View.GONE);
		adimg.setOnClickListener(adbarOnClickListener);
		mArticleListView = (ListView) findViewById(R.id.home_content_listview);
		if (Preferences.isNightModel()) {

			findViewById(R.id.author_layout).setBackgroundColor(getResources().getColor(R.color.night_bg));
			mHeaderView.findViewById(R.id.author_header_layout).setBackgroundResource(R.drawable.author_detail_bg_night);
			tvAuthorName.setTextColor(getResources().getColor(R.color.night_title));
			mArticleListView.setBackgroundColor(getResources().getColor(R.color.night_bg));
			mArticleListView.setDivider(getResources().getDrawable(R.drawable.divider_line_night));
			mArticleListView.setSelector(getResources().getDrawable(R.color.selector_list_item_night));

			((TextView) mFooterView.findViewById(R.id.tvLoading)).setTextColor(getResources().getColor(R.color.night_title));
		} else {

			findViewById(R.id.author_layout).setBackgroundResource(R.drawable.bg);
			tvAuthorName.setTextColor(getResources().getColor(R.color.black));
			mHeaderView.findViewById(R.id.author_header_layout).setBackgroundResource(R.drawable.author_detail_bg);
			mArticleListView.setBackgroundColor(getResources().getColor(R.color.white));
			mArticleListView.setDivider(getResources().getDrawable(R.drawable.divider_line));
			mArticleListView.setSelector(getResources().getDrawable(R.color.selector_list_item));
			((TextView) mFooterView.findViewById(R.id.tvLoading)).setTextColor(getResources().getColor(R.color.black));

		}
		// Order matters: the ad bar becomes list position 0 and the author header position 1,
		// which the item click listener relies on.
		mArticleListView.addHeaderView(adbar);
		mArticleListView.addHeaderView(mHeaderView);

		mArticleListView.addFooterView(mFooterView);
		mArticleAdapter = new ArticleAdapter(this);
		mArticleListView.setAdapter(mArticleAdapter);
		mArticleListView.setOnItemClickListener(articleOnItemClickListener);
		mArticleListView.setOnScrollListener(onScrollListener);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A source of 101 opens SplashActivity before finishing; any other source only
				// broadcasts ACTION.MMQ.MY.FOCUS.
				if(mSource == 101){
					Intent intent = new Intent(AuthorActivity.this, SplashActivity.class);
					startActivity(intent);
				}else{
					sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
				}
				self.finish();
			}
		});

		// Built once and reused, so author info loads show it again.
		if (loadingDialog == null) {
			loadingDialog = Utility.createLoadingDialog(self, "加载中...");
		}
	}

	private TextView tvTitle;
	private ImageView btnBack;
	private Button btnSubscribe;
	private Author author;

	private ImageView ivAuthorImg;
	private TextView tvAuthorName;
	private TextView tvAuthorIntro;
	private int adHeight;
	private View adbar;
	private ImageView adimg;
	private Ad ad;

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				WeibaoApplication weibao = (WeibaoApplication) self.getApplicationContext();
				// Loads more only when the list stops on its last row, which is the footer, and
				// the app setting allows automatic loading.
				if (view.getLastVisiblePosition() == (view.getCount() - 1) && weibao.isAutoLoadMore()) {
					isRefresh = false;
					// Example: after page 1 of totalPage 3 the next request is p=2; at page 3
					// nothing is requested.
					if (page < totalPage) {
						page = page + 1;
						doRetrieveArticle(autid, sincetime);
					}

				}
				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	};

	/* 获取更多listview */
	private TaskListener mArticleTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			super.onPreExecute(task);
		}

		// Called on the UI thread when an article request ends; the paging fields are overwritten
		// from the task so the next scroll continues from the server's position.
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			TaskResultHandler.handerMessage(self, result);
			ArticleTask at = (ArticleTask) task;
			// Page 0 replaces the adapter contents; any other page number appends the returned
			// articles to what is shown.
			if (page == 0) {
				mArticleAdapter.refresh(at.getArticles());
			} else {
				mArticleAdapter.add(at.getArticles());
			}
			sid = at.getSearchid();
			page = at.getPage();
			totalPage = at.getTotalpage();
			sincetime = at.getSincetime();

			// With a single page the loading footer is taken out of the list entirely, not just
			// hidden.
			if (totalPage == 1) {
				mArticleListView.removeFooterView(mFooterView);
			}
			mFooterView.setVisibility(View.GONE);
		}

		public String getName() {
			return "ArticleTask";
		}
	};
	/**
	 * Shows the loading dialog while the author profile is fetched and fills the header once the
	 * result is OK.
	 */
	private TaskListener mAuthorInfoTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			super.onPreExecute(task);
			if (loadingDialog != null) {
				loadingDialog.show();
			}
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Exceptions from dismissing the dialog are ignored so the result still reaches the
			// header.
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (Exception e) {
			}

			TaskResultHandler.handerMessage(self, result);
			if (result == TaskResult.OK) {
				AuthorInfoTask at = (AuthorInfoTask) task;
				author = at.getAuthor();
				initData();
			}
		}

		public String getName() {
			return "ArticleTask";
		}
	};
	/**
	 * Needs author to be non-null; it also sets autid so later page requests use this author's id.
	 */
	private void initData() {
		tvTitle.setText(author.getDisplayName());
		if (author.isSubscribed()) {
			btnSubscribe.setText(" 取消订阅 ");
		} else {
			btnSubscribe.setText(R.string.subscribe);
		}
		btnSubscribe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends the current subscribed state; mSubscibeAuthorListener flips it locally
				// only when the task returns OK.
				doSubscibeAuthor(author.getId(), author.isSubscribed());
			}
		});
		// The image cache returns a bitmap now, which may be null, and hands a later one to
		// authorImgCallback.
		ivAuthorImg.setImageBitmap(WeibaoApplication.mImageCacheManager.get(author.getAvatarUrl(), authorImgCallback));
		tvAuthorName.setText(author.getIntro());
		tvAuthorIntro.setText(author.getCountDesc());
		autid = author.getId();
	}
	private int autid;

	/* 广告栏 */
	private TaskListener mAdTaskListener = new TaskAdapter() {

		// Every outcome other than an OK result with an ad that has a nonzero id and a non-empty
		// image collapses the bar with the negative padding.
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				AdTask at = (AdTask) task;
				Ad ad = at.getAd();
				// 设置不显示内边距
				if (ad == null) {
					adbar.setPadding(0, (adHeight * -1), 0, 0);
					adbar.setVisibility(View.GONE);
				} else if (ad.getId() == 0 || TextUtils.isEmpty(ad.getImg())) {// 没有Ad或者图片为空都不做显示
					adbar.setPadding(0, (adHeight * -1), 0, 0);
					adbar.setVisibility(View.GONE);
				} else {
					// Stored so adbarOnClickListener can pass this ad to AdUtil when the image is
					// tapped.
					setAd(ad);
					String url = ad.getImg();
					adimg.setImageBitmap(WeibaoApplication.mImageCacheManager.get(url, new ImageCacheCallback() {

						public void refresh(String url, Bitmap bitmap) {
							adimg.setImageBitmap(bitmap);
						}
					}));

					// 添加内边距
					adbar.setPadding(0, 0, 0, 0);
					// Zero padding and VISIBLE together restore the bar's full height.
					adbar.setVisibility(View.VISIBLE);
				}
			} else {
				adbar.setPadding(0, (adHeight * -1), 0, 0);
				adbar.setVisibility(View.GONE);
			}
		}

		public String getName() {
			return "AdTask";
		}

	};
	private View.OnClickListener adbarOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AdUtil.adImageClick(getAd(), self);
		}
	};

	private AdapterView.OnItemClickListener articleOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 1 is the author header; position 0, the ad bar, and the footer give no
			// Article, so the null check below returns for them.
			if (position == 1)
				return;
			Adapter adapter = parent.getAdapter();
			Article a = (Article) adapter.getItem(position);
			// 头部和底部加载视图没有文章数据
			if (a == null)
				return;
			ContentValues values = new ContentValues();
			values.put("_id", a.getArticleId() + "");
			values.put("isread", 1);
			// 如果不存在，添加到数据库
			if (!isExists(a.getArticleId())) {
				self.getContentResolver().insert(Weibao.Markread.CONTENT_URI, values);
			}
			// 更新adapter
			mArticleAdapter.refresh();

			Intent intent = new Intent();
			// The article URL goes in as the intent data and the Article object as the "article"
			// extra for ArticleActivity.
			String url = HttpRequestHelper.getInstance(self).buildArticleUrl(a.getArticleId());
			intent.setClass(self, ArticleActivity.class);
			intent.setAction("ACTION.MMQ.BROWSER");
			intent.setData(Uri.parse(url));
			intent.putExtra("article", a);
			self.startActivity(intent);
		}
	};

	/* 加载数据 */
	private void handleIntent() {
		// Both named actions read "autid" and "source" the same way; any other launch expects a
		// serialized Author under "author" and fills the header from it at once.
		Intent intent =  getIntent();
		if ("ACTION.MMQ.PUSH.AUTHOR".equals(intent.getAction())) {
			autid = getIntent().getIntExtra("autid", 0);
			doRetrieveArticle(autid, sincetime);
			doRetrieveAuthorInfo(autid);
			mSource = intent.getIntExtra("source", 100);//默认100
		}else if("ACTION.MMQ.INTENT.AUTHOR".equals(intent.getAction())){
			autid = getIntent().getIntExtra("autid", 0);
			doRetrieveArticle(autid, sincetime);
			doRetrieveAuthorInfo(autid);
			mSource = intent.getIntExtra("source", 100);//默认100
		} else {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				author = (Author) extras.getSerializable("author");
				autid = author.getId();
				initData();
				doRetrieveArticle(autid, sincetime);
			}
		}
		// Runs in every branch; when an author info task from above is still RUNNING, the guard in
		// doRetrieveAuthorInfo makes this call return without starting another.
		doRetrieveAuthorInfo(autid);

	}

	/**
	 * Sets the avatar when the image cache delivers the bitmap requested in initData.
	 */
	private ImageCacheCallback authorImgCallback = new ImageCacheCallback() {
		public void refresh(String url, Bitmap bitmap) {
			ivAuthorImg.setImageBitmap(bitmap);

		}
	};

	/**
	 * For source 101 SplashActivity is started and this activity finished before the key still
	 * goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSource == 101) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/* 加载文章列表 */
	private void doRetrieveArticle(long autid, String sinceTime) {
		// A request already RUNNING makes this call do nothing, so quick repeated scrolls cannot
		// start two page loads at once.
		if (mArticleTask != null && mArticleTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		} else {
			if (isRefresh) {// 只有第一次加载数据才加载广告
				doRetrieveAd();
			}
			// The loading footer is shown for any nonzero page and hidden again by
			// mArticleTaskListener.
			if (page != 0) {
				mFooterView.setVisibility(View.VISIBLE);
			}
			TaskParams params = new TaskParams();
			params.put("autid", autid);
			params.put("p", page);
			params.put("sid", sid);
			params.put("st", sinceTime);
			mArticleTask = new ArticleTask(self);
			mArticleTask.setListener(mArticleTaskListener);
			mArticleTask.execute(params);
		}

	}

	/**
	 * Only one author info request runs at a time; its result goes to mAuthorInfoTaskListener.
	 */
	private void doRetrieveAuthorInfo(long autid) {
		if (mAuthorInfoTask != null && mAuthorInfoTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		} else {
			TaskParams params = new TaskParams();
			params.put("autid", autid);

			mAuthorInfoTask = new AuthorInfoTask(self);
			mAuthorInfoTask.setListener(mAuthorInfoTaskListener);
			mAuthorInfoTask.execute(params);

		}
	}

	/* 请求广告 */
	private void doRetrieveAd() {
		// Skipped while an ad request is still running; it is called only from doRetrieveArticle
		// while isRefresh is true.
		if (mAdTask != null && mAdTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		} else {
			TaskParams params = new TaskParams();
			params.put("type", 15);
			mAdTask = new AdTask(self);
			mAdTask.setListener(mAdTaskListener);
			mAdTask.execute(params);
		}
	}

	/**
	 * Plays a sound first when voice is enabled, ignoring any exception from it, then starts the
	 * subscription request.
	 */
	private void doSubscibeAuthor(int id, boolean check) {
		if (Preferences.isVoiceOpen()) {
			try {
				Utility.ring(self, "sendmessage.mp3");
			} catch (Exception e) {
			}
		}

		TaskParams params = new TaskParams();
		params.put("id", id);
		params.put("is_subscibe", check);
		GenericTask mSubscibeAuthorTask = new SubscibeAuthorTask(this);
		mSubscibeAuthorTask.setListener(mSubscibeAuthorListener);
		mSubscibeAuthorTask.execute(params);
	}

	private TaskListener mSubscibeAuthorListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			TaskResultHandler.handerMessage(self, result);
			// The broadcast and the local toggle happen only on OK, so the button text follows the
			// state the server accepted.
			if (result == TaskResult.OK) {
				sendBroadcast(new Intent("ACTION.MMQ.MY.FOCUS"));
				author.setSubscribed(!author.isSubscribed());
				if (author.isSubscribed()) {
					btnSubscribe.setText(" 取消订阅 ");
					//第一次在作者详情页订阅时弹出提示
					boolean firstSubAuthorInAuthor = WeibaoApplication.mDefaultPref.getBoolean("FirstSubAuthorInAuthor", true);
					if (firstSubAuthorInAuthor) {
						dialog = Utility.createConfirmDialog3(self, "成功添加到“我的订阅”，随时查看TA最新文章", new View.OnClickListener() {
							@Override
							public void onClick(View paramView) {
								dialog.dismiss();
								sendBroadcast(new Intent("ACTION.MMQ.TAB4"));
								// Tapping the dialog finishes every activity held in
								// WeibaoApplication.activities and then this one, after
								// broadcasting ACTION.MMQ.TAB4.
								for (int i = 0; i < WeibaoApplication.activities.size(); i++) {
									WeibaoApplication.activities.get(i).finish();
								}
								self.finish();
							}
						});
						try {
							dialog.show();
						} catch (Exception er) {
						}
						WeibaoApplication.mDefaultPref.edit().putBoolean("FirstSubAuthorInAuthor", false).commit();
					} else {
						// Result code 302 is set on unsubscribing and on any subscription after
						// the first.
						setResult(302);
					}
				} else {
					btnSubscribe.setText(R.string.subscribe);
					setResult(302);
				}
			}
		}

		@Override
		public String getName() {
			return "mSubscibeAuthorListener";
		}

	};

	public Ad getAd() {
		return ad;
	}

	public void setAd(Ad ad) {
		this.ad = ad;
	}

	/**
	 * Queries Markread for a row whose _id equals id; a count of 0 means false and any other count
	 * means true.
	 */
	private boolean isExists(long id) {
		String selection = "_id = " + id;

		Cursor c = self.getContentResolver().query(Weibao.Markread.CONTENT_ID_URI, null, selection, null, null);

		if (c.getCount() == 0) {
			return false;
		} else {
			return true;
		}
	}
}
