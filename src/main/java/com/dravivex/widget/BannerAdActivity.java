/*
 * Shows a horizontal row of page dots that grows on demand and marks one as current. onCreate
 * builds a vertical root holding the centred row in code, without an XML layout. changePointView
 * must come after onCreate: before then mPointLayout is null and the call does nothing. mPoints
 * mirrors the row's children in order, so entry i is the i-th dot shown.
 */
package com.dravivex.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravivex.mamaweibao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The host of BannerAdAdapter's gallery, which calls {@link #changePointView(int)} with the ad
 * shown. Nothing starts this activity (the BannerAd chain is unused); it only keeps a row of page
 * dots built in code and marks the current one.
 */
public class BannerAdActivity extends Activity {

	/**
	 * Null until onCreate; changePointView checks it.
	 */
	private LinearLayout mPointLayout;
	/**
	 * Only grows: dots are never removed, so after index 5 has been shown there are always at
	 * least six.
	 */
	private final List<ImageView> mPoints = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mPointLayout = new LinearLayout(this);
		mPointLayout.setOrientation(LinearLayout.HORIZONTAL);
		mPointLayout.setGravity(Gravity.CENTER);
		root.addView(mPointLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/**
	 * Marks dot {@code index} as the current page and the others as not. Missing dots are added
	 * first, so the row always reaches the index.
	 */
	public void changePointView(int index) {
		if (mPointLayout == null || index < 0) {
			return;
		}
		while (mPoints.size() <= index) {
			ImageView point = new ImageView(this);
			// 3 dp turned into pixels: at density 2 that is 6 px on each side.
			int padding = (int) (3 * getResources().getDisplayMetrics().density);
			point.setPadding(padding, padding, padding, padding);
			mPointLayout.addView(point, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mPoints.add(point);
		}
		for (int i = 0; i < mPoints.size(); i++) {
			// Example: index 2 with four dots gives the third dot dot_press and the other three
			// dot.
			mPoints.get(i).setImageResource(i == index ? R.drawable.dot_press : R.drawable.dot);
		}
	}
}
