/*
 * Supplies PullToRefreshBase with a plain ListView and tests for pull readiness with
 * LoadingLayout.isListAtTop.
 */
package com.dravivex.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * {@link PullToRefreshBase} around a ListView: pull the list down at its top to refresh.
 * {@link #getRefreshableView()} is the ListView; {@link #setAdapter(ListAdapter)} sets its
 * adapter.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// Not built from attrs: the layout's id and size belong to this wrapper.
		ListView listView = new ListView(context);
		// Gives the list the platform list id, so findViewById(android.R.id.list) finds it.
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		return LoadingLayout.isListAtTop(getRefreshableView());
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}
}
