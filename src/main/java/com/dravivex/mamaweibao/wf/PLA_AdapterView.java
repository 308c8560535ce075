/*
 * Abstract frame layout that pairs an adapter with one item click listener. Subclasses supply and
 * return the adapter and lay out its views. When an item is tapped they call performItemClick with
 * its view, position and id, which plays the click sound and forwards the tap.
 */
package com.dravivex.mamaweibao.wf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Base of the multi-column ("pinterest-like") list: a view group that shows the views of an
 * Adapter and reports taps on them to an {@link OnItemClickListener}. Positions are those of
 * {@link #getAdapter()}, which counts header views first and footer views last.
 */
public abstract class PLA_AdapterView<T extends Adapter> extends FrameLayout {

	public interface OnItemClickListener {
		/**
		 * @param parent   the list
		 * @param view     the item's view (as its adapter made it)
		 * @param position the position in {@code parent.getAdapter()}
		 * @param id       the item's row id
		 */
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * Null until setOnItemClickListener is called; a later call replaces it, and passing null
	 * stops taps being reported.
	 */
	private OnItemClickListener mOnItemClickListener;

	public PLA_AdapterView(Context context) {
		super(context);
	}

	public PLA_AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PLA_AdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The adapter whose positions the listeners see (with headers and footers, if any). */
	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/** Calls the item click listener, if any; returns whether there was one. */
	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener != null) {
			// The sound plays only when a listener takes the click, so with no listener a tap
			// stays silent and the method returns false.
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemClick(this, view, position, id);
			return true;
		}
		return false;
	}
}
