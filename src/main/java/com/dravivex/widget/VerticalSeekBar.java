/*
 * Turns the platform SeekBar upright by swapping width and height in the measure and size
 * callbacks, so SeekBar lays its track out along the view's height, and by rotating the canvas in
 * onDraw to match. Touches are handled here rather than by SeekBar: onTouchEvent turns the
 * finger's y into a progress through trackTouch and setProgress. setProgress then re-runs the
 * swapped onSizeChanged so the thumb follows. Start and stop callbacks go through the listener
 * copy kept in mListener.
 */
package com.dravivex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: drawn rotated by -90 degrees, so the minimum is at the bottom and the
 * maximum at the top, and dragged up and down. Width and height are swapped before the SeekBar
 * code sees them. The change listener gets start/stop tracking and every progress change
 * (fromUser is false for drags too, as they go through setProgress).
 */
public class VerticalSeekBar extends SeekBar {

	/**
	 * The same listener handed to SeekBar, kept so onTouchEvent can send the tracking callbacks
	 * itself; null until one is set.
	 */
	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// SeekBar gets the height as its width, so its track runs along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured with the specs swapped, then the result is swapped back. For example, a 300 x
		// 40 result for SeekBar becomes a view 40 wide and 300 tall.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Together these steps map SeekBar's point (x, y) to the view point (y, height - x), so x
		// = 0, the track's start, lands at the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The thumb position is computed for the rotated size; recompute it for the new progress.
		if (getWidth() > 0 && getHeight() > 0) {
			// This is skipped before the first layout, while both sizes are still 0.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar returns false, so the touch stays unconsumed.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Keeps a scrolling parent from taking the vertical drag away.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			setPressed(true);
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			// The release position is tracked, and then the code runs on into the stop handling
			// below.
			trackTouch(event);
			// fall through
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		default:
			break;
		}
		// Every event is consumed while enabled, including actions not handled above.
		return true;
	}

	/**
	 * Progress from the touch height: top of the track is max, bottom is 0. After the rotation the
	 * SeekBar's left padding is at the bottom and its right padding at the top.
	 */
	private void trackTouch(MotionEvent event) {
		// Track length along the height. Example: height 300 with 20 px padding at each end gives
		// a track of 260.
		int track = getHeight() - getPaddingLeft() - getPaddingRight();
		if (track <= 0) {
			return;
		}
		// Continuing the example, a touch at y = 150 gives 300 - 150 - 20 = 130. The fraction is
		// 0.5, so with max 100 the progress is 50.
		float fromBottom = getHeight() - event.getY() - getPaddingLeft();
		float fraction = fromBottom / track;
		// Touches in the padding or outside the view are clamped to 0 or max.
		if (fraction < 0f) {
			fraction = 0f;
		} else if (fraction > 1f) {
			fraction = 1f;
		}
		setProgress(Math.round(fraction * getMax()));
	}
}
