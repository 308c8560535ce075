/*
 * Builds and runs the home list's ad carousel. The constructor inflates the layout into a wrapper,
 * fixes the pager height, and hooks page changes to selectDot and touches to pausing. It also
 * swaps in a slower scroller. setAds fills the shared adList and the matching dots, parks the
 * pager and marks the current ad. The caller's handler is shared state: scheduleAdvance and
 * removeAdvance post or drop its message 0, gated by the stopped flag and the ad count. setHandler
 * must come before startAd or setAds; without a handler those calls schedule nothing.
 */
package com.dravivex.widget.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.adapter.AdImageAdapter;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.util.Utility;
import com.dravivex.widget.FixedSpeedScroller;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The ad carousel shown as the first header of the home lists: layout ad_viewpager (a ViewPager
 * of ad images through AdImageAdapter, a row of page dots and the current ad's title), the same
 * carousel TabExpoChangeListener builds inline.
 * <p>
 * The pager wraps around: AdImageAdapter has a huge page count and folds the page onto the ad
 * list by modulo, and the pager starts at page size*100 so it can also be swiped backwards.
 * <p>
 * Auto-advance belongs to the caller: it passes a Handler ({@link #setHandler(Handler)}) whose
 * message 0 moves {@link #getViewPager()} one page on and posts message 0 again 5 s later. This
 * class posts the first message 0 ({@link #startAd()}, or when ads arrive), removes it on
 * {@link #stopAd()} and pauses it while a finger is on the pager. A single ad is never advanced.
 * <p>
 * Until ads are set the carousel takes no space; it shows once {@link #setAds(ArrayList)} gets at
 * least one ad.
 */
public class CarouselAd {

	/** Delay between auto-advances, in milliseconds. */
	private static final int TIME_DELAY = 5000;
	/** Duration of one page change, in milliseconds. */
	private static final int SCROLL_DURATION = 300;

	private final Context context;
	private final LinearLayout rootView;
	private final View adView;
	private final LinearLayout llDots;
	private final TextView tvAdTitle;
	private final ViewPager adViewPager;
	private final AdImageAdapter imageAdapter;
	/**
	 * One dot per ad, in adList order, so dot j stands for ad j. Both lists are rebuilt together
	 * in setAds.
	 */
	private final ArrayList<ImageView> dots = new ArrayList<ImageView>();
	/**
	 * Private copy of the ads, handed to the adapter and read by selectDot; cleared and refilled
	 * on each setAds.
	 */
	private final ArrayList<Ad> adList = new ArrayList<Ad>();
	/**
	 * Null until setHandler. While null, scheduling and removal do nothing.
	 */
	private Handler handler;
	/** True after stopAd() until the next startAd(): no auto-advance then. */
	private boolean stopped;

	public CarouselAd(Context context) {
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);

		// The layout sits in a wrapper that stays in the list, so the carousel can be hidden
		// without leaving a gap while there are no ads.
		rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);
		// The wrapper is passed only for layout params (attach is false), then the view is added
		// explicitly.
		adView = inflater.inflate(R.layout.ad_viewpager, rootView, false);
		rootView.addView(adView);
		// Hidden until setAds receives at least one ad.
		adView.setVisibility(View.GONE);

		llDots = (LinearLayout) adView.findViewById(R.id.ll_dots);
		tvAdTitle = (TextView) adView.findViewById(R.id.tv_ad_title);
		adViewPager = (ViewPager) adView.findViewById(R.id.ad_pager);
		// Full width, with the height fixed to Utility's banner ad height.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Utility.getBannerAdHeight(context));
		adViewPager.setLayoutParams(params);
		// The cast requires the context to be an Activity; any other context throws
		// ClassCastException here.
		imageAdapter = new AdImageAdapter((Activity) context);
		adViewPager.setAdapter(imageAdapter);
		adViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// position is the raw pager page, possibly in the hundreds; selectDot folds it
				// onto the ad list.
				selectDot(position);
			}
		});
		adViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A finger on the pager pauses auto-advance; it resumes TIME_DELAY after release.
				// The list holding the carousel must not take the swipe away from the pager.
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
					removeAdvance();
					v.getParent().requestDisallowInterceptTouchEvent(true);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					// This only re-posts when the carousel is not stopped and has more than one
					// ad; scheduleAdvance checks both.
					scheduleAdvance();
				}
				// The pager still handles the event and scrolls.
				return false;
			}
		});

		// ViewPager has no public way to set its scroll speed, so its private scroller is
		// replaced. If that fails the default scroller stays.
		try {
			// The private field is found by name. If it is missing or the set fails, the exception
			// lands in the catch below.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(adViewPager.getContext(),
					new AccelerateInterpolator());
			scroller.setmDuration(SCROLL_DURATION);
			field.set(adViewPager, scroller);
		} catch (Exception e) {
			// Failure is only logged; paging still works with the default speed.
			e.printStackTrace();
		}
	}

	/** The carousel's root view, to add as a list header. */
	public View getAdView() {
		return rootView;
	}

	public ViewPager getViewPager() {
		return adViewPager;
	}

	/** The handler whose message 0 advances the pager (see the class comment). */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Shows these ads (copied; later changes to the list don't show). The dots are rebuilt, the
	 * current page is kept where possible, and auto-advance restarts unless stopped. An empty or
	 * null list leaves the carousel as it is.
	 */
	public void setAds(ArrayList<Ad> ads) {
		if (ads == null || ads.isEmpty()) {
			return;
		}
		adList.clear();
		adList.addAll(ads);

		removeAdvance();
		dots.clear();
		llDots.removeAllViews();
		// The title is re-added first so it stays ahead of the dots.
		llDots.addView(tvAdTitle);
		int padding = Utility.dip2px(context, 3);
		for (int i = 0; i < adList.size(); i++) {
			ImageView iv = new ImageView(context);
			iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			iv.setPadding(padding, padding, padding, padding);
			iv.setImageResource(R.drawable.dot);
			dots.add(iv);
			llDots.addView(iv);
		}
		imageAdapter.setAdList(adList);
		// This branch is true on the first call, when the pager is at page 0. Example: with 4 ads
		// the pager parks at 400, and 400 % 4 = 0 shows ad 0. Later calls keep the page index, not
		// the ad: page 402 with a new list of 3 ads shows ad 402 % 3 = 0.
		if (adViewPager.getCurrentItem() < 100) {
			// Parked far into the page range so the user can swipe backwards too; page
			// size*100 shows ad 0.
			adViewPager.setCurrentItem(adList.size() * 100, false);
		}
		// The new dots all start unpressed, so the current one is marked here.
		selectDot(adViewPager.getCurrentItem());
		adView.setVisibility(View.VISIBLE);
		// Posts the first advance, but only if a handler is set, the carousel is not stopped and
		// there is more than one ad.
		scheduleAdvance();
	}

	/** Starts (or restarts) auto-advance. */
	public void startAd() {
		// Clears the flag first, since scheduleAdvance posts nothing while stopped.
		stopped = false;
		scheduleAdvance();
	}

	/** Stops auto-advance until the next {@link #startAd()}. */
	public void stopAd() {
		stopped = true;
		removeAdvance();
	}

	/** Marks the dot and title of the ad on pager page {@code position}. */
	private void selectDot(int position) {
		// After setAds both sizes are equal. Before any ads both are 0, and nothing is marked.
		int size = Math.min(adList.size(), dots.size());
		if (size == 0) {
			return;
		}
		// Pager pages are never negative, so the index is in range. Example: page 402 with 4 ads
		// gives index 2, which presses the third dot and shows adList.get(2)'s title.
		int index = position % size;
		for (int j = 0; j < size; j++) {
			dots.get(j).setImageResource(j == index ? R.drawable.dot_press : R.drawable.dot);
		}
		tvAdTitle.setText(adList.get(index).getTitle());
	}

	/** Posts the next advance; the pending one is dropped first, so only one loop runs. */
	private void scheduleAdvance() {
		if (handler == null) {
			return;
		}
		// removeMessages(0) drops every message with what 0 on this handler, including ones the
		// caller posted itself.
		handler.removeMessages(0);
		if (!stopped && adList.size() > 1) {
			handler.sendEmptyMessageDelayed(0, TIME_DELAY);
		}
	}

	/**
	 * Drops the pending advance without posting a new one. It is used while a finger is down and
	 * on stopAd.
	 */
	private void removeAdvance() {
		if (handler != null) {
			handler.removeMessages(0);
		}
	}
}
