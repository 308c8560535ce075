/*
 * Holds one number shared between a view and its zoom control, and uses Observable's changed flag
 * so that only real changes reach the observers.
 */
package com.dravivex.widget.zoom;

import java.util.Observable;

/**
 * The content's aspect ratio divided by the view's: above 1 the content is wider than the view
 * (it fits the width at zoom 1), below 1 it is taller. Observers hear of changes after
 * {@link #notifyObservers()}.
 */
public class AspectQuotient extends Observable {

	/**
	 * Stays 1 until the first update with all sizes positive.
	 */
	private float mAspectQuotient = 1f;

	public float get() {
		return mAspectQuotient;
	}

	/** Recomputes the quotient; sizes of 0 are ignored. */
	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
		if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
			return;
		}
		// Example: a 400 x 800 view (ratio 0.5) and 1000 x 500 content (ratio 2) give 4.
		float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
		if (aspectQuotient != mAspectQuotient) {
			mAspectQuotient = aspectQuotient;
			// Only a real change marks the object as changed. Otherwise a following
			// notifyObservers call reaches no observer.
			setChanged();
		}
	}
}
