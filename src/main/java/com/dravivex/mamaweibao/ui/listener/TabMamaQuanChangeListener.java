/*
 * Swaps the home screen's container between a feed list (type 41) and a forum list (type 42) when
 * a view-change event arrives, and restarts or stops their ad carousels. Each list is inflated
 * once and reused; showing it resets the shared header, shows a loading dialog and starts a
 * first-page load plus an ad fetch as async tasks. The task listeners fill the adapters and store
 * paging state that the feed list later uses to load the next page. Both lists share `isRefresh`,
 * which decides whether a result replaces or extends the list. New-message badges in the header
 * are driven by flags kept in shared preferences.
 */
package com.dravivex.mamaweibao.ui.listener;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.adapter.DynamicAdapter;
import com.dravivex.mamaweibao.adapter.ForumAdapter;
import com.dravivex.mamaweibao.entity.Forum;
import com.dravivex.mamaweibao.task.AdTask;
import com.dravivex.mamaweibao.task.AllDynamicTask;
import com.dravivex.mamaweibao.task.ForumTask;
import com.dravivex.mamaweibao.ui.ForumActivity;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.ViewChangeEvent;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.PullToRefreshListView;
import com.dravivex.widget.ad.CarouselAd;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** 
 * Tab妈妈圈界面切换
 */
public class TabMamaQuanChangeListener implements PropertyChangeListener {
	private PullToRefreshListView mDynamicListView;
	private PullToRefreshListView mForumListView;
	private CarouselAd carouselAdOfMamaDynamic;
	private CarouselAd carouselAdOfForum;
	
	/**
	 * Each task reference is kept so that a new task of that kind starts only when the previous
	 * one is not RUNNING.
	 */
	private GenericTask mMamaDynamicTask;
	private GenericTask mForumTask;
	private GenericTask mAdTask;
	
	/**
	 * Paging state copied from the last successful result; both task listeners write these same
	 * fields.
	 */
	private int page = 1;
	private int totalPage = 0;
	private String sinceTime;
	private int searchId;
	
	private DynamicAdapter dynamicAdapter;
	private ForumAdapter forumAdapter;
	
	/**
	 * Set by casting the constructor argument, so any Context that is not a HomeActivity throws
	 * ClassCastException.
	 */
	private HomeActivity context;
	/**
	 * Only ever 41 or 42; type 40 never replaces it.
	 */
	private int currentType;
	
	private Dialog loadingDialog;	
	private LayoutInflater mInflater;
	private View mFooterView;
	private View viewCircle ;//Tab 1 content view
	private View viewTopic ;//Tab 2 content view
	
	private Button btnMamaCircle;
	private Button btnMamaHottopic;		
	private ImageView mTab1NewMsg;
	private ImageView mTab2NewMsg;
	/**
	 * True makes the next result replace the adapter contents, false appends it; one flag serves
	 * both lists.
	 */
	private boolean isRefresh = false;	
	/**
	 * Preference keys for the badge flags, matching the tab type numbers.
	 */
	private final String checkTab1 = "41";
	private final String checkTab2 = "42";
	
	private ViewGroup currentContainer;
	
	public TabMamaQuanChangeListener(Context context) {
		this.context = (HomeActivity)context;	
		// Default tab, so the first type 40 event shows the feed list.
		currentType  = 41;
		
		mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		

	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
			
		if (event instanceof ViewChangeEvent) {
			// The new value must be an Integer; it is unboxed here.
			int type = (Integer) event.getNewValue();
			// 40: 妈妈圈, 41: 妈妈动态, 42: 话题广场
			if (type == 40
					|| type == 41
					|| type == 42) {
				ViewChangeEvent changeEvent = (ViewChangeEvent) event;
				ViewGroup container = (ViewGroup) changeEvent.getView();
				
				viewChange(type,container);	
				
				// Started after viewChange, which may have just created the carousel for the shown
				// tab; a carousel that was never built stays null and is skipped.
				if(carouselAdOfMamaDynamic!=null)
					carouselAdOfMamaDynamic.startAd();				
				if(carouselAdOfForum!=null)
					carouselAdOfForum.startAd();
				
			}else {
				// Any other view type means this screen is being left, so both carousels are
				// stopped.
				if(carouselAdOfMamaDynamic!=null)
					carouselAdOfMamaDynamic.stopAd();
				
				if(carouselAdOfForum!=null)
					carouselAdOfForum.stopAd();
			}
		}
	}	
	
