/*
 * Turns touches on a zoomable image view into pan and zoom calls on a DynamicZoomControl. One
 * finger drags once it has moved past the touch slop. A second finger placed farther than the slop
 * from the first starts a pinch, which zooms by the change in finger spacing about the fingers'
 * midpoint. The mode field carries a gesture from down through move to up, so events must arrive
 * in that order. Positions reach the control as fractions of the view's width and height.
 */
package com.dravivex.widget.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for an {@link ImageZoomView}: one finger drags the image, two fingers pinch to
 * zoom about their midpoint. The changes go to the {@link DynamicZoomControl}.
 */
public class ZoomListener implements View.OnTouchListener {

	private enum Mode {
		NONE, PAN, ZOOM
	}

	/**
	 * Scaled touch slop in pixels: how far a finger must travel, or two fingers must be apart,
	 * before a gesture counts.
	 */
	private final int mTouchSlop;
	private DynamicZoomControl mZoomControl;
	private Mode mMode = Mode.NONE;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;
	/**
	 * Finger spacing at the previous pinch event; each move zooms by new over old spacing, e.g.
	 * 150 / 100 gives 1.5.
	 */
	private float mLastDistance;
	private boolean mDragging;

	public ZoomListener(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setZoomControl(DynamicZoomControl control) {
		mZoomControl = control;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A zero-sized view would divide by zero when positions are normalised; returning false
		// leaves the event unhandled.
		if (mZoomControl == null || v.getWidth() == 0 || v.getHeight() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mMode = Mode.PAN;
			mDragging = false;
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() >= 2) {
				float distance = spacing(event);
				if (distance > mTouchSlop) {
					mLastDistance = distance;
					mMode = Mode.ZOOM;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMode == Mode.ZOOM && event.getPointerCount() >= 2) {
				float distance = spacing(event);
				// Guards the ratio against a zero spacing; the new spacing is still stored, so the
				// next move compares against it.
				if (distance > 0 && mLastDistance > 0) {
					float midX = (event.getX(0) + event.getX(1)) / 2;
					float midY = (event.getY(0) + event.getY(1)) / 2;
					mZoomControl.zoom(distance / mLastDistance, midX / v.getWidth(), midY / v.getHeight());
				}
				mLastDistance = distance;
			} else if (mMode == Mode.PAN) {
				float x = event.getX();
				float y = event.getY();
				// Resetting the last position when the slop is first crossed keeps the first pan
				// from jumping by the slop distance.
				if (!mDragging && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
					mDragging = true;
					mLastX = x;
					mLastY = y;
				}
				if (mDragging) {
					// Dragging right shows more of the left side: the pan moves against the finger.
					mZoomControl.pan(-(x - mLastX) / v.getWidth(), -(y - mLastY) / v.getHeight());
					mLastX = x;
					mLastY = y;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers ends the pinch; the rest of the gesture does nothing, so
			// the image doesn't jump to the remaining finger.
			mMode = Mode.NONE;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = Mode.NONE;
			break;
		default:
			break;
		}
		return true;
	}

	private static float spacing(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
