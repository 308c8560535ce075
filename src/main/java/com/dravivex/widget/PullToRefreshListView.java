/*
 * Connects PullDownListView's pull header to one listener. When a pull is released into a refresh,
 * onPullRefresh forwards it to the listener, which must later call onRefreshComplete.
 */
package com.dravivex.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ListView with a pull-down header: pulling the list down at its top past the header's height
 * and letting go calls {@link OnRefreshListener#onRefresh}; the caller ends it with
 * {@link #onRefreshComplete()} once the new data is in. Otherwise it is a plain ListView (headers,
 * footers, adapter, scroll listener).
 */
public class PullToRefreshListView extends PullDownListView {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshListView list);
	}

	/**
	 * One listener only: setting it again replaces the old one, and null turns the callback off.
	 */
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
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
			// With no listener, the header is reset at once so that it does not stay in the
			// refreshing state.
			onRefreshComplete();
		}
	}
}
