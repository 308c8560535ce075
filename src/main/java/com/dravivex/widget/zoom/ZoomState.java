/*
 * Holds the pan and zoom an image view draws with, as an Observable. Its setters flag a change
 * only when the value actually differs. A caller can therefore set several fields and then notify
 * observers once.
 */
package com.dravivex.widget.zoom;

import java.util.Observable;

/**
 * Pan and zoom of an {@link ImageZoomView}, shared with the {@link DynamicZoomControl} that
 * changes it. Pan is the content point shown at the view's centre, as a fraction of the content
 * size (0.5/0.5 is the middle); zoom 1 fits the whole content in the view. The setters mark the
 * state changed; {@link #notifyObservers()} then redraws the views watching it.
 */
public class ZoomState extends Observable {

	private float mPanX = 0.5f;
	private float mPanY = 0.5f;
	private float mZoom = 1f;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	/**
	 * Horizontal zoom relative to the view width, for content whose aspect ratio is
	 * {@code aspectQuotient} times the view's (see {@link AspectQuotient}).
	 */
	public float getZoomX(float aspectQuotient) {
		// With aspectQuotient 2 and zoom 3, this gives 3 horizontally and min(3, 1.5) = 1.5
		// vertically: the axis where the content is relatively larger keeps the full zoom.
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/** Vertical zoom relative to the view height; see {@link #getZoomX(float)}. */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}
}
