/*
 * Shows a fixed grid of share targets. The list is given once to the constructor and has no
 * mutators here. Each icon is set from a resource id at bind time, with no image loading, and the
 * row views are reused through ViewHolder.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.entity.ShowShare;

import java.util.ArrayList;

/**
 * Grid of share targets in the share popup (layout share_item: icon + label); getItem returns the
 * ShowShare, whose type the click listener reads.
 */
public class ShareAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<ShowShare> items;

    public ShareAdapter(Context context, ArrayList<ShowShare> items) {
        mInflater = LayoutInflater.from(context);
        // A null list gives an empty grid. Otherwise the caller's list is kept by reference, so
        // the caller's later changes show after notifyDataSetChanged.
        this.items = items != null ? items : new ArrayList<ShowShare>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // Inflating with the parent and attachToRoot false applies the parent's layout params;
            // the grid attaches the view itself.
            view = mInflater.inflate(R.layout.share_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.btn_icon);
            holder.name = (TextView) view.findViewById(R.id.tv_share_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ShowShare item = items.get(position);
        // getIcon is used as a drawable resource id.
        holder.icon.setImageResource(item.getIcon());
        holder.name.setText(item.getName());
        return view;
    }

    static class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
