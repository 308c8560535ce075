/*
 * Keeps its own copy of the category list, which refresh replaces before redrawing. getView binds
 * each category's name, text colour and icon. The night-mode colour is read on every bind, so
 * after a mode switch it takes effect with the next redraw. Icons come from the shared
 * LazyImageLoader, and one callback redraws all rows when any icon arrives. Calls are meant for
 * the UI thread.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.VendorCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Baby-store categories (tab 3, type 34): icon and name (layout vendor_category_item).
 */
public class VendorCategoryAdapter extends BaseAdapter {

    /**
     * Needed to look up the title colour each time a row is bound.
     */
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<VendorCategory> categories = new ArrayList<VendorCategory>();

    private final ImageCacheCallback iconCallback = new ImageCacheCallback() {
        @Override
        public void refresh(String url, Bitmap bitmap) {
            notifyDataSetChanged();
        }
    };

    public VendorCategoryAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < categories.size() ? categories.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.vendor_category_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.item_img);
            holder.name = (TextView) view.findViewById(R.id.item_title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        VendorCategory category = categories.get(position);
        holder.name.setText(category.getCname());
        // Example: with night mode on, the title uses night_title; otherwise it uses black.
        // Because this is checked on every bind, recycled rows never keep the wrong colour.
        holder.name.setTextColor(mContext.getResources().getColor(
                Preferences.isNightModel() ? R.color.night_title : R.color.black));
        // Default type, so the avatar placeholder shows until the icon has loaded.
        holder.icon.setImageBitmap(WeibaoApplication.mImageCacheManager.get(category.getCicon(), iconCallback));
        return view;
    }

    /** Replaces the list; null clears it. */
    public void refresh(List<VendorCategory> list) {
        // Clearing before the null check means refresh(null) empties the list.
        categories.clear();
        if (list != null) {
            categories.addAll(list);
        }
        notifyDataSetChanged();
    }

    static class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
