/*
 * Backs an article list view. refresh(List) replaces the rows and add(List) appends to them, both
 * dropping articles flagged as removed, and each change ends in notifyDataSetChanged so the list
 * binds its rows again. getView recycles rows through a ViewHolder tag. It shows a banner ad only
 * on the first row while an Ad is set by refreshAd and cleared by hideAd. It picks one of four
 * text style sets from the night-mode preference and from whether the article is marked read. The
 * read flag comes from a content provider query for each bound row, and thumbnails come from the
 * shared image cache, whose callback binds the list again once a bitmap arrives.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.db.Weibao;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.util.Utility;
import com.dravivex.widget.ad.AdUtil;

import java.util.ArrayList;
import java.util.List;

public class TalkAdapter extends BaseAdapter implements EBOAdapter {
	private Context mContext;
	/**
	 * Holder of the row being bound; it is overwritten at the start of each getView, so it only
	 * means something inside that call.
	 */
	ViewHolder holder = null;
	private LayoutInflater mInflater;
	private List<Article> articles;
	private ContentResolver mContentResolver;
	/**
	 * Banner shown on row 0. Null means no ad row; refreshAd sets it and hideAd clears it.
	 */
	private Ad ad = null;

	/**
	 * One callback shared by all thumbnails: when the cache reports a loaded bitmap, the whole
	 * list is bound again and the row picks the bitmap up on its next getView.
	 */
	private ImageCacheCallback photoCallback = new ImageCacheCallback() {
		@Override
		public void refresh(String url, Bitmap bitmap) {
			TalkAdapter.this.refresh();
		}
	};

	/**
	 * Child views of one inflated talk_list_item row, kept as the row's tag so findViewById runs
	 * once per inflated row rather than on every bind.
	 */
	class ViewHolder {
		private View adView;
		private TextView title;
		private TextView date;
		private TextView source;
		private TextView content;
		private TextView guest;
		private TextView countinfo;
		private ImageView photo;
		private LinearLayout photolayout;
	}

	public int getCount() {
		return this.articles.size();
	}

	public Object getItem(int position) {
		// Bounds check: with 3 articles, positions 0 to 2 return an article, while -1 or 3 return
		// null instead of throwing.
		if (position >= 0 && position <= getCount() - 1) {
			return articles.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public TalkAdapter(Context content) {
		this.mContext = content;
		mInflater = LayoutInflater.from(this.mContext);
		articles = new ArrayList<Article>();
		mContentResolver = mContext.getContentResolver();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			// Passing parent with attachToRoot false applies the parent's layout params without
			// adding the row; the list adds it itself.
			convertView = mInflater.inflate(R.layout.talk_list_item, parent, false);
			holder.adView = convertView.findViewById(R.id.include_adbar);
			holder.title = (TextView) convertView.findViewById(R.id.tv_article_title);
			holder.date = (TextView) convertView.findViewById(R.id.tv_article_date);
			holder.source = (TextView) convertView.findViewById(R.id.tv_article_source);
			holder.content = (TextView) convertView.findViewById(R.id.tv_article_content);
			holder.countinfo = (TextView) convertView.findViewById(R.id.tv_article_view);
			holder.guest = (TextView) convertView.findViewById(R.id.tv_article_guest);
			holder.photo = (ImageView) convertView.findViewById(R.id.iv_article_photo);
			holder.photolayout = (LinearLayout) convertView.findViewById(R.id.ll_article_photo_frame);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled row may have shown the ad before, so every other position must hide the ad
		// bar explicitly.
		if (position == 0 && ad != null) {
			AdUtil.showBannerAd(mContext, ad, holder.adView);
		} else {
			holder.adView.setVisibility(View.GONE);
		}

		Article art = articles.get(position);
		// Styles are applied again on every bind because a recycled row may still carry the read
		// or night styling of a different article.
		if (Preferences.isNightModel()) {
			if (isRead(art.getArticleId())) {
				holder.title.setTextAppearance(mContext, R.style.article_title_read_night);
				holder.date.setTextAppearance(mContext, R.style.article_meta_read_night);
				holder.source.setTextAppearance(mContext, R.style.article_meta_read_night);
				holder.content.setTextAppearance(mContext, R.style.article_summary_read_night);
				holder.guest.setTextAppearance(mContext, R.style.article_summary_read_night);
				holder.countinfo.setTextAppearance(mContext, R.style.article_meta_read_night);
			} else {
				holder.title.setTextAppearance(mContext, R.style.article_title_night);
				holder.date.setTextAppearance(mContext, R.style.article_meta_night);
				holder.source.setTextAppearance(mContext, R.style.article_meta_night);
				holder.content.setTextAppearance(mContext, R.style.article_summary_night);
				holder.guest.setTextAppearance(mContext, R.style.article_summary_night);
				holder.countinfo.setTextAppearance(mContext, R.style.article_meta_night);
			}
		} else {
			if (isRead(art.getArticleId())) {
				holder.title.setTextAppearance(mContext, R.style.article_title_read);
				holder.date.setTextAppearance(mContext, R.style.article_meta_read);
				holder.source.setTextAppearance(mContext, R.style.article_meta_read);
				holder.content.setTextAppearance(mContext, R.style.article_summary_read);
				holder.guest.setTextAppearance(mContext, R.style.article_summary_read);
				holder.countinfo.setTextAppearance(mContext, R.style.article_meta_read);
			} else {
				holder.title.setTextAppearance(mContext, R.style.article_title);
				holder.date.setTextAppearance(mContext, R.style.article_meta);
				holder.source.setTextAppearance(mContext, R.style.article_meta);
				holder.content.setTextAppearance(mContext, R.style.article_summary);
				holder.guest.setTextAppearance(mContext, R.style.article_summary);
				holder.countinfo.setTextAppearance(mContext, R.style.article_meta);
			}
		}
		holder.title.setText(art.getTitle());
		holder.date.setText(Utility.parseArticleDateTime(art.getPublishTime()));
		holder.guest.setText(art.getAuthor().getDisplayName());
		holder.countinfo.setText(art.getCountInfo());
		// A null or empty image URL hides the whole photo frame. Otherwise the cache returns
		// whatever bitmap it has now, and photoCallback triggers another bind later.
		if (!TextUtils.isEmpty(art.getImgUrl())) {
			holder.photo.setImageBitmap(WeibaoApplication.mImageCacheManager.get(art.getImgUrl(), photoCallback));
			holder.photolayout.setVisibility(View.VISIBLE);
		} else {
			holder.photolayout.setVisibility(View.GONE);
		}

		// Empty content hides the summary view, and it is made visible again for rows that have
		// content.
		if (!TextUtils.isEmpty(art.getContent())) {
			holder.content.setText(art.getContent());
			holder.content.setVisibility(View.VISIBLE);
		} else {
			holder.content.setVisibility(View.GONE);
		}
		holder.source.setText(art.getSource());
		return convertView;
	}

	@Override
	public void refresh() {
		this.notifyDataSetChanged();
	}
	
	/**
	 * Storing the ad and binding again makes row 0 show the banner; passing null works like
	 * hideAd.
	 */
	public void refreshAd(Ad ad){
		this.ad=ad;
		this.notifyDataSetChanged();
	}
	
	public void hideAd(){
		this.ad=null;
		this.notifyDataSetChanged();
	}

	/**
	 * 刷新新闻列表
	 */
	public void refresh(List<Article> newsList) {
		// Replaces rather than merges: the list is cleared first, then only articles whose
		// isRemove() is false are kept, so 5 incoming with 2 flagged leaves 3 rows.
		articles.clear();
		
		for( Article article : newsList ){
			if( !article.isRemove() ){
				articles.add( article );
			}
		}
		
		this.notifyDataSetChanged();
	}

	/**
	 * 根据文章id判断文章是否已读
	 */
	private boolean isRead(long id) {
		// Looks up the mark-read row whose _id equals the article id. No row counts as unread, and
		// a row counts as read only when its isread column is 1.
		String where = "_id = " + id;

		Cursor c = mContentResolver.query(Weibao.Markread.CONTENT_ID_URI, null, where, null, null);
		boolean isread = false;
		// The cursor is closed on both return paths.
		if (c.getCount() == 0) {
			c.close();
			return isread;
		}
		c.moveToFirst();
		isread = c.getInt(c.getColumnIndex("isread")) == 1;

		c.close();
		return isread;
	}

	/**
	 * Appends after the existing rows without clearing them, using the same removed-flag filter as
	 * refresh(List).
	 */
	public void add(List<Article> newsList) {
		for( Article article : newsList ){
			if( !article.isRemove() ){
				articles.add( article );
			}
		}
		this.refresh();
	}
	
	/**
	 * Removes by list position, not by article id; later rows shift down by one before the list is
	 * bound again.
	 */
	public void remove( int postion ){
		articles.remove( postion );
		this.refresh();
	}
	
	/**
	 * Returns the live backing list, not a copy, so changes made through it appear only after a
	 * refresh call.
	 */
	public List<Article> getArticles(){
		return articles;
	}
}
