/*
 * Backs a list of trial products. refresh replaces the whole list, loadMore appends a page, and
 * both bind the rows again through notifyDataSetChanged. getView recycles rows through a
 * ViewHolder tag and loads the product image from the shared image cache. It sets the apply
 * button's label and background from the product status and from whether the user has already
 * applied. When a cached image finishes loading, imageCallback binds the list again so the row
 * shows it.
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
import com.dravivex.mamaweibao.entity.Product;

import java.util.ArrayList;

public class TrialProductAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Product> products;

	class ViewHolder {
		private ImageView picture;
		private TextView title;
		private TextView price;
		private TextView intro;
		private TextView apply;
	}

	public TrialProductAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		products = new ArrayList<Product>();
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.home_zs_new_trial_item, parent, false);
			holder.picture = (ImageView) convertView.findViewById(R.id.new_trial_pin_image);
			holder.title = (TextView) convertView.findViewById(R.id.new_trial_pin_title);
			holder.price = (TextView) convertView.findViewById(R.id.new_trial_pin_price);
			holder.intro = (TextView) convertView.findViewById(R.id.new_trial_pin_des);
			holder.apply = (TextView) convertView.findViewById(R.id.new_trial_pin_apply);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Product bean = products.get(position);
		holder.picture.setImageBitmap(WeibaoApplication.mImageCacheManager.get(bean.getImageUrl(), imageCallback));
		holder.title.setText(bean.getName());
		holder.intro.setText(bean.getIntro());
		// Only an exactly empty string hides the price. Any other value, null included, goes to
		// setText, and the view is made visible again because a recycled row may have hidden it.
		if ("".equals(bean.getMarketPrice())) {
			holder.price.setVisibility(View.GONE);
		} else {
			holder.price.setText(bean.getMarketPrice());
			holder.price.setVisibility(View.VISIBLE);
		}
		// Three outcomes. Status 0 shows the applied label and background if the user has applied,
		// and the free-apply label otherwise. Status 3 shows the not-started label on the apply
		// background. Any other status shows applied or ended, always on the applied background.
		if (bean.getStatus() == 0) {// 免费申请活动
			if (bean.isRequest()) {
				holder.apply.setBackgroundResource(R.drawable.new_trial_applied);
				holder.apply.setText("已申请");
			} else {
				holder.apply.setBackgroundResource(R.drawable.new_trial_apply);
				holder.apply.setText("免费申请");
			}
		} else if (bean.getStatus() == 3) {// 活动未开始
			holder.apply.setBackgroundResource(R.drawable.new_trial_apply);
			holder.apply.setText("未开始");
		} else {// 活动已结束
			if (bean.isRequest()) {
				holder.apply.setText("已申请");
			} else {
				holder.apply.setText("已结束");
			}
			// Set after the label choice so both ended-branch labels share the applied background.
			holder.apply.setBackgroundResource(R.drawable.new_trial_applied);
		}
		return convertView;
	}

	public void refresh(ArrayList<Product> products) {
		// Clears the list, then copies the incoming elements into the adapter's own list, so the
		// caller's list object is not shared.
		this.products.clear();
		this.products.addAll(products);
		this.notifyDataSetChanged();
	}

	public void loadMore(ArrayList<Product> products) {
		// Appends a page after the current products without any filtering or duplicate check.
		this.products.addAll(products);
		this.notifyDataSetChanged();
	}

	/**
	 * Declared after getView but initialised with the instance, so it exists before any row is
	 * bound.
	 */
	ImageCacheCallback imageCallback = new ImageCacheCallback() {

		@Override
		public void refresh(String url, Bitmap bitmap) {
			TrialProductAdapter.this.notifyDataSetChanged();
		}
	};

}
