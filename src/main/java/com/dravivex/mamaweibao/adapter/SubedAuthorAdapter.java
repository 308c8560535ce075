/*
 * Binds a list of authors to checkable text rows 40dp tall. Each row's background and checked
 * state follow whether the author is subscribed. refresh(list) adopts the caller's list as the
 * backing list, and add appends to it.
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
import com.dravivex.mamaweibao.entity.Author;
import com.dravivex.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class SubedAuthorAdapter extends BaseAdapter implements EBOAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Author> authors;

    public SubedAuthorAdapter(Context content) {
        mContext = content;
        mInflater = LayoutInflater.from(mContext);
        authors = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return authors.size();
    }
    
    public Object getItem(int position) {
        // Positions outside 0..getCount()-1 return null instead of throwing.
        if (position >= 0 && position <= getCount() - 1) {
            return authors.get(position);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view;
        if (convertView == null) {
            view = (CheckedTextView) mInflater.inflate(R.layout.keyword_item, parent, false);
            // A width of -1 means MATCH_PARENT; the height of 40dp is converted to pixels for this
            // screen.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, Utility.dip2px(mContext,40));
            view.setLayoutParams(params);

        } else {
            view = (CheckedTextView) convertView;
        }
        
        final Author aut = authors.get(position);
        view.setText(aut.getDisplayName());
        // The background and the checked state are both set from isSubscribed, so a reused row
        // never keeps its previous state.
        if (aut.isSubscribed()) {
        	 view.setBackgroundResource(R.drawable.ic_buzzword_del);
        } else {
			  view.setBackgroundResource(R.drawable.ic_buzzword_normal);
        }
        view.setChecked(aut.isSubscribed());
        return view;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refresh(List<Author> list) {
        // Stores the caller's list itself rather than a copy, so a later add appends into that
        // same list.
        authors = list;
        notifyDataSetChanged();
    }

    public void add(List<Author> list) {
        authors.addAll(list);
        refresh();
    }
}