	/**
	 * A null container is ignored. Type 40 keeps the last tab: leaving while on 42 and coming back
	 * with 40 shows the forum list again.
	 */
	private void viewChange(int type,ViewGroup container){	
		if(null != container){
			
			if (type != 40) {
				currentType = type;
			}
			
			currentContainer = container;
			
			View view =null;
			switch (currentType) {
			case 41:
				view = getDynamicContentView();
				break;
			case 42:
				view = getForumContentView();
				break;
			}				
			// The cached view is re-added on every switch, so the container is emptied first; the
			// view must have no parent when addView runs, otherwise Android throws
			// IllegalStateException.
			container.removeAllViews();				
			container.addView(view);
			// Must run before refreshNewMessage, because updateViews looks up the badge image
			// views that refreshNewMessage uses.
			updateViews();	
			refreshNewMessage(currentType);
		}	
	}
	
	private void updateViews(){	
		if (loadingDialog==null) {
			loadingDialog = Utility.createLoadingDialog(context, "加载中...");
		}
		context.findViewById(R.id.home_ll_header_root).setVisibility(View.VISIBLE);
		context.findViewById(R.id.header_popular).setVisibility(View.GONE);
		context.findViewById(R.id.header_mmq).setVisibility(View.VISIBLE);
		context.findViewById(R.id.header_daily_benefits).setVisibility(View.GONE);
		context.findViewById(R.id.header_default).setVisibility(View.GONE);
		
		// Buttons and badges are looked up and wired again on every call, so these fields always
		// point at the current header.
		btnMamaCircle = (Button) (context.findViewById(R.id.header_btn_mamaquan_left));
		btnMamaHottopic = (Button) (context.findViewById(R.id.header_btn_mamaquan_right));
		
		mTab1NewMsg = (ImageView) (context.findViewById(R.id.header_newmsg_mamaquan_left));
		mTab2NewMsg = (ImageView) (context.findViewById(R.id.header_newmsg_mamaquan_right));
        
        btnMamaCircle.setOnClickListener(tabClickListener);
        btnMamaHottopic.setOnClickListener(tabClickListener);
        
        btnMamaCircle.setEnabled(true);
        btnMamaHottopic.setEnabled(true);	
        
		// Both halves are reset to normal first; the case below then highlights the shown tab and
		// disables its button so a second tap does not reload it.
		context.findViewById(R.id.header_mamaquan_left).setBackgroundResource(R.drawable.icon_header_left_btn_normal);
		context.findViewById(R.id.header_mamaquan_right).setBackgroundResource(R.drawable.icon_header_right_btn_normal);
		
		switch (currentType){
			case 41:				
				context.findViewById(R.id.header_mamaquan_left).setBackgroundResource(R.drawable.icon_header_left_btn_selected);
				btnMamaCircle.setEnabled(false);

				// The first page replaces whatever the adapter held.
				isRefresh = true;
	            // Any exception from show is swallowed so the load still starts.
	            try {
					loadingDialog.show();
				} catch (Exception e) {
				}				
				
				// Page 1 with search id 0 and an empty since-time requests the first page.
				doRetrieveMamaDynamic(1,0,"");
				// getAd chooses the ad type from currentType, which is already set.
				getAd();
				break;				

			case 42:
				context.findViewById(R.id.header_mamaquan_right).setBackgroundResource(R.drawable.icon_header_right_btn_selected);
				btnMamaHottopic.setEnabled(false);
				isRefresh = true;
	            try {
					loadingDialog.show();
				} catch (Exception e) {
				}	            
				doRetrieveForum(1,0,"");
				getAd();
				break;
			default:			
		}
	}
	
		
	/**
	 * Left button shows the feed (41), right button the forum list (42), in the container from the
	 * last event.
	 */
	private View.OnClickListener tabClickListener  = new View.OnClickListener() {

		public void onClick(View v) {
            if(v.getId() == R.id.header_btn_mamaquan_left) {                
            	
    			viewChange(41, currentContainer);

    			refreshNewMessage(41); //set newmessage visible

            } else if(v.getId() == R.id.header_btn_mamaquan_right) {
            		
    			viewChange(42, currentContainer);

    			refreshNewMessage(42); //set newmessage visible
            }
            
		}
    };

	
	/**
	 * Each message moves the feed carousel one page forward, then reschedules itself 5000 ms
	 * later; removing pending messages first keeps at most one queued.
	 */
	@SuppressLint("HandlerLeak")
	Handler handlerOfArticle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
            carouselAdOfMamaDynamic.getViewPager().setCurrentItem(carouselAdOfMamaDynamic.getViewPager().getCurrentItem() + 1,true);

