/*
 * Fills a container with an exhibition list when a view-change event carries the value 40, and
 * puts a rotating ad banner above the list as a header. The list view, its adapter and the banner
 * are inflated once and reused on later switches. Each switch re-applies the night or day theme
 * and resets the shared header bar. When the home activity allows refresh for 40, it also fills
 * the list from the cached share config and starts the expo and ad tasks. Ad results reach a
 * Handler that rebuilds the indicator dots and drives auto-advance. Tapping an item clears a
 * per-item preference flag and opens a screen chosen by the item's type.
 */
package com.dravivex.mamaweibao.ui.listener;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.AdImageAdapter;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.ShareConfigWraper;
import com.dravivex.mamaweibao.expo.ExpoAdapter;
import com.dravivex.mamaweibao.expo.ExpoCompanyActivity;
import com.dravivex.mamaweibao.expo.ExpoCompanyTypeActivity;
import com.dravivex.mamaweibao.expo.ExpoItem;
import com.dravivex.mamaweibao.expo.ExpoNewsActivity;
import com.dravivex.mamaweibao.expo.ExpoTask;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.ViewChangeEvent;
import com.dravivex.mamaweibao.ui.WeibaoWebBrowser;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.FixedSpeedScroller;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class TabExpoChangeListener implements PropertyChangeListener {
	private HomeActivity context;
	private LayoutInflater mInflater;
	private Dialog loadingDialog;
	private ListView mExpoListView;
	/**
	 * Each field keeps the last task started, so a new one is not launched while the previous one
	 * still reports RUNNING.
	 */
	private GenericTask mExpoTask,mAdTask;
	private ExpoAdapter mExpoAdapter;
	private View vExpo;

	private LinearLayout llDots;
	private TextView tvAdTitle;
	private ViewPager adViewPager;
	private ArrayList<ImageView> dots;
	private int expoId;
	private AdImageAdapter imageAdapter;
	/**
	 * Public flag: while true, the next refreshed switch starts expo retrieval and then clears it.
	 */
	public boolean needGetData=true;
	
	/**
	 * One list instance is shared by the ad listener, the Handler and the page listener, and is
	 * handed to imageAdapter. It is cleared and refilled in place, never replaced.
	 */
	private ArrayList<Ad> adList=new ArrayList<Ad>();
	/**
	 * Milliseconds between auto-advance steps, that is, between posts of Handler message 0.
	 */
	private int timeDelay=5000;
	
	/**
	 * The cast means any Context that is not a HomeActivity throws ClassCastException here.
	 */
	public TabExpoChangeListener(Context context) {
		this.context = (HomeActivity) context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Other event types and other values are ignored, so this listener only reacts to 40.
		if (evt instanceof ViewChangeEvent) {
			int type = (Integer) evt.getNewValue();
			// 40: expo tab
			if (type == 40) {
				ViewChangeEvent viewEvent = (ViewChangeEvent) evt;
				ViewGroup complex = (ViewGroup) viewEvent.getView();
				viewChange(type, complex);
			}
		}
	}

	/**
	 * The content view is built before updateViews runs, because getExpoContentView creates
	 * mExpoAdapter on first use and updateViews calls it.
	 */
	private void viewChange(int type, ViewGroup complex) {
		if (complex != null) {
			View view = getExpoContentView();
			complex.removeAllViews();
			complex.addView(view);
			updateViews();
		}
	}

	private void updateViews() {
		if (loadingDialog == null) {
			loadingDialog = Utility.createLoadingDialog(context, "加载中...");
		}
		context.findViewById(R.id.home_ll_header_root).setVisibility(View.VISIBLE);

		context.findViewById(R.id.header_popular).setVisibility(View.GONE);
		context.findViewById(R.id.header_mmq).setVisibility(View.GONE);
		context.findViewById(R.id.header_daily_benefits).setVisibility(View.GONE);
		context.findViewById(R.id.header_default).setVisibility(View.VISIBLE);
		context.findViewById(R.id.header_btn_frist).setVisibility(View.INVISIBLE);
		((TextView) context.findViewById(R.id.header_title))
			.setText("展会");
		// Without refresh permission only the header bar is reset, and no data or ads are
		// requested.
		if (context.canRefresh(40)) {
			try {
				// Exceptions from showing the dialog are swallowed, so a failed show does not stop
				// loading.
				loadingDialog.show();
			} catch (Exception e) {}
			ShareConfigWraper config = ShareUtil.getExpoList();
			// Cached config fills the list at once and closes the dialog. Without it, the dialog
			// stays until the ExpoTask listener dismisses it.
			if (config != null && config.getExpoConfigList() != null) {
				expoId = config.getExpoId();
				mExpoAdapter.setExpoId(expoId);
				mExpoAdapter.refresh(config.getExpoConfigList());
                dismissDialog();
			}
			if (needGetData){
				doRetrieveExpo();
				needGetData=false;
			}
			//请求广告信息
			getAd();
		}

	}

	private View getExpoContentView() {
		// On reuse, only the list view reference is looked up again, and adapter, header and
		// listeners stay as set.
		if (vExpo != null) {
			mExpoListView = (ListView) vExpo
					.findViewById(R.id.home_content_listview);
		} else {
			vExpo = mInflater.inflate(
					R.layout.home_content_default2, null);
			vExpo.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mExpoListView = (ListView) vExpo
					.findViewById(R.id.home_content_listview);
			mExpoAdapter = new ExpoAdapter(context);

			// ListView before API 19 rejects addHeaderView after setAdapter, so the banner is
			// added first.
			View adView=initAd();
			mExpoListView.addHeaderView(adView);
			
			mExpoListView.setAdapter(mExpoAdapter);
			mExpoListView
					.setOnItemClickListener(expOnItemClickListener);
			mExpoListView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The theme is applied on every call, so a mode change since the last display takes
		// effect.
		if(Preferences.isNightModel()){
			vExpo.setBackgroundResource(R.color.night_bg);
			mExpoListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line_night));
			mExpoListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item_night));
		}else{
			vExpo.setBackgroundResource(R.drawable.bg);
			mExpoListView.setDivider(context.getResources().getDrawable(R.drawable.divider_line));
			mExpoListView.setSelector(context.getResources().getDrawable(R.color.selector_list_item));
		}
		return vExpo;
	}
	
	/**
	 * 展会点击事件
	 */
	private AdapterView.OnItemClickListener expOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The parent's adapter wraps mExpoAdapter with the header, so positions include it.
			// The banner header has no data item, so tapping it returns here.
			ExpoItem item = (ExpoItem) parent.getAdapter().getItem(position);
			if (item == null) {
				return;
			}
			Intent intent = new Intent();
			// Stores false under a key built from expoId and the item id before the list redraws.
			refreshNewMessage("" + expoId, "" + item.getId());
			mExpoAdapter.notifyDataSetChanged();
			// Types are matched case-insensitively, and any unlisted type opens the browser with
			// the item's link, the same as "web".
			if ("web".equalsIgnoreCase(item.getType())) {
				intent.setClass(context, WeibaoWebBrowser.class);
				intent.setAction("ACTION.MMQ.BROWSER");
				intent.setData(Uri.parse(item.getLink()));
				intent.putExtra("entry", "expo");
			} else if ("jsoncompany".equalsIgnoreCase(item.getType())) {
				intent.setClass(context, ExpoCompanyActivity.class);
				intent.putExtra("expoid", expoId);
				intent.putExtra("entry", "expo");
			} else if ("JsonCompanyCategory".equalsIgnoreCase(item.getType())) {
				intent.setClass(context, ExpoCompanyTypeActivity.class);
				intent.putExtra("expoid", expoId);
				intent.putExtra("title", item.getName());
			} else if ("JsonCompanyFavorit".equalsIgnoreCase(item.getType())) {
				intent.setClass(context, ExpoCompanyActivity.class);
				intent.putExtra("expoid", expoId);
				intent.putExtra("isFavExpoCompany", true);
			} else if ("JsonNews".equalsIgnoreCase(item.getType())) {
				intent.setClass(context, ExpoNewsActivity.class);
				intent.putExtra("expo_news_id", expoId);
			} else {
				intent.setClass(context, WeibaoWebBrowser.class);
				intent.setAction("ACTION.MMQ.BROWSER");
				intent.setData(Uri.parse(item.getLink()));
				intent.putExtra("entry", "expo");
			}
			context.startActivity(intent);
		}
	};
	/**
	 * 获取展会列表的异步请求
	 */
	private TaskListener mExpoTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "ExpoTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
            // The dialog closes whatever the result, but the list is replaced only on OK.
            dismissDialog();
			ExpoTask et = (ExpoTask) task;
			if (TaskResult.OK == result) {
				mExpoAdapter.refresh(et.getExpoItems());
			}
		}
	};

	private void doRetrieveExpo() {
		// An AsyncTask runs once, so a new instance is created whenever no task is running,
		// including when the old one finished.
		if (mExpoTask == null
				|| mExpoTask.getStatus() != AsyncTask.Status.RUNNING) {
			mExpoTask = new ExpoTask(context);
			mExpoTask.setListener(mExpoTaskListener);
			mExpoTask.execute();
		}
	}


	//获取用户的广告信息
	private void getAd() {
		if (mAdTask == null
				|| mAdTask.getStatus() != AsyncTask.Status.RUNNING) {
			mAdTask = new AdTask(context);
			TaskParams params=new TaskParams();
			params.put("type", 16);
			mAdTask.setListener(mAdTaskListener);
			mAdTask.execute(params);
		}
	}
	private TaskListener mAdTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			super.onPreExecute(task);
		}
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			AdTask at = (AdTask) task;
			// Message 1 handles the first non-empty result and message 2 every later one. An empty
			// but OK result starts a new ad request at once.
			if (TaskResult.OK == result && at.getAds()!=null) {
				adList.clear();
				adList.addAll(at.getAds());
				if (adList.size()==0){
					getAd();
				}else {
					if (firstInitAd) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
				}
			}
		}

		@Override
		public String getName() {
			return "adTask";
		}
	};
	boolean firstInitAd=true;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// First load: one dot per ad, first dot highlighted. The pager jumps to size*100 so it
			// can scroll both ways from the start, e.g. 3 ads gives item 300, and 300%3=0 matches
			// the first dot. Pending message 0 is removed and not reposted here.
			if(msg.what==1){
				firstInitAd = false;
				dots.clear();
				llDots.removeAllViews();
				llDots.addView(tvAdTitle);
				handler.removeMessages(0);
				tvAdTitle.setText("");
				for (int i = 0; i < adList.size(); i++) {
					ImageView iv = new ImageView(context);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					iv.setLayoutParams(params);
					int padding = Utility.dip2px(context, 3);
					iv.setPadding(padding, padding, padding, padding);
					iv.setImageResource(R.drawable.dot);
					dots.add(iv);
					llDots.addView(iv);
				}
				dots.get(0).setImageResource(R.drawable.dot_press);
				tvAdTitle.setText(adList.get(0).getTitle());
				imageAdapter.setAdList(adList);
				//防止出现bug，多次初始化时重新设置一下pager位置
		        if (adViewPager.getCurrentItem()<100){
					adViewPager.setCurrentItem(adList.size() * 100);
				}
			}else if (msg.what==0){
				if (adList.size()>1){
					adViewPager.setCurrentItem(adViewPager.getCurrentItem()+1,true);
				}
				handler.sendEmptyMessageDelayed(0, timeDelay);
			}else if(msg.what==2){//刷新广告内容
				// Same dot rebuild as message 1, but the pager keeps its position and auto-advance
				// is restarted.
				dots.clear();
				llDots.removeAllViews();
				llDots.addView(tvAdTitle);
				handler.removeMessages(0);
				tvAdTitle.setText("");
				for (int i = 0; i < adList.size(); i++) {
					ImageView iv = new ImageView(context);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					iv.setLayoutParams(params);
					int padding = Utility.dip2px(context, 3);
					iv.setPadding(padding, padding, padding, padding);
					iv.setImageResource(R.drawable.dot);
					dots.add(iv);
					llDots.addView(iv);
				}
				//广告的总长度肯定比当前小时，所以需要进行取余
				int tempPostion=adViewPager.getCurrentItem() ;
				// Maps the pager position onto the new list: with 3 ads at item 301, 301%3=1. If
				// the list shrank from 5 to 3 at item 302, it gives 2.
				tempPostion=tempPostion%adList.size();


				dots.get(tempPostion).setImageResource(R.drawable.dot_press);
				tvAdTitle.setText(adList.get(tempPostion).getTitle());
				imageAdapter.setAdList(adList);
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, timeDelay);
			}
		}
	};


	/**
	 * Builds the banner header and sets llDots, tvAdTitle, dots, adViewPager and imageAdapter,
	 * which the Handler and listeners rely on.
	 */
	private View initAd(){
		View ad=mInflater.inflate(R.layout.ad_viewpager, null);
        llDots=(LinearLayout)ad.findViewById(R.id.ll_dots);
        tvAdTitle=(TextView) ad.findViewById(R.id.tv_ad_title);
        dots=new ArrayList<ImageView>();
        adViewPager=(ViewPager) ad .findViewById(R.id.ad_pager);
        // The pager gets full width and the height from Utility.getBannerAdHeight.
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.getBannerAdHeight(context));
        adViewPager.setLayoutParams(params);
        imageAdapter = new AdImageAdapter(context);
		adViewPager.setAdapter(imageAdapter);
		adViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}	
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				if (adList.size()!=0){
					int size=0;
					// adList and dots can differ in size between an ad result and the Handler
					// rebuilding the dots, so the smaller count bounds both. With 5 ads and 3
					// dots, page 304 selects dot 304%3=1.
					if (adList.size()<dots.size()){
						size=adList.size();
					}else {
						size=dots.size();
					}
					int i=position%size;
					for(int j=0;j<size;j++){
						dots.get(j).setImageResource(R.drawable.dot);
					}
					dots.get(i).setImageResource(R.drawable.dot_press);
					tvAdTitle.setText(adList.get(i).getTitle());
				}
			}
		});
		
		adViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch cancels auto-advance, and release schedules it again after timeDelay.
				// Returning false leaves the pager to handle the gesture.
				handler.removeMessages(0);
				PointF downP = new PointF();
				PointF curP = new PointF();
				int act=event.getAction();
				if (act==MotionEvent.ACTION_UP) {
					handler.sendEmptyMessageDelayed(0, timeDelay);
				}
				if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE
						|| act == MotionEvent.ACTION_UP) {
					((ViewGroup)v) .requestDisallowInterceptTouchEvent(true);

					if (downP.x == curP.x && downP.y == curP.y) {
					}
				}
				return false;
			}
		});

		try {
			// replace the pager's scroller to slow down page switching
			Field mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			FixedSpeedScroller mScroller = new FixedSpeedScroller(adViewPager.getContext(),new AccelerateInterpolator());
			mScroller.setmDuration(300);

			mField.set(adViewPager, mScroller);
		} catch (Exception e) {e.printStackTrace();}
	
		return ad;
	}
	

	private void dismissDialog() {
		// A dismiss that fails, for example after the window is gone, is swallowed.
		try {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

    /**
     * Key example: expoId "7" and itemId "12" give "expo_expoid_7_itemId_12", set to false. commit
     * writes synchronously.
     */
    private void refreshNewMessage(String expoId, String itemId) {
    	String saveName = "expo_expoid_" + expoId
				+ "_itemId_" + itemId;
		WeibaoApplication.mCheckUpdatePref.edit()
				.putBoolean(saveName, false).commit();
    }
}
