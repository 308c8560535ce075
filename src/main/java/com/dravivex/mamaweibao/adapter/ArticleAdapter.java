/*
 * Binds a list of articles to list rows, with an optional banner ad above the first row. Callers
 * replace the list with refresh(list) or append with add(list); both skip articles flagged as
 * removed and then notify the view. getView reuses rows through a holder stored in the view's tag.
 * It picks one of four text-style sets from the night-mode preference and from the read flag,
 * which it looks up through the content resolver. Thumbnails come from the shared image cache,
 * whose callback re-notifies the list when a bitmap arrives so the row is redrawn.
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
import com.dravivex.widget.ad.AdUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArticleAdapter extends BaseAdapter implements EBOAdapter{

	/**
	 * Holds the row's child views so that a recycled row skips the findViewById lookups; it is
	 * stored with setTag and read back with getTag.
	 */
	class ViewHolder {// 图片和文本内容是分离的

		private LinearLayout photolayout;

		private View adView;

		private TextView title; // 新闻标题

		private TextView date; // 时间

		private TextView source; // 内容来源

		private TextView type; // 文章分类

		private TextView content; // 文章摘要内容

		private ImageView photo; // 图片 
	}
	
	private List<Article> articles;
	private LayoutInflater mInflater;
	private Context mContext;
	private ContentResolver mContentResolver;
	/**
	 * This is a field rather than a local variable, and each getView call overwrites it, so its
	 * value only means something inside the current call.
	 */
	ViewHolder holder = null;
	/**
	 * Banner ad shown on row 0; null hides the ad bar on every row.
	 */
	private Ad ad = null;
	
	public ArticleAdapter(Context content){
		this.mContext = content;
		mInflater= LayoutInflater.from(mContext);
		articles = new ArrayList<Article>();
		mContentResolver = mContext.getContentResolver();
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int position) {
		if(position < 0 || position > getCount()-1)
			return null;
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The image cache calls this when a thumbnail finishes loading; notifying the adapter makes
	 * getView run again, and this time it gets the cached bitmap.
	 */
	private ImageCacheCallback photoCallback = new ImageCacheCallback() {
		
		@Override
		public void refresh(String url, Bitmap bitmap) {
			ArticleAdapter.this.refresh();
		}
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.article_list_item, parent, false);
			holder.adView = convertView.findViewById(R.id.include_adbar);
			holder.title = (TextView) convertView.findViewById(R.id.tv_article_title);
			holder.date = (TextView) convertView.findViewById(R.id.tv_article_date);
			holder.source = (TextView) convertView.findViewById(R.id.tv_article_source);
			holder.type =(TextView) convertView.findViewById(R.id.tv_article_type);
			holder.content = (TextView) convertView.findViewById(R.id.tv_article_content);
			holder.photo = (ImageView) convertView.findViewById(R.id.iv_article_photo);
			holder.photolayout=(LinearLayout) convertView.findViewById(R.id.ll_article_photo_frame);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled row may have shown the ad before, so every other case must hide the bar
		// explicitly.
		if (position == 0 && ad != null) {
			AdUtil.showBannerAd(mContext, ad, holder.adView);
		}else {
			holder.adView.setVisibility(View.GONE);
		}
		
		Article art = articles.get(position);
		
		// Styles are set on every bind, not only on inflation, because a recycled row may still
		// carry the look of an article with a different read state.
		if (Preferences.isNightModel()) {
			if (isRead(art.getArticleId())) {
				holder.title.setTextAppearance(mContext, R.style.article_title_read_night);
				holder.date.setTextAppearance(mContext, R.style.article_meta_read_night);
				holder.source.setTextAppearance(mContext, R.style.article_meta_read_night);
				holder.content.setTextAppearance(mContext, R.style.article_summary_read_night);
			}else {
				holder.title.setTextAppearance(mContext, R.style.article_title_night);
				holder.date.setTextAppearance(mContext, R.style.article_meta_night);
				holder.source.setTextAppearance(mContext, R.style.article_meta_night);
				holder.content.setTextAppearance(mContext, R.style.article_summary_night);
			}
		} else {
			if (isRead(art.getArticleId())) {
				holder.title.setTextAppearance(mContext, R.style.article_title_read);
				holder.date.setTextAppearance(mContext, R.style.article_meta_read);
				holder.source.setTextAppearance(mContext, R.style.article_meta_read);
				holder.content.setTextAppearance(mContext, R.style.article_summary_read);
			}else {
				holder.title.setTextAppearance(mContext, R.style.article_title);
				holder.date.setTextAppearance(mContext, R.style.article_meta);
				holder.source.setTextAppearance(mContext, R.style.article_meta);
				holder.content.setTextAppearance(mContext, R.style.article_summary);
			}
		}
		/**标题*/
		holder.title.setText(art.getTitle());
		/**日期*/
		holder.date.setText(art.getDisplayDate());
		/**分类*/
		int atype = art.getType();
		// "gone" means no label. Types 0, 1 and anything above 6 keep it; for example, type 3 gets
		// a label and type 7 hides the tag.
		String articleType = "gone";
		if(2 == atype){  //独家
			articleType = "独家";
		}else if(3 == atype){ //视频
			articleType = "视频";
		}else if(4 == atype){ //专题
			articleType = "专题";
		}else if(5 == atype){ //访谈
			articleType = "访谈";
		}else if(6 == atype){ //新品
			articleType = "新品";
		}
		if (atype > 1 && ! "gone".equals(articleType)) {
			holder.type.setText(articleType);
			holder.type.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the tag's space, so the row layout stays the same
			// with or without a label.
			holder.type.setVisibility(View.INVISIBLE);
		}
		
		/**缩略图*/
		if(!TextUtils.isEmpty(art.getImgUrl())){
			// Returns whatever the cache holds now; if the image isn't ready, photoCallback
			// triggers a re-bind later.
			holder.photo.setImageBitmap(WeibaoApplication.mImageCacheManager.get(art.getImgUrl(), photoCallback));
			holder.photolayout.setVisibility(View.VISIBLE);
		} else {
			holder.photolayout.setVisibility(View.GONE);
		}
		/**摘要*/
		if(!TextUtils.isEmpty(art.getContent())){
			holder.content.setText(art.getContent());
			holder.content.setVisibility(View.VISIBLE);
		}else{
			holder.content.setVisibility(View.GONE);
		}
		
		/**来源*/
		holder.source.setText(art.getSource());
		return convertView;
	}
	
	@Override
	public void refresh() {
		notifyDataSetChanged();
	}
	
	public void refreshAd(Ad ad) {
		this.ad = ad;
		notifyDataSetChanged();
	}
	
	/**
	 * 刷新数据
	 * @param list
	 */
	public void refresh(List<Article> list){
		// Skips removed articles. The caller's list isn't kept; its items are copied into the
		// adapter's own list.
		articles.clear();
		for(Iterator<Article> iterator = list.iterator(); iterator.hasNext(); ){
			Article article = iterator.next();
			if(!article.isRemove())
				articles.add(article);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Queries the mark-read table by article id. No row counts as unread, and an article is read
	 * only when its isread column equals 1. This runs on every bind of a row.
	 */
	private boolean isRead(long id) {
		String where = "_id = " + id;
		Cursor cursor = mContentResolver.query(Weibao.Markread.CONTENT_ID_URI, null, where, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return false;
		}else {
			cursor.moveToFirst();
			int isread = cursor.getInt(cursor.getColumnIndex("isread"));
			cursor.close();
			return isread == 1;
		}
	}
	
	/**
	 * 加载数据
	 * @param list
	 */
	public void add(List<Article> list){
		for(Iterator<Article> iterator = list.iterator(); iterator.hasNext(); ){
			Article article = iterator.next();
			if(!article.isRemove())
				articles.add(article);
		}
		refresh();
	}
	
	/**
	 * The index refers to the filtered list held here, which can differ from the caller's list
	 * because removed articles were skipped.
	 */
	public void remove(int postion){
		articles.remove(postion);
		refresh();
	}
	
	/**
	 * Returns the internal list itself, so changes made by callers show in the adapter after the
	 * next notify.
	 */
	public List<Article> getArticles(){
		return articles;
	}
}
