/*
 * Owns one ZoomState and changes it for gestures. zoom and pan adjust the zoom and pan, and
 * limitPan clamps the pan using the current aspect quotient. Only then is the state notified, so
 * its observers never see an unclamped value. The control also observes the AspectQuotient: when
 * the view or image proportions change, update re-clamps the pan and notifies the state. Pan
 * values are content fractions, with 0.5 at the centre.
 */
package com.dravivex.widget.zoom;

import java.util.Observable;
import java.util.Observer;

/**
 * Changes a {@link ZoomState} for touch gestures: zooms about a point and pans, keeping the zoom
 * between 1 (whole image) and {@link #MAX_ZOOM} and the pan inside the image, so no empty space
 * is dragged into view at zoom 1 or beyond. The limits follow the view's {@link AspectQuotient}.
 */
public class DynamicZoomControl implements Observer {

	public static final float MIN_ZOOM = 1f;
	public static final float MAX_ZOOM = 8f;

	/**
	 * The state is created and owned here. Views observe it through getZoomState.
	 */
	private final ZoomState mState = new ZoomState();
	private AspectQuotient mAspectQuotient;

	public ZoomState getZoomState() {
		return mState;
	}

	/** Uses (and watches) the view's aspect quotient for the pan limits. */
	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		// Leaves the old quotient's observers, so that quotient no longer re-clamps this state.
		if (mAspectQuotient != null) {
			mAspectQuotient.deleteObserver(this);
		}
		mAspectQuotient = aspectQuotient;
		if (mAspectQuotient != null) {
			mAspectQuotient.addObserver(this);
		}
	}

	private float aspectQuotient() {
		// Without a quotient the content counts as having the view's proportions.
		return mAspectQuotient == null ? 1f : mAspectQuotient.get();
	}

	/**
	 * Multiplies the zoom by {@code factor}, keeping the content point under ({@code x},
	 * {@code y}) in place; x and y are fractions of the view size (0.5/0.5 is its centre).
	 */
	public void zoom(float factor, float x, float y) {
		final float aspectQuotient = aspectQuotient();
		final float prevZoomX = mState.getZoomX(aspectQuotient);
		final float prevZoomY = mState.getZoomY(aspectQuotient);

		float zoom = mState.getZoom() * factor;
		// Example: zoom 6 times factor 2 is 12, which is clamped to 8.
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		mState.setZoom(zoom);

		final float newZoomX = mState.getZoomX(aspectQuotient);
		final float newZoomY = mState.getZoomY(aspectQuotient);
		// Example: if zoomX goes from 1 to 2 with x = 1 (the right edge), pan x grows by 0.5 * (1
		// - 0.5) = 0.25, from 0.5 to 0.75. The view then shows content 0.5 to 1.0, so the right
		// edge stays put.
		mState.setPanX(mState.getPanX() + (x - .5f) * (1f / prevZoomX - 1f / newZoomX));
		mState.setPanY(mState.getPanY() + (y - .5f) * (1f / prevZoomY - 1f / newZoomY));

		limitPan();
		mState.notifyObservers();
	}

	/** Moves the pan by ({@code dx}, {@code dy}) view sizes (a full view width is 1). */
	public void pan(float dx, float dy) {
		final float aspectQuotient = aspectQuotient();
		// Dividing by the zoom converts view sizes into content sizes. At zoomX 2, a drag across a
		// full view width moves pan x by 0.5.
		mState.setPanX(mState.getPanX() + dx / mState.getZoomX(aspectQuotient));
		mState.setPanY(mState.getPanY() + dy / mState.getZoomY(aspectQuotient));
		limitPan();
		mState.notifyObservers();
	}

	/** How far the pan may move from the centre at this zoom (0 when the content fits). */
	private static float maxPanDelta(float zoom) {
		// Example: zoom 2 gives 0.25, keeping the pan within 0.25 to 0.75. Zoom 1 gives 0, fixing
		// the pan at 0.5. A zoom below 1 would give a negative value, which is clamped to 0.
		return Math.max(0f, .5f * ((zoom - 1) / zoom));
	}

	private void limitPan() {
		final float aspectQuotient = aspectQuotient();
		final float zoomX = mState.getZoomX(aspectQuotient);
		final float zoomY = mState.getZoomY(aspectQuotient);
		final float maxX = maxPanDelta(zoomX);
		final float maxY = maxPanDelta(zoomY);
		mState.setPanX(Math.max(.5f - maxX, Math.min(.5f + maxX, mState.getPanX())));
		mState.setPanY(Math.max(.5f - maxY, Math.min(.5f + maxY, mState.getPanY())));
	}

	@Override
	public void update(Observable observable, Object data) {
		// The view size or image changed: bring the pan back inside the new limits.
		limitPan();
		// Observers of the state, such as ImageZoomView, redraw with the re-clamped pan.
		mState.notifyObservers();
	}
}
