/*
 * Keeps its own copy of one category's vendors; refresh replaces the copy and redraws. getView
 * binds the name and the logo from the shared LazyImageLoader. One callback redraws the whole grid
 * whenever a logo arrives, and the rebind then takes the logo from the cache. Calls are meant for
 * the UI thread, where the loader's callbacks also run.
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
import com.dravivex.mamaweibao.entity.Vendor;

import java.util.ArrayList;
import java.util.List;

/**
 * Vendors (baby-store brands) of one category: logo and name (layout shop_brand_item).
 */
public class VendorAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<Vendor> vendors = new ArrayList<Vendor>();

    /**
     * Shared by all rows; each loaded logo URL triggers one full redraw.
     */
    private final ImageCacheCallback logoCallback = new ImageCacheCallback() {
        @Override
        public void refresh(String url, Bitmap bitmap) {
            notifyDataSetChanged();
        }
    };

    public VendorAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return vendors.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position returns null instead of throwing, so click handlers must check
        // for null.
        return position >= 0 && position < vendors.size() ? vendors.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.shop_brand_item, parent, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) view.findViewById(R.id.shop_brand_pic);
            holder.name = (TextView) view.findViewById(R.id.shop_brand_title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Vendor vendor = vendors.get(position);
        holder.name.setText(vendor.getName());
        // The default type is used here, so until a logo arrives the avatar placeholder is shown.
        holder.logo.setImageBitmap(WeibaoApplication.mImageCacheManager.get(vendor.getLogo(), logoCallback));
        return view;
    }

    /** Replaces the list; null clears it. */
    public void refresh(List<Vendor> list) {
        // Clearing comes before the null check, so refresh(null) empties the grid.
        vendors.clear();
        if (list != null) {
            vendors.addAll(list);
        }
        notifyDataSetChanged();
    }

    static class ViewHolder {
        ImageView logo;
        TextView name;
    }
}
