/*
 * Every touch event passes through dispatchTouchEvent before the children see it, and goes to the
 * header's trackTouch along with the subclass's isReadyForPull answer. An armed release calls the
 * listener once; the event then goes on to the children as usual. The owner ends the refresh with
 * onRefreshComplete.
 */
package com.dravivex.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout holding a pull-down header ({@link LoadingLayout}) above a scrolling
 * view T made by the subclass. Dragging down while T is at its top opens the header; letting go
 * once it is fully open shows the refreshing label and calls
 * {@link OnRefreshListener#onRefresh(PullToRefreshBase)}; {@link #onRefreshComplete()} hides the
 * header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final LoadingLayout mHeaderLayout;
	private final T mRefreshableView;
	/**
	 * With no listener, an armed release just resets the header.
	 */
	private OnRefreshListener<T> mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeaderLayout = new LoadingLayout(context);
		addView(mHeaderLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Runs during this constructor, before the subclass's own field initializers have run, so
		// createRefreshableView must not rely on subclass fields.
		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 gives the view all the space the header leaves.
		addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
	}

	/** Makes the scrolling view that is wrapped. Called once, from the constructor. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the wrapped view shows its very top, so that a downward drag pulls the header. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/** The header, whose pull, release and refreshing labels can be changed. */
	public LoadingLayout getLoadingLayoutProxy() {
		return mHeaderLayout;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** Hides the header and makes it ready for the next pull. */
	public void onRefreshComplete() {
		// It can also be called when no refresh is running; it just hides the header.
		mHeaderLayout.setState(LoadingLayout.STATE_RESET);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While disabled the header sees no events, so no pull can start.
		if (isEnabled() && mHeaderLayout.trackTouch(ev, isReadyForPull())) {
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(this);
			} else {
				// Without a listener nothing else would take the header out of REFRESHING, so it
				// is reset right away.
				onRefreshComplete();
			}
		}
		// The event always goes on to the children, so the list keeps receiving the touches while
		// the header opens.
		return super.dispatchTouchEvent(ev);
	}
}
