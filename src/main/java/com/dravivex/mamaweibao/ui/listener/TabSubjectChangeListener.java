/*
 * Builds and drives the home screen's subject (专题) tab whenever a ViewChangeEvent with type 30
 * arrives. propertyChange swaps the subject view into the given container. updateViews then sets
 * up the host HomeActivity's shared header and, once per refresh cycle, shows cached subjects and
 * starts a network load. SubjectTask and AdTask run the loads; their listeners fill the
 * SubjectAdapter, update the paging state (page, totalPage, searchid, sincetime), write or read
 * the serialized cache file, and show or collapse the ad header. The content view is inflated once
 * and reused, so getSubjectContentView must run before updateViews, which reads the footer it
 * creates.
 */
package com.dravivex.mamaweibao.ui.listener;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.TaskResultHandler;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.SubjectAdapter;
import com.dravivex.mamaweibao.common.DirUtil;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Subject;
import com.dravivex.mamaweibao.entity.SubjectWapper;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.task.SubjectTask;
import com.dravivex.mamaweibao.ui.AccountActivity;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.SpecialActivity;
import com.dravivex.mamaweibao.ui.SubAuthorActivity;
import com.dravivex.mamaweibao.ui.SubInterestActivity;
import com.dravivex.mamaweibao.ui.ViewChangeEvent;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.PullToRefreshListView;
import com.dravivex.widget.ad.AdUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

/**
 * 底部标签专题内容切换
 */
