/*
 * Runs a small state machine: RESET, then PULL and RELEASE back and forth, then REFRESHING, then
 * back to RESET. trackTouch drives it from the owner's touch stream, together with a flag saying
 * whether the scrolling view is at its top. Moves become onPull calls, which set the shown height
 * and pick PULL or RELEASE; the release becomes onRelease, which arms a refresh or hides the
 * header. The label always follows the state through updateLabel. Only the owner ends a refresh,
 * by calling setState(STATE_RESET).
 */
package com.dravivex.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The pull-down header of the pull-to-refresh lists: a centred label (with a small spinner while
 * refreshing) that is shown only as far as it has been pulled.
 * <p>
 * The header is a LinearLayout whose top padding is the shown height minus the content height, so
 * a shown height of 0 gives a header of height 0 and a shown height past the content height adds
 * empty space above the label. Built in code; it needs no resources.
 */
public class LoadingLayout extends LinearLayout {

	/** Hidden; nothing is happening. */
	public static final int STATE_RESET = 0;
	/** Being pulled, not yet far enough to refresh on release. */
	public static final int STATE_PULL = 1;
	/** Pulled far enough: releasing now starts a refresh. */
	public static final int STATE_RELEASE = 2;
	/** Refreshing: shown at its content height until the refresh completes. */
	public static final int STATE_REFRESHING = 3;

	private final TextView mLabel;
	private final ProgressBar mProgress;
	/**
	 * 50 dp in pixels. It is the pull distance that arms a refresh and the height shown while
	 * refreshing.
	 */
	private final int mContentHeight;
	private int mState = STATE_RESET;

	/**
	 * The y the pull distance is measured from; it is reset when the view reaches its top
	 * mid-drag.
	 */
	private float mStartY;
	/**
	 * Whether this drag may pull the header: it started, or later arrived, with the view at its
	 * top.
	 */
	private boolean mTracking;
	/**
	 * Whether this drag has opened the header by at least a pixel. Only then does the release
	 * count.
	 */
	private boolean mPulling;

	/**
	 * Default labels, replaced through the setters below.
	 */
	private CharSequence mPullLabel = "下拉刷新";
	private CharSequence mReleaseLabel = "松开刷新";
	private CharSequence mRefreshingLabel = "正在刷新...";

