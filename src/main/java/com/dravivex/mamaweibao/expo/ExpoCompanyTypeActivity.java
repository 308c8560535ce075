/*
 * Shows the categories of companies at one expo, as a grid or a list, under an auto-scrolling ad
 * banner. Categories come from ShareUtil's cached wrapper if there is one, or else from a
 * background thread calling HttpRequestHelper. Ads come from an AdTask. Each source reports back
 * by posting to `handler`, whose message codes share the work: 10 binds the categories, 1 rebuilds
 * the banner dots, and 0 advances the banner and reposts itself every `timeDelay` ms. Tapping a
 * category opens ExpoCompanyActivity with the expo id and the chosen category. onDestroy cancels
 * the ad task and drops every pending handler message, which stops the banner loop.
 */
package com.dravivex.mamaweibao.expo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.adapter.AdImageAdapter;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.share.ShareUtil;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.FixedSpeedScroller;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class ExpoCompanyTypeActivity extends Activity implements View.OnClickListener {

	private Activity context;
	/**
	 * Read from the "expoid" intent extra, or 0 when that extra is absent; it is passed on to
	 * every screen this one opens.
	 */
	private int expoId;
	private GridView gvCompanyType;
	private ListView lvCompanyType;
	/**
	 * Filled once, by either the cache or the network path; list and grid clicks index into it by
	 * adapter position.
	 */
	private ArrayList<ExpoCompanyType> types;
	private LinearLayout llDots;
	private ViewPager adViewPager;
	private AdImageAdapter imageAdapter;
	private TextView tvAdTitle;
	private ArrayList<ImageView> dots;
	private ArrayList<Ad> adList;
	/**
	 * Milliseconds between automatic banner advances, and also the pause before the banner resumes
	 * after a touch ends.
	 */
	private int timeDelay = 5000;
	/**
	 * Replaced by the wrapper's type once categories load; only "grid", in any letter case,
	 * selects the grid, and any other value selects the list.
	 */
	private String showType="grid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expo_company_type);
		if (Preferences.isNightModel()) {
			findViewById(R.id.title_bar).setBackgroundResource(
					R.drawable.ic_topbar_night);
		} else {
			findViewById(R.id.title_bar).setBackgroundResource(
					R.drawable.ic_topbar);
		}
		context = this;
		
		expoId = getIntent().getIntExtra("expoid", 0);
		
		adList = new ArrayList<Ad>();
		
		types = new ArrayList<ExpoCompanyType>();

		lvCompanyType = (ListView) findViewById(R.id.lv_company_type);
		gvCompanyType = (GridView) findViewById(R.id.gv_company_type);
		
		
		
		lvCompanyType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				
				Intent intent=new Intent(context,ExpoCompanyActivity.class);
				intent.putExtra("expoid", expoId);
				intent.putExtra("category", (Serializable) types.get(position));
				startActivity(intent);
				
			}
		});
		
		gvCompanyType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				
				Intent intent=new Intent(context,ExpoCompanyActivity.class);
				intent.putExtra("expoid", expoId);
				intent.putExtra("category", (Serializable) types.get(position));
				startActivity(intent);
				
			}
		});
		

		View btnBack = findViewById(R.id.header_btn_frist);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ExpoCompanyTypeActivity.this.finish();
			}
		});

		ImageView btnSearch = (ImageView) findViewById(R.id.header_btn_second);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,
						SearchCompanyResultActivity.class);
				intent.putExtra("expoid", expoId);
				startActivity(intent);

			}
		});
		
		TextView tvTitle=(TextView) findViewById(R.id.header_title);
		tvTitle.setText(getIntent().getStringExtra("title"));
		

		if (Preferences.isNightModel()) {
			findViewById(R.id.expo_ctype_layout).setBackgroundResource(
					R.drawable.night_bg);
			lvCompanyType.setDivider(getResources().getDrawable(
					R.drawable.divider_line_night));
			lvCompanyType.setSelector(getResources().getDrawable(
					R.color.selector_list_item_night));

		} else {
			findViewById(R.id.expo_ctype_layout).setBackgroundResource(
					R.drawable.bg);
			lvCompanyType.setDivider(getResources().getDrawable(
					R.drawable.divider_line_night));
			lvCompanyType.setSelector(getResources().getDrawable(
					R.color.selector_list_item_night));			
		}
        // initAd must run before the ad or category results arrive, because message handling uses
        // the views and lists it creates.
        initAd();
		getCompanyType();
		getAd();
		
	}
	
	/**
	 * On a cache hit the wrapper's list is appended at once; on a miss a thread fetches and parses
	 * it. Both paths post message 10 so the views are bound on the main thread. A failed fetch is
	 * only printed, so the screen keeps its empty views.
	 */
	private void getCompanyType(){
		
		ExpoCompanyTypeWrapper wrapper=ShareUtil.getExpoCompanyTypeWrapper();
		if(wrapper != null){
			types.addAll(wrapper.getList());
			showType=wrapper.getType();
			handler.sendEmptyMessage(10);
		}else
	      new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					com.dravivex.mamaweibao.entity.Message msg=HttpRequestHelper.getInstance(context).getExpoCompanyType(expoId);
					ExpoCompanyTypeWrapper wrapper=ExpoCompanyType.constructWapperExpoItem(msg.getData());
					types.addAll(wrapper.getList());
					showType=wrapper.getType();
					handler.sendEmptyMessage(10);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
		}).start();
		
	}
	
	private TaskListener mAdTaskListener = new TaskAdapter() {
        
		@Override
		public void onPreExecute(GenericTask task) {
			super.onPreExecute(task);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			
			AdTask at = (AdTask) task;
			// A non-OK result or a null list leaves the banner as it is. An empty list asks for
			// ads again, and message 1 is sent only when there is at least one ad, which message 1
			// needs for dots.get(0).
			if(TaskResult.OK == result && at.getAds() != null){
				adList.clear();
				adList.addAll(at.getAds());
				
				if(adList.size() == 0){
					getAd();
				}else{
					handler.sendEmptyMessage(1);
				}
				
				
			}
		}

		@Override
		public String getName() {
			return "adTask";
		}
	};
	
	private AdTask mAdTask;
	
	/**
	 * Starts a new AdTask, for ad type 24, unless the previous one is still RUNNING, so two loads
	 * never overlap.
	 */
	private void getAd(){
		
		if(mAdTask == null || mAdTask.getStatus() != AsyncTask.Status.RUNNING){
			mAdTask = new AdTask(context);
			TaskParams params = new TaskParams();
			params.put("type", 24);
			mAdTask.setListener(mAdTaskListener);
			mAdTask.execute(params);
		}
		
	}
	
	
