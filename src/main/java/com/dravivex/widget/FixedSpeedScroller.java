/*
 * Makes every scroll last the same time. Both startScroll overloads pass mDuration to Scroller, so
 * the caller's duration, and the default duration the four-argument form would use, are discarded.
 * The interpolator given to the constructor still shapes the motion.
 */
package com.dravivex.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the same time, whatever duration the caller asks for. Set into
 * a ViewPager's private mScroller field (by reflection) it makes every page change animate over
 * {@link #setmDuration(int)} milliseconds.
 */
public class FixedSpeedScroller extends Scroller {

	/** Duration of every scroll, in milliseconds. */
	private int mDuration = 1500;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	/**
	 * Affects scrolls started after the call; Scroller fixes a scroll's duration when it starts,
	 * so a running scroll keeps its old one.
	 */
	public void setmDuration(int duration) {
		mDuration = duration;
	}
}
