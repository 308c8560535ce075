/*
 * Backs a grid or list of topic keywords, each row a CheckedTextView as wide as its parent and
 * 40dp high. A row is checked when its topic is followed. The type field, set through setType,
 * chooses the background for followed topics: TYPE_SUB_MANAGER gives the delete style and any
 * other type the selected style. Unfollowed topics always get the normal background.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.entity.Topic;
import com.dravivex.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class TopicAdapter extends BaseAdapter implements EBOAdapter {
	public final static int TYPE_SUB_MANAGER = 0;
	public final static int TYPE_SUB_INTEREST = 1;
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Topic> topics;
	/**
	 * Defaults to TYPE_SUB_MANAGER until setType is called; a change shows only after the list
	 * binds its rows again.
	 */
	private int type = TYPE_SUB_MANAGER;
	
	public TopicAdapter(Context content) {
		this.mContext = content;
		mInflater = LayoutInflater.from(this.mContext);
		topics = new ArrayList<Topic>();
	}

	@Override
	public int getCount() {
		return this.topics.size();
	}

	@Override
	public Object getItem(int position) {
		if (position >= 0 && position <= getCount() - 1) {
			return topics.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView ctview = null;
		if (convertView == null) {
			ctview = (CheckedTextView) mInflater.inflate(R.layout.keyword_item, parent, false);
			// The height is converted from dp so rows keep the same physical size across screen
			// densities. It is set only when a row is first inflated, and recycled rows keep it.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, Utility.dip2px(mContext, 40));
			ctview.setLayoutParams(params);
		} else {
			ctview = (CheckedTextView) convertView;
		}
		
		Topic topic = (Topic) topics.get(position) ;
		ctview.setText( topic.getWord() ) ;
		if( topic.isFollowed() ){
			// 0 is TYPE_SUB_MANAGER.
			if( getType() == 0 ){
				ctview.setBackgroundResource( R.drawable.ic_buzzword_del ) ;
			} else {
				ctview.setBackgroundResource( R.drawable.ic_buzzword_selected ) ;
			}
		} else {
			ctview.setBackgroundResource( R.drawable.ic_buzzword_normal ) ;
		}
		ctview.setChecked( topic.isFollowed() ) ;
		
		return ctview;
	}

	@Override
	public void refresh() {
		this.notifyDataSetChanged();
	}
	
	public void refresh(List<Topic> topicList) {
		// Keeps the caller's list itself instead of copying it, so a later add() appends into that
		// same list object.
		this.topics = topicList;
		this.notifyDataSetChanged();
	}
	
	public void add(List<Topic> topicList) {
		topics.addAll( topicList);
		this.refresh() ;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
