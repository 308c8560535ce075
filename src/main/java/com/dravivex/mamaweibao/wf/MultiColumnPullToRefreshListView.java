/*
 * Adds pull-to-refresh to the two-column list. It places a LoadingLayout in the list's top area
 * and feeds it every touch event, along with whether the list sits at its top.
 */
package com.dravivex.mamaweibao.wf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dravivex.widget.pulltorefresh.LoadingLayout;

/**
 * The multi-column list ({@link PLA_AbsListView}) with a pull-down header above its header views:
 * dragging down while the list is at its top opens it, and letting go once it is fully open shows
 * "refreshing" and calls {@link OnRefreshListener#onRefresh()}. {@link #onRefreshComplete()} hides
 * it again. The pull header is not a list position.
 */
public class MultiColumnPullToRefreshListView extends PLA_AbsListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private LoadingLayout mRefreshHeader;
	private OnRefreshListener mOnRefreshListener;

	public MultiColumnPullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public MultiColumnPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MultiColumnPullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mRefreshHeader = new LoadingLayout(context);
		// Placed among the top views, so it shifts no header or item position.
		addTopView(mRefreshHeader);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** Hides the pull header and makes it ready for the next pull. */
	public void onRefreshComplete() {
		mRefreshHeader.setState(LoadingLayout.STATE_RESET);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A true answer from trackTouch starts the refresh. With no listener set, the header is
		// reset at once, so nothing is left waiting for onRefreshComplete.
		if (isEnabled() && mRefreshHeader.trackTouch(ev, isAtTop())) {
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh();
			} else {
				onRefreshComplete();
			}
		}
		// The event reaches the list in every case, so scrolling and the scroll-state tracking
		// continue during a pull.
		return super.dispatchTouchEvent(ev);
	}
}