			//重新计算自动滚动跳转时间
            handlerOfArticle.removeMessages(0);
            handlerOfArticle.sendEmptyMessageDelayed(0, 5000);
		}
	};
	
	/**
	 * Same auto-advance loop for the forum carousel.
	 */
	@SuppressLint("HandlerLeak")
	Handler handlerOfWeibo = new Handler(){
		@Override
		public void handleMessage(Message msg) {
            carouselAdOfForum.getViewPager().setCurrentItem(carouselAdOfForum.getViewPager().getCurrentItem() + 1,true);
			
			//重新计算自动滚动跳转时间
            handlerOfWeibo.removeMessages(0);
            handlerOfWeibo.sendEmptyMessageDelayed(0, 5000);
		}
	};
	

	//加载话题广场数据
	private View getForumContentView(){
		// Inflated only once; later calls just look up the list again inside the cached view.
		if(null != viewTopic){
			mForumListView = (PullToRefreshListView) viewTopic.findViewById(R.id.home_content_listview);
			
		} else {
			viewTopic = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.home_content_default, null);
			// -1 is MATCH_PARENT for both width and height.
			viewTopic.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			mForumListView = (PullToRefreshListView) viewTopic.findViewById(R.id.home_content_listview);
			
			carouselAdOfForum = new CarouselAd(context);
			carouselAdOfForum.setHandler(handlerOfWeibo);
			View adView = carouselAdOfForum.getAdView();
			// The ad header is added before setAdapter, which older ListView versions require.
			mForumListView.addHeaderView(adView);			
			
			// Hidden until the first successful result makes it visible.
			mForumListView.setVisibility(View.GONE);
			mForumListView.setDivider(null); //去分隔线，否则ListView有分隔线

			//setup listener...	
			forumAdapter = new ForumAdapter(context);
			mForumListView.setAdapter(forumAdapter);
			
			mForumListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
		            public void onRefresh(PullToRefreshListView list) {
		                isRefresh = true;
		                doRetrieveForum(1,0,"");
		                getAd();
		            }

		    });
		   
		    mForumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {	
					// The parent's adapter counts header rows, so the position lines up; header
					// items fail the Forum check and are ignored.
					Adapter adapter = parent.getAdapter();
					Object obj = adapter.getItem(position);
					if(obj instanceof Forum){
						Forum forum = (Forum) obj;
						
						final Intent intent = new Intent(context, ForumActivity.class);
						intent.putExtra("title", forum.getTitle());
						intent.putExtra("id", forum.getId());
						
						context.startActivity(intent);
					}
					
				}
			});  
		    
		}
	    return viewTopic;		
	}
	
	/**
	 * Dismisses the shared loading dialog if showing; exceptions from dismiss are ignored.
	 */
	private void dismissDialog(){
        try {
			if((loadingDialog != null) && loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
		} catch (Exception e) {
		}		
	}
    
    /**
     * Handles forum results: replaces or appends the forums and overwrites the shared paging
     * state.
     */
    private TaskListener mRetieveForumTaskListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "TopicTask";
        }

        @Override
        public void onPreExecute(GenericTask task) {
        	
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {

            dismissDialog();

            // The forum list is only shown on OK, and its pull-to-refresh is ended whatever the
            // result.
            if (result == TaskResult.OK) {
                ForumTask ft = (ForumTask) task;
                if(isRefresh){
                	forumAdapter.refresh(ft.getForums());          	
                }else{
                	forumAdapter.add(ft.getForums());
                }
                
                page = ft.getPage();
                totalPage = ft.getTotalpage();
                sinceTime = ft.getSincetime();
                searchId = ft.getSearchid();
                
                mForumListView.setVisibility(View.VISIBLE);
            }
            mForumListView.onRefreshComplete();
        }
    };
	
	//加载Mama动态数据	   
    private View getDynamicContentView(){

    	// Created here as well because this runs before updateViews on the first switch to the
    	// feed.
    	if (null == loadingDialog) {
			loadingDialog = Utility.createLoadingDialog(context, "加载中...");
		}
    	
    	// One footer view is kept and added or removed around each load-more.
    	if(null == mFooterView){
    		mFooterView = mInflater.inflate(R.layout.listview_footer_loading, null);
    	}       	

        if(null != viewCircle){
        	mDynamicListView = (PullToRefreshListView) viewCircle.findViewById(R.id.home_content_listview);
    	}else{
    		viewCircle = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.home_content_default, null);
    	    
    		viewCircle.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
    	    mDynamicListView = (PullToRefreshListView) viewCircle.findViewById(R.id.home_content_listview);
	        mDynamicListView.setVisibility(View.GONE);
	
    	    carouselAdOfMamaDynamic = new CarouselAd(context);
    		carouselAdOfMamaDynamic.setHandler(handlerOfArticle);
    		View adView = carouselAdOfMamaDynamic.getAdView();
    		mDynamicListView.addHeaderView(adView);
    				
    		dynamicAdapter = new DynamicAdapter(context);
    		mDynamicListView.setAdapter(dynamicAdapter);	
	
			mDynamicListView.setSelector(R.drawable.transparent);
    

			mDynamicListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	            public void onRefresh(PullToRefreshListView list) {	
	            	isRefresh = true;
					// The loading footer is taken off before a pull refresh so only the pull
					// header shows progress.
					if(mDynamicListView.getFooterViewsCount()>0){
						mDynamicListView.removeFooterView(mFooterView);
					}
	            	doRetrieveMamaDynamic(1,0,"");
	            	getAd();
	            }
			});
 
			mDynamicListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
					// When scrolling stops with the last row (headers and footer included in the
					// count) visible and auto-load-more enabled, the next page is appended.
					// Example: after page 1 loads, page is 1, so page 2 is requested with the
					// stored searchId and sinceTime.
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						Context content = view.getContext(); 
						WeibaoApplication weibao = (WeibaoApplication) content.getApplicationContext();
						if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
							if (weibao.isAutoLoadMore()) {
								isRefresh = false;
								doRetrieveMamaDynamic(page + 1, searchId, sinceTime);
							}
						}
						break;
					}	
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) { }
			});
		   
        
    	}
        return viewCircle;
    }
    
    /**
     * If a forum task is already running the call does nothing. Offline, it closes the dialog,
     * ends the pull refresh and shows a toast instead.
     */
    private void doRetrieveForum(int page,int searchid,String sincetime){
    	if (mForumTask == null || mForumTask.getStatus() != AsyncTask.Status.RUNNING) {
    		if (Connectivity.isConnected(context)) {
                mForumTask = new ForumTask(context);
                TaskParams params = new TaskParams();
                params.put("p", page);
                params.put("sid", searchid);
                params.put("st", sincetime);

                mForumTask.setListener(mRetieveForumTaskListener);
                mForumTask.execute(params);
    		}else{
                dismissDialog();
                mForumListView.onRefreshComplete();
                Toast.makeText(context, context.getString(R.string.no_network_label), Toast.LENGTH_LONG).show();
    		}
        }
    }
    
    /*
	* 获取妈妈动态数据
	*/	
	private void doRetrieveMamaDynamic(int page,int searchid,String sincetime){
    	// Same guard and offline handling as doRetrieveForum; when appending, the loading footer
    	// is shown while the task runs.
    	if (mMamaDynamicTask == null || mMamaDynamicTask.getStatus() != AsyncTask.Status.RUNNING) {
    		if (Connectivity.isConnected(context)) { 
				if(!isRefresh){
					mDynamicListView.addFooterView(mFooterView);
				}
                mMamaDynamicTask = new AllDynamicTask(context);
                TaskParams params = new TaskParams();
                params.put("p", page);
                params.put("sid", searchid);
                params.put("st", sincetime);

                mMamaDynamicTask.setListener(mDynamicTaskListener);
                mMamaDynamicTask.execute(params);                     
    		}else{
                dismissDialog();
                mDynamicListView.onRefreshComplete();
                Toast.makeText(context, context.getString(R.string.no_network_label), Toast.LENGTH_LONG).show();    			
    		}                           
        }
    }	  
	
	/*
	* 获取Mama动态任务listener
	*/	
	private TaskListener mDynamicTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "MamaDynamicTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			
            // Same dismissal as dismissDialog.
            try {
            	if((null != loadingDialog) && loadingDialog.isShowing()){
            		loadingDialog.dismiss();
            	}
            } catch (Exception e) { }
			
			// Paging state changes only on OK, so a failed load-more leaves page unchanged and the
			// next scroll retries the same page.
			if (result == TaskResult.OK) {
				AllDynamicTask dt = (AllDynamicTask) task;
				
				if(isRefresh){
					dynamicAdapter.refresh(dt.getDynamics());
				}else{
					dynamicAdapter.add(dt.getDynamics());
				}
				
				page = dt.getPage();
				totalPage = dt.getTotalpage();
				sinceTime = dt.getSincetime();
				searchId = dt.getSearchid();

			} 
			// Unlike the forum list, the feed list's footer is removed and the list is shown
			// whatever the result.
			if(mDynamicListView.getFooterViewsCount()>0){
				mDynamicListView.removeFooterView(mFooterView);
			}
			mDynamicListView.setVisibility(View.VISIBLE);	
			mDynamicListView.onRefreshComplete();  //通知ListView 刷新数据成功
		}
	};

	  
	/*
	 * 获取广告位信息
	 */
 
	private void getAd(){
		// At most one ad task runs at a time; the feed tab requests ad type 100, every other tab
		// 99.
		if (mAdTask == null || mAdTask.getStatus() != AsyncTask.Status.RUNNING) {
			mAdTask = new AdTask(context);
			
			TaskParams params = new TaskParams();
			
			if(currentType == 41){
				params.put("type", 100);
			}else {
				params.put("type", 99);
			}
			
			mAdTask.setListener(mAdTaskListener);
			mAdTask.execute(params);
		}
	}
	
	private TaskListener mAdTaskListener = new TaskAdapter() {
		
		@Override
		public String getName() {
			return "adTask";
		}
		@Override
		public void onPreExecute(GenericTask task) {
			super.onPreExecute(task);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result){
			
			AdTask at = (AdTask) task;	
			
			// The target carousel is chosen by currentType when the task finishes, not when it
			// started.
			if ((TaskResult.OK == result) && (null != at.getAds())) {

				if(currentType == 41){
					carouselAdOfMamaDynamic.setAds(at.getAds());
				}else{
					carouselAdOfForum.setAds(at.getAds());
					
				}
			}
		}

	};
	
	/** 
	 * 显示/刷新 new message
	 */
	public void refreshNewMessage(int pageType){
		// Reads both badge flags, clears the one for the shown page with a synchronous commit,
		// then sets both badges. Example: both flags true and pageType 42 leaves the left badge
		// visible, hides the right one and stores false under "42". Requires updateViews to have
		// run so the badge fields are set.
		SharedPreferences prefCheck = WeibaoApplication.mCheckUpdatePref;
		
		boolean nTab1 = prefCheck.getBoolean(checkTab1, false);
		boolean nTab2 = prefCheck.getBoolean(checkTab2, false);
		
		switch (pageType) {  //refresh and set newmessage visibility 
		case 41:
			prefCheck.edit().putBoolean(checkTab1, false).commit();
			nTab1 = false;
			break;
		case 42:
			prefCheck.edit().putBoolean(checkTab2, false).commit();
			nTab2 = false;
			break;
		default:
			break;
		}
		
		if(nTab1){
			mTab1NewMsg.setVisibility(View.VISIBLE);
		}else{
			mTab1NewMsg.setVisibility(View.INVISIBLE);
		}
		
		if(nTab2){
			mTab2NewMsg.setVisibility(View.VISIBLE);
		}else{
			mTab2NewMsg.setVisibility(View.INVISIBLE);
		}
		
	}
	

}