private View initAd() {
		
		View adView = findViewById(R.id.ad_view);

		llDots = (LinearLayout) adView.findViewById(R.id.ll_dots);
		tvAdTitle = (TextView) adView.findViewById(R.id.tv_ad_title);
		dots = new ArrayList<ImageView>();
		

		adViewPager = (ViewPager) adView.findViewById(R.id.ad_pager);
		// The pager's height is set from Utility.getBannerAdHeight rather than from the layout.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,Utility.getBannerAdHeight(context));
		adViewPager.setLayoutParams(params);
		imageAdapter = new AdImageAdapter(context);
		adViewPager.setAdapter(imageAdapter);
		adViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				int count = 0;
				int clickBtnIndex=0;
				// Pages outnumber ads, so the page position is reduced modulo the ad count. The
				// smaller of the ad and dot counts is used because the dots are rebuilt later than
				// adList changes. For example, with 3 ads, page 301 gives 301 % 3 = 1, so the
				// second dot is lit.
				if(adList.size()!=0){
					
					if(adList.size()<dots.size()){
						count = adList.size();
					}else{
					    count=dots.size();
					}
					clickBtnIndex = position % count;
					for(int i=0;i<count;i++){
						dots.get(i).setImageResource(R.drawable.dot);
					}
					dots.get(clickBtnIndex).setImageResource(R.drawable.dot_press);
					tvAdTitle.setText(adList.get(clickBtnIndex).getTitle());
					
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		adViewPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch cancels the pending auto-advance, and lifting the finger schedules it
				// again after timeDelay, so the banner never moves under the user's finger.
				handler.removeMessages(0);
				PointF downP = new PointF();
				PointF curP = new PointF();
				int act = event.getAction();
				if (act == MotionEvent.ACTION_UP) {
					handler.sendEmptyMessageDelayed(0, timeDelay);
				}
				if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE
						|| act == MotionEvent.ACTION_UP) {
					
					((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
					if (downP.x == curP.x && downP.y == curP.y) {
						return false;
					}
				}
				return false;
			}

		});

		try {

			// Replaces ViewPager's private "mScroller" through reflection with a
			// FixedSpeedScroller that uses a 300 ms duration. If the field lookup or the set
			// fails, the error is printed and the default scroller stays.
			Field mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			FixedSpeedScroller mScroller = new FixedSpeedScroller(
					adViewPager.getContext(), new AccelerateInterpolator());
			mScroller.setmDuration(300);
			mField.set(adViewPager, mScroller);
			
		}catch(Exception e){
		
			e.printStackTrace();
		}
		
		return adView;
       
	}
	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			
			if(msg.what==1){
				// removeAllViews also detaches the title TextView held in llDots, so it is added
				// back first and the dots follow it.
				dots.clear();
				llDots.removeAllViews();
				llDots.addView(tvAdTitle);
				handler.removeMessages(0);
				
				for(int i=0;i<adList.size();i++){
					ImageView iv = new ImageView(context);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					        LinearLayout.LayoutParams.WRAP_CONTENT,
					        LinearLayout.LayoutParams.WRAP_CONTENT);
					
					iv.setLayoutParams(layoutParams);
					int padding = Utility.dip2px(context, 3);
					iv.setPadding(padding, padding, padding, padding);
					iv.setImageResource(R.drawable.dot);
					dots.add(iv);
					llDots.addView(iv);
					
				}
				
				// Safe only because message 1 is sent solely for a non-empty adList.
				dots.get(0).setImageResource(R.drawable.dot_press);
				tvAdTitle.setText(adList.get(0).getTitle());
				imageAdapter.setAdList(adList);
                // Jumps far from page 0, to a multiple of the ad count that maps to the first ad.
                // For example, 3 ads give page 300, and 300 % 3 = 0. Items already at 100 or
                // beyond are left alone, so a reload does not reset the position.
                if(adViewPager.getCurrentItem()<100){
	        	 adViewPager.setCurrentItem(adList.size()*100);
                }
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, timeDelay);
				
			}else if(msg.what==0){
				// With one ad or none the pager is not moved, but the message is still reposted,
				// so the loop keeps running until onDestroy.
				if(adList.size()>1)
				adViewPager.setCurrentItem(adViewPager.getCurrentItem()+1,true);
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, timeDelay);
	
			}else if(msg.what==10){
				
				// The adapter is built after showType is known, because it picks the item layout
				// from that string.
				ExpoCompanyTypeAdapter adapter=new ExpoCompanyTypeAdapter(context, showType);
				
				if("grid".equalsIgnoreCase(showType)){
					gvCompanyType.setAdapter(adapter);
					adapter.refresh(types);
					gvCompanyType.setVisibility(View.VISIBLE);
					lvCompanyType.setVisibility(View.GONE);
				}else{
					lvCompanyType.setAdapter(adapter);
					adapter.refresh(types);
					gvCompanyType.setVisibility(View.GONE);
					lvCompanyType.setVisibility(View.VISIBLE);
				}
				
			}
		
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdTask != null) {
			mAdTask.cancel(true);
		}
		// Passing null removes every pending message, including the self-reposting 0.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
	}

}
