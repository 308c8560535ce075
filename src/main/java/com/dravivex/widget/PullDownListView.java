/*
 * Adds pull-to-refresh to a ListView by feeding every touch to a LoadingLayout header before the
 * normal dispatch. The header decides from the touch, and from whether the list is at its top,
 * when a release starts a refresh; the list only reacts by calling onPullRefresh. Subclasses
 * supply onPullRefresh and end each refresh with onRefreshComplete.
 */
package com.dravivex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.dravivex.widget.pulltorefresh.LoadingLayout;

/**
 * Shared body of {@link PullToRefreshListView} and {@link PullToRefreshListViewForAD}: a ListView
 * whose first header is a pull-down {@link LoadingLayout}. Dragging down while the list is at its
 * top opens the header; releasing once it is fully open shows "refreshing" and calls
 * {@link #onPullRefresh()}. {@code onRefreshComplete()} hides the header again.
 * <p>
 * The pull header counts in {@link #getHeaderViewsCount()} and takes list position 0, like the
 * headers the callers add after it.
 */
abstract class PullDownListView extends ListView {

	private LoadingLayout mRefreshHeader;

	PullDownListView(Context context) {
		super(context);
		init(context);
	}

	PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	PullDownListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Made and added in every constructor, so it is always the first header and exists before
		// any touch arrives.
		mRefreshHeader = new LoadingLayout(context);
		// Not selectable, so a tap on the (hidden or refreshing) header is no item click.
		addHeaderView(mRefreshHeader, null, false);
	}

	/** Called on the release that starts a refresh. */
	abstract void onPullRefresh();

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A disabled list skips pull tracking. The refresh callback runs before the event is
		// passed on.
		if (isEnabled() && mRefreshHeader.trackTouch(ev, LoadingLayout.isListAtTop(this))) {
			onPullRefresh();
		}
		// Every event still reaches the ListView, so scrolling and item clicks keep working while
		// the header follows the drag.
		return super.dispatchTouchEvent(ev);
	}

	/** Hides the pull header and makes it ready for the next pull. */
	public void onRefreshComplete() {
		mRefreshHeader.setState(LoadingLayout.STATE_RESET);
	}
}
