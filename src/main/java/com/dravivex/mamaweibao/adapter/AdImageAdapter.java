/*
 * Feeds a ViewPager with ad images from a list that setAdList replaces, and presents that list as
 * an endless carousel. getCount reports Integer.MAX_VALUE whenever any ad exists. instantiateItem
 * maps each pager position back to an ad by taking it modulo the list size, inflates a page, loads
 * the image through Universal Image Loader and sends taps to AdUtil. Pages are added to the pager
 * when created and removed in destroyItem. isViewFromObject compares by equality because the page
 * view itself is the key object.
 */
package com.dravivex.mamaweibao.adapter;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.widget.ad.AdUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AdImageAdapter extends PagerAdapter{
	private Activity context;
	private ArrayList<Ad> list;

	private LayoutInflater inflater;
	
	public AdImageAdapter(Activity context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		list = new ArrayList<Ad>();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	public void setAdList(ArrayList<Ad> ads){
		list.clear();
		list.addAll(ads);
		notifyDataSetChanged();
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		// Zero when empty, so the pager creates no pages; otherwise a huge count lets the user
		// swipe without reaching an end.
		return list.size() == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		View imageLayout = null;
		if(list.size() == 0){
			return imageLayout;
		}
		// Wraps the pager position onto the ad list; for example, with 3 ads, position 7 shows ad
		// 1.
		int p = position % list.size();
		
		final Ad ad = list.get(p);

		imageLayout = inflater.inflate(R.layout.ad_image_view, view, false);
		
		final ImageView adImageView = (ImageView) imageLayout.findViewById(R.id.row_image);
		
		String url = ad.getImg();
		
		//加载图片
		ImageLoader.getInstance().displayImage(url, adImageView);
		
		//点击广告图片
		adImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdUtil.adImageClick(ad, context);
			}
		});
		
		((ViewPager) view).addView(imageLayout);

		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View view) {
	}

}
