/*
 * Gives the same pull-to-refresh wiring as PullToRefreshListView, but as a separate type with its
 * own OnRefreshListener whose callback receives this class. Listeners of the two list classes are
 * not interchangeable, so code holding one list type needs the matching interface. A pull release
 * is forwarded to the listener, which ends it with onRefreshComplete.
 */
package com.dravivex.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ListView with a pull-down header: pulling the list down at its top past the header's height
 * and letting go calls {@link OnRefreshListener#onRefresh}; the caller ends it with
 * {@link #onRefreshComplete()} once the new data is in. Otherwise it is a plain ListView (headers,
 * footers, adapter, scroll listener).
 * <p>
 * Same API as {@link PullToRefreshListView}; used by the lists whose first header is an ad
 * carousel (layout home_content_article_ad). The carousel's pager asks the list not to intercept
 * its touches, so horizontal swipes stay with the pager.
 */
public class PullToRefreshListViewForAD extends PullDownListView {

	public interface OnRefreshListener {
		/**
		 * Receives the list that refreshed, so one listener can serve several lists and tell them
		 * apart.
		 */
		void onRefresh(PullToRefreshListViewForAD list);
	}

	/**
	 * Setting it again replaces the old listener; null turns the callback off.
	 */
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshListViewForAD(Context context) {
		super(context);
	}

	public PullToRefreshListViewForAD(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListViewForAD(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	@Override
	void onPullRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else {
			// With no listener, the header is reset right away so that it does not stay in the
			// refreshing state.
			onRefreshComplete();
		}
	}
}
