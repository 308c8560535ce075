/*
 * Draws a bitmap according to a ZoomState and keeps an AspectQuotient up to date for it. Callers
 * wire it up by giving it a state through setZoomState and passing getAspectQuotient to the zoom
 * control's setAspectQuotient. After a layout or a new image, updateAspectQuotient recomputes the
 * quotient and notifies the control. The control then re-clamps and notifies the state, and update
 * invalidates this view. onDraw turns pan and zoom into a source rectangle of the bitmap, clips it
 * to the bitmap, and shrinks the target rectangle by the same amount.
 */
package com.dravivex.widget.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap panned and zoomed by a {@link ZoomState}. At zoom 1 the whole bitmap fits the
 * view, centred; the view redraws whenever the state notifies its observers.
 */
public class ImageZoomView extends View implements Observer {

	/**
	 * Bitmap filtering smooths the image when it is scaled.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Reused on every draw, so onDraw allocates nothing.
	 */
	private final Rect mRectSrc = new Rect();
	private final Rect mRectDst = new Rect();
	/**
	 * Recomputed after each layout and each new image.
	 */
	private final AspectQuotient mAspectQuotient = new AspectQuotient();
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context) {
		super(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		// A new bitmap can change the proportions, and the control then re-limits the pan.
		updateAspectQuotient();
		invalidate();
	}

	/** Watches {@code state} (and stops watching the previous one). */
	public void setZoomState(ZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		if (mState != null) {
			mState.addObserver(this);
		}
		invalidate();
	}

	/** The bitmap-to-view aspect quotient, for the zoom control's pan limits. */
	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing a recycled bitmap throws, so such a bitmap is skipped.
		if (mBitmap == null || mState == null || mBitmap.isRecycled()) {
			return;
		}
		final float aspectQuotient = mAspectQuotient.get();
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		final int bitmapWidth = mBitmap.getWidth();
		final int bitmapHeight = mBitmap.getHeight();
		if (viewWidth == 0 || viewHeight == 0 || bitmapWidth == 0 || bitmapHeight == 0) {
			return;
		}
		final float panX = mState.getPanX();
		final float panY = mState.getPanY();
		// View pixels per bitmap pixel in each direction.
		final float zoomX = mState.getZoomX(aspectQuotient) * viewWidth / bitmapWidth;
		final float zoomY = mState.getZoomY(aspectQuotient) * viewHeight / bitmapHeight;

		// The bitmap part that covers the view, centred on the pan point.
		mRectSrc.left = (int) (panX * bitmapWidth - viewWidth / (zoomX * 2));
		mRectSrc.top = (int) (panY * bitmapHeight - viewHeight / (zoomY * 2));
		mRectSrc.right = (int) (mRectSrc.left + viewWidth / zoomX);
		mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / zoomY);
		mRectDst.set(0, 0, viewWidth, viewHeight);

		// Parts of that rectangle outside the bitmap are cut off, shrinking the target to match.
		if (mRectSrc.left < 0) {
			mRectDst.left += -mRectSrc.left * zoomX;
			mRectSrc.left = 0;
		}
		if (mRectSrc.right > bitmapWidth) {
			mRectDst.right -= (mRectSrc.right - bitmapWidth) * zoomX;
			mRectSrc.right = bitmapWidth;
		}
		if (mRectSrc.top < 0) {
			mRectDst.top += -mRectSrc.top * zoomY;
			mRectSrc.top = 0;
		}
		if (mRectSrc.bottom > bitmapHeight) {
			mRectDst.bottom -= (mRectSrc.bottom - bitmapHeight) * zoomY;
			mRectSrc.bottom = bitmapHeight;
		}
		canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The view size is only known after layout. Before that, getWidth is 0 and the update is
		// ignored.
		updateAspectQuotient();
	}

	private void updateAspectQuotient() {
		if (mBitmap != null) {
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
			// Observers hear of it only when the ratio actually changed.
			mAspectQuotient.notifyObservers();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Any change of the observed zoom state triggers a redraw.
		invalidate();
	}
}
