/*
 * Shows trial products in a list, one row per Product with image, name, intro, an optional market
 * price and an apply label chosen by status. refresh replaces the products and loadMore appends
 * them; both notify the list so that getView rebinds rows by position. Images load through the
 * Universal Image Loader singleton.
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

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.entity.Product;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

public class NewProductAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Product> products;

    public NewProductAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        products = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating against parent without attaching keeps the layout params from the row XML.
            convertView = mInflater.inflate(R.layout.home_zs_new_trial_item, parent, false);
            viewHolder.picture = (ImageView) convertView.findViewById(R.id.new_trial_pin_image);
            viewHolder.title = (TextView) convertView.findViewById(R.id.new_trial_pin_title);
            viewHolder.price = (TextView) convertView.findViewById(R.id.new_trial_pin_price);
            viewHolder.intro = (TextView) convertView.findViewById(R.id.new_trial_pin_des);
            viewHolder.apply = (TextView) convertView.findViewById(R.id.new_trial_pin_apply);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Product bean = products.get(position);
        // The listener sets a transparent image when loading starts, so a recycled row does not
        // show the previous product's picture while the new one loads.
        ImageLoader.getInstance().displayImage(bean.getImageUrl(), viewHolder.picture,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {
                        viewHolder.picture.setImageResource(R.drawable.transparent);
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {}

                    @Override
                    public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {}

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1) {}
                });
        viewHolder.title.setText(bean.getName());
        viewHolder.intro.setText(bean.getIntro());
        // Only an empty string hides the price; visibility is set in both branches because a
        // recycled row may have had it hidden.
        if ("".equals(bean.getMarketPrice())) {
            viewHolder.price.setVisibility(View.GONE);
        } else {
            viewHolder.price.setText("市场价：￥" + bean.getMarketPrice());
            viewHolder.price.setVisibility(View.VISIBLE);
        }
        // Status 0 and 3 keep the active apply background with different labels; every other
        // value, for example 1 or 2, gets the applied background and the ended label.
        if (bean.getStatus() == 0) {
            viewHolder.apply.setBackgroundResource(R.drawable.new_trial_apply);
            viewHolder.apply.setText("免费申请");
        } else if (bean.getStatus() == 3) { // 未开始
            viewHolder.apply.setBackgroundResource(R.drawable.new_trial_apply);
            viewHolder.apply.setText("未开始");
        } else { // 已结束
            viewHolder.apply.setBackgroundResource(R.drawable.new_trial_applied);
            viewHolder.apply.setText("已结束");
        }
        return convertView;
    }

    /**
     * Copies the given products into the adapter's own list, replacing the old ones.
     */
    public void refresh(ArrayList<Product> products) {
        this.products.clear();
        this.products.addAll(products);
        notifyDataSetChanged();
    }

    /**
     * Adds a further page after the current products.
     */
    public void loadMore(ArrayList<Product> products) {
        this.products.addAll(products);
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views so that findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        ImageView picture;
        TextView title;
        TextView price;
        TextView intro;
        TextView apply;
    }
}
