/*
 * Shows products in rows with a name, price and struck-through market price, and loads each
 * picture through Universal Image Loader. refresh replaces the list and loadMore appends to it;
 * both notify the view. The screen width read once in the constructor, with each product's image
 * size, fixes the picture's width and height before loading begins. A price containing "-" is
 * shown in a vertical layout, and any other price in a horizontal one. Tapping the picture opens
 * ShopProductActivity with the product.
 */
package com.dravivex.mamaweibao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.ui.ShopProductActivity;
import com.dravivex.util.DeviceUtil;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

public class ShopProductAdapter extends BaseAdapter {

	Activity context;

	ArrayList<Product> list;
	/**
	 * Display size in pixels, read once when the adapter is created.
	 */
	int dWidth;
	int dHeight;

	public ShopProductAdapter(Activity context) {
		this.context = context;
		this.list = new ArrayList<Product>();
		DeviceUtil deviceUtils = new DeviceUtil(context);
		dWidth = deviceUtils.getDisplayWidth();
		dHeight = deviceUtils.getDisplayHeight();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Inflates the row and caches its views in a Holder only when no recycled view is given.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.shop_product_item, null);
			holder.ivPicture = (ImageView) convertView
					.findViewById(R.id.iv_product_img);
			holder.llPriceH = convertView.findViewById(R.id.ll_price_horizontal);
			holder.llPriceV = convertView.findViewById(R.id.ll_price_vertical);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_product_title);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tvMarketPrice = (TextView) convertView
					.findViewById(R.id.tv_market_price);
			holder.tvPricetVertical = (TextView) convertView
					.findViewById(R.id.tv_price_vertical);
			holder.tvMarketPriceVertical = (TextView) convertView
					.findViewById(R.id.tv_market_price_vertical);
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}

		final Product product = list.get(position);
		holder.tvTitle.setText(product.getName());
		// A price with "-", such as "10-20", switches to the vertical layout; any other price uses
		// the horizontal one. Both layouts are filled below, so only visibility differs.
		if(product.getPrice().contains("-")){
			holder.llPriceH.setVisibility(View.GONE);
			holder.llPriceV.setVisibility(View.VISIBLE);
		} else{
			holder.llPriceH.setVisibility(View.VISIBLE);
			holder.llPriceV.setVisibility(View.GONE);
		}
		
		// Appending "" turns the market price value into text.
		holder.tvMarketPrice.setText(product.getMarketPrice() + "");
		holder.tvPrice.setText(product.getPrice());
		holder.tvMarketPriceVertical.setText(product.getMarketPrice() + "");
		holder.tvPricetVertical.setText(product.getPrice());
		// Strikes through the market price in both layouts.
		holder.tvMarketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		holder.tvMarketPriceVertical.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		holder.ivPicture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShopProductActivity.class);
				intent.putExtra("product", product);
				context.startActivity(intent);
			}
		});

		ImageLoader.getInstance().displayImage(product.getImageUrl(),
				holder.ivPicture, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// Sizes the picture before it loads, using integer math with the
						// multiplication done first. If dWidth is 720 and px2dip returns 20, the
						// width is (720 - 20) / 2 = 350. A 400x600 image then gets a height of 350
						// * 600 / 400 = 525. The zero checks avoid dividing by a zero width and
						// keep the layout size when the image size is unknown.
						if (product.getImageWidth() != 0
								&& product.getImageHeight() != 0) {
							int itema_width = (dWidth - Utility.px2dip(context,
									40)) / 2;
							int itemImageHeight = itema_width
									* product.getImageHeight()
									/ product.getImageWidth();
							holder.ivPicture.getLayoutParams().width = itema_width;
							holder.ivPicture.getLayoutParams().height = itemImageHeight;
						}
						// Shows default_bg while loading only when the image is not yet in the
						// disk cache, so a cached image does not flash the placeholder.
						File localImg = ImageLoader
								.getInstance()
								.getDiscCache()
								.get(imageUri);
						if (!localImg.exists()) {
							holder.ivPicture
									.setImageResource(R.drawable.default_bg);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						String message = null;
						// Only OUT_OF_MEMORY and UNKNOWN failures show a toast; other failure
						// types pass silently.
						switch (failReason.getType()) {
						case OUT_OF_MEMORY:
							message = "内存不足";
							Toast.makeText(context, message, Toast.LENGTH_LONG)
									.show();
							break;
						case UNKNOWN:
							message = "Unknown error";
							Toast.makeText(context, message, Toast.LENGTH_LONG)
									.show();
							break;
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		return convertView;
	}

	public void refresh(ArrayList<Product> pins) {
		// Clears first, so the adapter shows only the new items.
		this.list.clear();
		this.list.addAll(pins);
		notifyDataSetChanged();
	}

	public void loadMore(ArrayList<Product> pins) {
		// Appends to the existing items, as for a next page of results.
		this.list.addAll(pins);
		notifyDataSetChanged();
	}

	public Product getPin(int position) {
		// Same lookup as getItem, but typed as Product.
		return list.get(position);
	}

	class Holder {
		public ImageView ivPicture;
		public View llPriceH;
		public View llPriceV;
		public TextView tvTitle;
		public TextView tvPrice;
		public TextView tvMarketPrice;
		public TextView tvPricetVertical;
		public TextView tvMarketPriceVertical;
	}
}