public class TabSubjectChangeListener implements PropertyChangeListener,
        View.OnClickListener {

	private LayoutInflater mInflater;
	/**
	 * The constructor casts its Context to HomeActivity, so any other Context type throws
	 * ClassCastException.
	 */
	private HomeActivity context;
	/**
	 * All three views are created lazily in getSubjectContentView and kept across tab switches, so
	 * list state survives leaving and returning to the tab.
	 */
	private View mFooterView, adbar, vSubject;
	private ImageView adimg;
	// 专题相关变量
	private int page, totalPage, adHeight, searchid;
	/**
	 * Sent as "st" with next-page requests; a fresh load sends an empty string instead.
	 */
	private String sincetime = "";

	private PullToRefreshListView mSubjectListView;
	private Dialog loadingDialog;
	private SubjectAdapter mSubjectAdapter;

	// 广告对象
	private Ad ad;

	// 异步请求专题任务
	private GenericTask mSubjectTask, mAdTask;

	// 是否刷新
	private boolean isRefresh = true;

	public TabSubjectChangeListener(Context context) {
		this.context = (HomeActivity) context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 事件处理方法
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Other PropertyChangeEvents are ignored; for a ViewChangeEvent the new value must be an
		// Integer or the unboxing cast throws.
		if (event instanceof ViewChangeEvent) {
			int type = (Integer) event.getNewValue();
			// 30 为专题标签
			if (type == 30) {
				ViewChangeEvent changeEvent = (ViewChangeEvent) event;
				viewChange(type, (ViewGroup) changeEvent.getView());
			}
		}
	}

	/**
	 * 内容区域切换
	 */
	private void viewChange(int type, ViewGroup vg) {

		// With a null container nothing is built or loaded.
		if (vg != null) {
			View v;
			// Runs before updateViews because updateViews dereferences mFooterView, which is
			// created here on first use.
			v = getSubjectContentView();

			vg.removeAllViews();
			vg.addView(v);

			updateViews();

			if (mSubjectAdapter != null) {
				mSubjectAdapter.notifyDataSetChanged();
			}
		}
	}

	private void updateViews() {

		// Created once and reused for every later load.
		if (loadingDialog == null)
			loadingDialog = Utility.createLoadingDialog(context, "加载中...");
		View viewroot = context.findViewById(R.id.home_ll_header_root);
		viewroot.setVisibility(View.VISIBLE);

		context.findViewById(R.id.header_popular).setVisibility(View.GONE);
		context.findViewById(R.id.header_mmq).setVisibility(View.GONE);
		context.findViewById(R.id.header_daily_benefits).setVisibility(View.GONE);
		context.findViewById(R.id.header_default).setVisibility(View.VISIBLE);

		// 按钮
		context.findViewById(R.id.header_btn_frist).setVisibility(View.INVISIBLE);

		if (Preferences.isNightModel()) {

			context.findViewById(R.id.header_default).setBackgroundResource(
					R.drawable.ic_topbar_night);
			((TextView) mFooterView.findViewById(R.id.tvLoading))
					.setTextColor(context.getResources().getColor(
							R.color.night_title));

		} else {
			((TextView) mFooterView.findViewById(R.id.tvLoading))
					.setTextColor(context.getResources().getColor(
							R.color.black));
			context.findViewById(R.id.header_default).setBackgroundResource(
					R.drawable.ic_topbar);
		}

		TextView tv = (TextView) context.findViewById(R.id.header_title);
		tv.setText("专题");
		tv.setOnClickListener(new TitlebarOnClickListener());

		// The refresh flag is cleared before loading, so switching back to the tab reuses the
		// existing list; later loads come only from pull-to-refresh, scrolling or the reload
		// button.
		if (context.canRefresh(30)) {
			context.setCanRefresh(30, false);
			// Same path that onPostExecute writes after a successful refresh, so cached subjects
			// appear at once while the new request runs.
			String filePath = DirUtil.getStoragePath("/dravivex/mmq/article/") + "subject";
			Object subjectwapper = Utility.deserializationOfObject(new File(
					filePath));
			SubjectWapper subjectcache = null;
			// The instanceof check also rejects null, so a missing or unreadable cache file leaves
			// subjectcache null.
			if (subjectwapper instanceof SubjectWapper) {
				subjectcache = (SubjectWapper) subjectwapper;
			}
			if (subjectcache != null) {
				mSubjectAdapter.refresh(subjectcache.getSubjects());
				mSubjectListView.setVisibility(View.VISIBLE);

			}

			if (loadingDialog != null)
				loadingDialog.show();

			// doRetrieveSubject reads isRefresh before this line sets it, so whether the ad is
			// requested depends on the previous value; the listener reads the flag later, when it
			// is true.
			doRetrieveSubject(30, 0,0,"");
			isRefresh = true;
		}
	}

	/**
	 * 取消或关闭数据加载对话框
	 */
	private void dismissDialog() {
		// Any exception from dismiss is swallowed so a finished task never crashes the tab.
		try {
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();
		} catch (Exception ex) {

		}
	}

	/**
	 * 专题列表项点击，打开专题详情
	 */
	private AdapterView.OnItemClickListener OnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// With a header and footer added, the list's adapter wraps SubjectAdapter, so
			// positions already count the ad row; header and footer rows give null items, which
			// the check below drops.
			Adapter adapter = parent.getAdapter();
			Subject subject = (Subject) adapter.getItem(position);
			if (subject == null)
				return;
			Intent intent = new Intent();
			intent.setClass(context, SpecialActivity.class);
			// SpecialActivity receives the subject id as "artid" and its title as "title".
			intent.putExtra("artid", subject.getId());
			intent.putExtra("title", subject.getTitle());
			context.startActivity(intent);
		}
	};

	private View getSubjectContentView() {

		if (mFooterView == null) {
			mFooterView = mInflater
					.inflate(R.layout.listview_footer_loading, null);
		}

		if (adbar == null) {

			adbar = (View) mInflater.inflate(R.layout.ad_bar, null);
			adimg = (ImageView) adbar.findViewById(R.id.iv_ad_img);
			// The ad image gets a fixed height so the bar can later be collapsed by a negative top
			// padding of exactly that height.
			adHeight = Utility.getLineAdHeight(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, adHeight);
			adimg.setLayoutParams(params);
			adimg.setOnClickListener(adbarOnClickListener);
		}

		// On reuse only the list reference is refreshed; listeners, header and footer stay
		// attached from the first inflation.
		if (vSubject != null) {
			mSubjectListView = (PullToRefreshListView) vSubject
					.findViewById(R.id.home_content_listview);
		} else {
			vSubject = (View) mInflater.inflate(R.layout.home_content_subject,
					null);
			// 格式化View
			LinearLayout.LayoutParams content_params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			vSubject.setLayoutParams(content_params);

			// 专题列表
			mSubjectListView = (PullToRefreshListView) vSubject
					.findViewById(R.id.home_content_listview);
			mSubjectListView.setVisibility(View.GONE);
			// The ad bar starts collapsed (negative padding plus GONE) until AdTask returns a
			// usable ad.
			adbar.setPadding(0, adHeight * -1, 0, 0);
			adbar.setVisibility(View.GONE);
			// Header and footer are added before setAdapter, which ListView requires on older
			// Android versions.
			mSubjectListView.addHeaderView(adbar);
			mSubjectListView.addFooterView(mFooterView);
			mFooterView.setVisibility(View.GONE);
			mSubjectAdapter = new SubjectAdapter(context);
			mSubjectListView.setAdapter(mSubjectAdapter);
			mSubjectListView.setOnItemClickListener(OnItemClickListener);

			mSubjectListView
					.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
						@Override
						public void onRefresh(
								PullToRefreshListView refreshView) {
							// A pull always restarts from page 0 with no search id or since-time.
							doRetrieveSubject(30, 0,0,"");
							isRefresh = true;
						}

					});

			// 格式化ListView
			final LinearLayout.LayoutParams lvparams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			mSubjectListView.setLayoutParams(lvparams);
			mSubjectListView
					.setOnScrollListener(new AbsListView.OnScrollListener() {

						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
						}

						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							switch (scrollState) {
							case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
								// 当滚到底部时自动加载
								Context context = view.getContext();
								WeibaoApplication app = (WeibaoApplication) context
										.getApplicationContext();
								// Loads more only when scrolling stops on the last row (the footer
								// counts), auto-load is enabled in the application and no subject
								// task is running. Example: page 1 of 3 loaded, scrolling to the
								// end requests page 2 with the stored searchid and sincetime.
								if (view.getLastVisiblePosition() == (view
										.getCount() - 1)
										&& app.isAutoLoadMore()
										&& (mSubjectTask == null || mSubjectTask.getStatus() != AsyncTask.Status.RUNNING)) {
									isRefresh = false;
									doRetrieveSubject(30,
											page + 1,searchid,sincetime);
								}
								break;
							}
							default:
								break;
							}
						}

					});
		}
		// The theme is reapplied on every switch, so a night-mode change takes effect when the tab
		// is shown again.
		if (Preferences.isNightModel()) {
			vSubject.setBackgroundColor(context.getResources().getColor(
					R.color.night_bg));
			mSubjectListView.setSelector(context.getResources().getDrawable(
					R.color.selector_list_item_night)); // 设置ListView点击背景
			((TextView) mFooterView.findViewById(R.id.tvLoading)).setTextColor(context.getResources().getColor(R.color.night_title));

		} else {

			vSubject.setBackgroundResource(R.drawable.bg);

			mSubjectListView.setSelector(context.getResources().getDrawable(
					R.color.selector_list_item)); // 设置ListView点击背景
			((TextView) mFooterView.findViewById(R.id.tvLoading))
					.setTextColor(context.getResources().getColor(
							R.color.black));
		}
		return vSubject;
	}

	/**
	 * 异步请求专题信息
	 * 
	 * @param type
	 * @param pageNumner
	 */
	private void doRetrieveSubject(int type, int pageNumner,int searchid,String sincetime) {

		// Skips the request while one is running or when the page is past totalPage. Example: page
		// 3, totalPage 3, so asking for page 4 does nothing.
		if ((mSubjectTask == null || mSubjectTask.getStatus() != AsyncTask.Status.RUNNING)
				&& pageNumner <= totalPage) {

			// 显示进度条
			if (!isRefresh) {
				mFooterView.setVisibility(View.VISIBLE);
			} else {
				doRetrieveAd();
			}
			TaskParams params = new TaskParams();
			// Request parameters are keyed "p", "sid" and "st".
			params.put("p", pageNumner);
			params.put("sid", searchid);
			params.put("st", sincetime);
			mSubjectTask = new SubjectTask(context);
			mSubjectTask.setListener(mSubjectTaskListener);
			mSubjectTask.execute(params);
		}
	}

	/**
	 * Swaps the subject list for the host activity's shared error view; mSubjectListView must
	 * already exist, so this is only reached after getSubjectContentView.
	 */
	public void setErrorView(String msg) {
		final View subjectview = mSubjectListView;

		final View errorview = context.findViewById(R.id.error_view);
		errorview.setVisibility(View.VISIBLE);
		subjectview.setVisibility(View.GONE);
		TextView message = (TextView) context.findViewById(R.id.error_msg);
		if (msg != null)
			message.setText(msg);
		Button reload = (Button) context.findViewById(R.id.btn_reload);
		// The reload listener is replaced on each call and restarts both the ad and the first-page
		// subject load.
		reload.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				loadingDialog.show();
				errorview.setVisibility(View.GONE);
				subjectview.setVisibility(View.VISIBLE);

				doRetrieveAd();

				doRetrieveSubject(30, 0,0,"");
				isRefresh = true;
			}

		});
	}

	/**
	 * 异步请求广告
	 */
	private void doRetrieveAd() {

		// A new AdTask starts only when none is running; overlapping refreshes share one ad
		// request.
		if (mAdTask == null || mAdTask.getStatus() != AsyncTask.Status.RUNNING) {

			// 新建参数对象
			TaskParams params = new TaskParams();
			// The request always sends type 18.
			params.put("type", 18);
			mAdTask = new AdTask(context);
			mAdTask.setListener(mAdTaskListener);
			mAdTask.execute(params);
		}
	}

	/**
	 * 异步请求专题任务的响应监听接口
	 */
	
	private TaskListener mSubjectTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return SubjectTask.class.getSimpleName();
		}

		@Override
		public void onPreExecute(GenericTask task) {
			super.onPreExecute(task);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The dialog is dismissed and the result passed to TaskResultHandler before any
			// branch, so both happen on success and failure alike.
			dismissDialog();
			TaskResultHandler.handerMessage(context, result);

			SubjectTask subjecttask = (SubjectTask) task;

			String filePath = null;

			if (TaskResult.OK == result) {
				if (isRefresh) {
					// An empty first page counts as an error only when an SNS type and access
					// token are both set; otherwise the empty list is shown and cached like any
					// other result.
					if (subjecttask.getSubjects().size() == 0
							&& Preferences.getSnsType() != null
							&& Preferences.getSnsAccesstoken() != null) {
						setErrorView(subjecttask.getMessage());
					} else {
						mSubjectAdapter.refresh(subjecttask.getSubjects());
						
						filePath = DirUtil.getStoragePath("/dravivex/mmq/article/")
								+ "subject";

						if (filePath != null) {
							File file = new File(filePath);
							// The old cache file is deleted first, so the file afterwards holds
							// only this response's wrapper.
							if (file.exists()) {
								file.delete();
							}

							Utility.serializationOfObject(
									subjecttask.getWapper(), file);
						}
					}

				} else {
					// Load-more results are appended rather than replacing the list.
					mSubjectAdapter.add(subjecttask.getSubjects());
				}

				// Paging state is taken from every successful response, so the next
				// scroll-triggered load asks for page + 1 with the server's searchid and
				// sincetime.
				page = subjecttask.getPage();
				totalPage = subjecttask.getTotalpage();
				searchid=subjecttask.getSearchid();
				sincetime=subjecttask.getSincetime();

				mFooterView.setVisibility(View.GONE);
				// A single-page result drops the footer; nothing in this class adds it back.
				if (totalPage <= 1
						&& mSubjectListView.getFooterViewsCount() >= 1) {

					mSubjectListView.removeFooterView(mFooterView);

				}

				mSubjectListView.setVisibility(View.VISIBLE);
			} else {
				// 获取数据失败
				if (isRefresh) {
					filePath = DirUtil.getStoragePath("/dravivex/mmq/article/") + "subject";
					Object subjectwapper = Utility
							.deserializationOfObject(new File(filePath));
					SubjectWapper subjectcache = null;
					if (subjectwapper instanceof SubjectWapper) {
						subjectcache = (SubjectWapper) subjectwapper;
					}
					if (subjectcache == null) {
						setErrorView(context.getString(R.string.request_error));
					} else {
						mSubjectAdapter.refresh(subjectcache.getSubjects());
						// The cached wrapper restores paging state too, so scrolling after an
						// offline start continues from the cached page.
						page = subjectcache.getPage();
						searchid=subjectcache.getSearchId();
						totalPage = subjectcache.getTotalPage();
						sincetime=subjectcache.getSincetime();
						mFooterView.setVisibility(View.GONE);
						if (totalPage <= 1
								&& mSubjectListView.getFooterViewsCount() >= 1) {

							mSubjectListView.removeFooterView(mFooterView);

						}

						mSubjectListView.setVisibility(View.VISIBLE);
					}
				}
			}
			// Always called so the pull-to-refresh header closes whatever the outcome.
			mSubjectListView.onRefreshComplete();
		}

	};
	/**
	 * 异步请求广告任务的监听接口，响应该事件
	 */
	private TaskListener mAdTaskListener = new TaskAdapter() {

		@Override
		public String getName() {

			return AdTask.class.getSimpleName();

		}

		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				AdTask atask = (AdTask) task;
				ad = atask.getAd();
				// A null ad, an id of 0 or an empty image URL all collapse the bar the same way as
				// a failed request.
				if (ad == null) {
					adbar.setPadding(0, adHeight * -1, 0, 0);
					adbar.setVisibility(View.GONE);
				} else {
					if (ad.getId() != 0 && !TextUtils.isEmpty(ad.getImg())) {

						String url = ad.getImg();
						// The cache manager's return value is shown at once, and the callback
						// replaces it with the bitmap once it is available.
						adimg.setImageBitmap(WeibaoApplication.mImageCacheManager
								.get(url, new ImageCacheCallback() {

									@Override
									public void refresh(String url, Bitmap bitmap) {
										adimg.setImageBitmap(bitmap);
									}
								}));
						// Zero padding undoes the negative-height collapse so the header row shows
						// at full height.
						adbar.setPadding(0, 0, 0, 0);
						adbar.setVisibility(View.VISIBLE);

					} else {
						adbar.setPadding(0, adHeight * -1, 0, 0);
						adbar.setVisibility(View.GONE);
					}
				}

			} else {
				adbar.setPadding(0, adHeight * -1, 0, 0);
				adbar.setVisibility(View.GONE);
			}
		}

	};

	/**
	 * 图片资源请求监听接口对象
	 */

	ImageCacheCallback profileCallback = new ImageCacheCallback() {
		@Override
		public void refresh(String url, Bitmap bitmap) {
			// Only logs a missing bitmap; a non-null bitmap is not used here.
			if (bitmap == null) {
				System.out.println("bitmap is null");
			}
		}
	};

	/**
	 * Passes whatever ad the last AdTask stored, which is only visible when the bar was shown for
	 * a usable ad.
	 */
	private View.OnClickListener adbarOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AdUtil.adImageClick(ad,context);
		}
	};

	@Override
	public void onClick(View v) {
		Intent intent;
		// Both weibo bind buttons open the same AccountActivity; ids not listed here do nothing.
		switch (v.getId()) {
		case R.id.btn_bind_sina_weibo:
			intent = new Intent(context, AccountActivity.class);
			context.startActivity(intent);
			break;
		case R.id.btn_bind_qq_weibo:
			intent = new Intent(context, AccountActivity.class);
			context.startActivity(intent);
			break;

		case R.id.btn_add_keyword:
			intent = new Intent(context, SubInterestActivity.class);
			context.startActivity(intent);
			break;
		case R.id.btn_sub_author:
			intent = new Intent(context, SubAuthorActivity.class);
			context.startActivity(intent);
			break;

		}

	}
}
