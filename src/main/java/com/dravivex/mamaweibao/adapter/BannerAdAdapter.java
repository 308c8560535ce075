/*
 * Supplies a Gallery with banner ad images. It reports a count of Integer.MAX_VALUE so scrolling
 * appears endless, and maps each position to an ad by taking it modulo the number of ads. When an
 * item is bound and the gallery has a selection, it tells the hosting BannerAdActivity which ad is
 * selected so the activity can update its position indicator; this cast requires the adapter's
 * context to be that activity. Images come from the shared cache, whose callback re-notifies the
 * gallery when a bitmap loads.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.entity.BannerAd;
import com.dravivex.widget.BannerAdActivity;

import java.util.ArrayList;

public class BannerAdAdapter extends BaseAdapter {
	private Context context;
	private Uri uri;
	private Intent intent;
	private ImageView imageView;

	private BannerAdAdapter self;
	/**
	 * The image cache calls this once a download finishes; notifying rebinds the gallery so the
	 * loaded bitmap is shown.
	 */
	ImageCacheCallback imagecallback = new ImageCacheCallback() {

		@Override
		public void refresh(String url, Bitmap bit) {
			self.notifyDataSetChanged();
		}
	};

	private ArrayList<BannerAd> mBannerAds;

	public BannerAdAdapter(Context context) {
		this.context = context;
		mBannerAds = new ArrayList<BannerAd>();
		self = this;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return mBannerAds.get(position % mBannerAds.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 实例化显示图片
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.banner_ad_item, null);
			Gallery.LayoutParams params = new Gallery.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			convertView.setLayoutParams(params);
		}
		// 图片获取规则: 图片ID 取余 广告数组的长度就是 符合这个图片
		if (mBannerAds.size() > 0) {
			final BannerAd banner = mBannerAds.get(position % mBannerAds.size());
			String url = banner.getAdImg();
			imageView = (ImageView) convertView.findViewById(R.id.ad_image);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setAdjustViewBounds(true);
			imageView.setImageBitmap(WeibaoApplication.mImageCacheManager.get(
					url, imagecallback, "2"));
			// Uses the gallery's selected position, not the one being bound, so the indicator
			// follows the selection; for example, selected 9 with 4 ads marks dot 1.
			int selected = ((AdapterView<?>) parent).getSelectedItemPosition();
			if (selected >= 0) {
				((BannerAdActivity) context).changePointView(selected
						% mBannerAds.size());
			}
		}
		return convertView;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void refresh(ArrayList<BannerAd> bannerAd) {
		// Adopts the caller's list object rather than copying it.
		mBannerAds = bannerAd;
		notifyDataSetChanged();
	}
}