	public LoadingLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// Example: at density 2 this gives 100 px.
		mContentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
				context.getResources().getDisplayMetrics());

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(HORIZONTAL);
		content.setGravity(Gravity.CENTER);
		addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mContentHeight));

		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setVisibility(GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The spinner keeps a gap of a fifth of the content height from the label, e.g. 20 px when
		// the content is 100 px.
		lp.rightMargin = mContentHeight / 5;
		content.addView(mProgress, lp);

		mLabel = new TextView(context);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mLabel.setTextColor(Color.GRAY);
		mLabel.setGravity(Gravity.CENTER);
		mLabel.setText(mPullLabel);
		content.addView(mLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Starts with a top padding of minus the content height, so the header is 0 tall.
		setVisibleHeight(0);
	}

	public void setPullLabel(CharSequence label) {
		mPullLabel = label;
		// updateLabel picks the label by the current state. A changed label for another state only
		// shows once that state is reached.
		updateLabel();
	}

	public void setReleaseLabel(CharSequence label) {
		mReleaseLabel = label;
		updateLabel();
	}

	public void setRefreshingLabel(CharSequence label) {
		mRefreshingLabel = label;
		updateLabel();
	}

	/** Shows the top {@code height} pixels of the header (0 hides it). */
	public void setVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		// Example with content 100: height 30 gives a top padding of -70 and a header 30 px tall.
		// Height 150 gives a padding of 50, i.e. 50 px of blank space above the label.
		setPadding(0, height - mContentHeight, 0, 0);
	}

	/**
	 * Sets the state and its label. REFRESHING also shows the header at its content height;
	 * RESET hides it.
	 */
	public void setState(int state) {
		mState = state;
		updateLabel();
		// The spinner shows only while refreshing.
		mProgress.setVisibility(state == STATE_REFRESHING ? VISIBLE : GONE);
		// PULL and RELEASE leave the height alone; onPull has already set it.
		if (state == STATE_REFRESHING) {
			setVisibleHeight(mContentHeight);
		} else if (state == STATE_RESET) {
			setVisibleHeight(0);
		}
	}

	private void updateLabel() {
		switch (mState) {
		case STATE_RELEASE:
			mLabel.setText(mReleaseLabel);
			break;
		case STATE_REFRESHING:
			mLabel.setText(mRefreshingLabel);
			break;
		default:
			mLabel.setText(mPullLabel);
			break;
		}
	}

	/**
	 * Follows a pull of {@code distance} pixels (already damped by the caller): shows that much of
	 * the header and switches between PULL and RELEASE. Ignored while refreshing.
	 */
	public void onPull(int distance) {
		if (mState == STATE_REFRESHING) {
			return;
		}
		setVisibleHeight(distance);
		// Reaching the content height already counts. With content 100, distance 99 is PULL and
		// distance 100 is RELEASE.
		int state = distance >= mContentHeight ? STATE_RELEASE : STATE_PULL;
		// setState only runs on a change, so the label is not re-set on every move.
		if (state != mState) {
			setState(state);
		}
	}

	/**
	 * Ends a pull. Returns true when the pull had gone far enough; the header then shows as
	 * refreshing and the caller should start the refresh. Otherwise the header hides again.
	 */
	public boolean onRelease() {
		// A release during a refresh is ignored, so one refresh can't be started twice.
		if (mState == STATE_REFRESHING) {
			return false;
		}
		if (mState == STATE_RELEASE) {
			setState(STATE_REFRESHING);
			return true;
		}
		setState(STATE_RESET);
		return false;
	}

	/**
	 * Follows one touch stream of the scrolling view this header belongs to. {@code atTop} tells
	 * whether that view is scrolled to its very top (only then does a downward drag pull the
	 * header). The drag distance is halved, so the finger moves twice as far as the header opens.
	 * Returns true on the release that arms a refresh; the caller then calls its listener.
	 */
	public boolean trackTouch(MotionEvent ev, boolean atTop) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A drag that starts away from the top does not pull, at least until the view reaches
			// its top.
			mTracking = atTop;
			mPulling = false;
			mStartY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// During a refresh moves are ignored and the header stays at its content height.
			if (mState == STATE_REFRESHING) {
				break;
			}
			if (!mTracking) {
				// The view reached its top during this drag: the pull starts from here.
				if (atTop) {
					mTracking = true;
					mStartY = ev.getY();
				}
				break;
			}
			// The halving damps the pull. Example: a finger 240 px below mStartY gives a distance
			// of 120, which is RELEASE when the content height is 100.
			int distance = (int) ((ev.getY() - mStartY) / 2);
			if (distance > 0) {
				mPulling = true;
				onPull(distance);
			} else {
				// Dragging back up to or past the start hides the header, and a release then
				// starts nothing.
				if (mPulling) {
					mPulling = false;
					setState(STATE_RESET);
				}
				// Once the view has scrolled off its top, tracking stops. It restarts from the
				// branch above when the top is reached again.
				if (!atTop) {
					mTracking = false;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// onRelease runs only after a real pull, so a plain tap never resets the header.
			boolean refresh = mPulling && onRelease();
			mTracking = false;
			mPulling = false;
			return refresh;
		default:
			break;
		}
		return false;
	}

	/** Whether the list shows its first row from the top, so that a pull down may start. */
	public static boolean isListAtTop(ListView list) {
		// Any first row other than row 0 means the list is scrolled down.
		if (list.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = list.getChildAt(0);
		// An empty list counts as at top. Otherwise the first row's top must not be above the
		// list's top padding.
		return first == null || first.getTop() >= list.getListPaddingTop();
	}
}
