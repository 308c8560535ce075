/*
 * Shows forum topics, each with its title wrapped in '#' marks, an optional description and an
 * optional photo, plus a banner ad on the first row when one is set. refresh(List) replaces the
 * topics, add appends to them and refreshAd sets the ad; each one calls notifyDataSetChanged.
 * Photos come from the shared image cache, and its callback redraws the list when a load finishes.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Forum;
import com.dravivex.widget.ad.AdUtil;

import java.util.ArrayList;
import java.util.List;

public class ForumAdapter extends BaseAdapter implements EBOAdapter {
	private Context context;
	private List<Forum> forums;
	private Ad ad;

	private LayoutInflater mInflater;

	public ForumAdapter(Context content) {
		this.context = content;
		mInflater = LayoutInflater.from(this.context);
		this.forums = new ArrayList<Forum>();
	}

	@Override
	public int getCount() {
		return forums.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing; with three topics, both -1 and 3
		// give null.
		return position >= 0 && position <= this.getCount() - 1 ? forums
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	ViewHolder holder = null;

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.forum_item, parent, false);
			holder.adView = view.findViewById(R.id.include_adbar);
			holder.title = (TextView) view.findViewById(R.id.tv_forum_title);
			holder.content = (TextView) view.findViewById(R.id.tv_forum_content);
			holder.photo = (ImageView) view.findViewById(R.id.iv_forum_photo);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The ad shares row 0 with the first topic; the other rows hide the ad view so that a
		// recycled row-0 view does not carry the banner.
		if (index == 0 && ad != null) {
			AdUtil.showBannerAd(context, ad, holder.adView);
		} else {
			holder.adView.setVisibility(View.GONE);
		}

		Forum forum = forums.get(index);
		// A title such as "Sleep" is displayed as "#Sleep#".
		holder.title.setText("#"+forum.getTitle()+"#");
		if (!TextUtils.isEmpty(forum.getImgUrl())) {
			// The cached bitmap is set now, and photoCallback redraws the list once the download
			// completes.
			holder.photo.setImageBitmap(WeibaoApplication.mImageCacheManager.get(forum.getImgUrl(), photoCallback));
			holder.photo.setVisibility(View.VISIBLE);
		} else
			holder.photo.setVisibility(View.GONE);

		// The description view is hidden when the description is empty, so a recycled row does not
		// show the previous topic's text.
		if (!TextUtils.isEmpty(forum.getDescription())) {
			holder.content.setText(forum.getDescription());
			holder.content.setVisibility(View.VISIBLE);
		} else {
			holder.content.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void refresh() {
		notifyDataSetChanged();
	}
	
	/**
	 * Clears and then copies, so the adapter holds exactly the given topics; a null list throws
	 * from addAll.
	 */
	public void refresh(List<Forum> list) {
		forums.clear();
		forums.addAll(list);
		refresh();
	}
	
	public void refreshAd(Ad ad){
		this.ad = ad;
		notifyDataSetChanged();
	}

	public void add(List<Forum> list) {
		forums.addAll(list);
		refresh();
	}

	class ViewHolder {
		public View adView;
		private TextView title;
		private TextView content;
		private ImageView photo;
	}
	/**
	 * Called by the image cache when a photo has loaded; it redraws every visible row.
	 */
	private ImageCacheCallback photoCallback = new ImageCacheCallback() {
		@Override
		public void refresh(String url, Bitmap bitmap) {
			ForumAdapter.this.refresh();
		}
	};

}
