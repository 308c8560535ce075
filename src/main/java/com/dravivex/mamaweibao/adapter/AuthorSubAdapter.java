/*
 * Binds subscribed authors to rows showing an avatar, name, unread badge and their latest article
 * title with its publish time. A banner ad appears on the first row when one is set. refresh(list)
 * adopts the caller's list, add appends to it, and refreshAd or hideAd swap the ad; each notifies
 * the view. When a click listener is set, it is attached to each row's article line and gets the
 * Author through that view's tag. Avatar loads finish through a cache callback that re-notifies
 * the adapter.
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
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.Author;
import com.dravivex.util.Utility;
import com.dravivex.widget.ad.AdUtil;

import java.util.ArrayList;
import java.util.List;

public class AuthorSubAdapter extends BaseAdapter implements EBOAdapter{

	class ViewHolder {
		private View adView;
		private ImageView profile;
		private TextView name;
		private TextView unread;
		private TextView articleIntro;
	}
	private List<Author> authors;
	private LayoutInflater mInflater;
	private Context mContext;
	private View.OnClickListener onClickListener = null;
	private Ad ad;
	
	public AuthorSubAdapter(Context content) {
		this.mContext = content;
		mInflater= LayoutInflater.from(mContext);
		authors = new ArrayList<Author>();
		// self is declared further down; it lets the image callback reach this adapter.
		self = this;
	}

	@Override
	public int getCount() {
		return authors.size();
	}

	@Override
	public Object getItem(int position) {
		if(position < 0 || position > getCount()-1)
			return null;
		return authors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private AuthorSubAdapter self;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.author_sub_list_item, parent, false);
			holder.adView = convertView.findViewById(R.id.include_adbar);
			holder.profile = (ImageView) convertView.findViewById(R.id.iv_author_profile);
			holder.name = (TextView) convertView.findViewById(R.id.tv_authro_name);
			holder.unread = (TextView) convertView.findViewById(R.id.tv_unread);
			holder.articleIntro = (TextView) convertView.findViewById(R.id.tv_article_intro);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row may still show the ad, so every other row hides it explicitly.
		if (position == 0 && ad != null) {
			AdUtil.showBannerAd(mContext, ad, holder.adView);
		} else {
			holder.adView.setVisibility(View.GONE);
		}
		if (Preferences.isNightModel()) {
			holder.name.setTextAppearance(mContext, R.style.author_name_night);
			holder.articleIntro.setTextAppearance(mContext, R.style.author_intro_night);
			holder.unread.setTextAppearance(mContext, R.style.author_name_night);
		}else {
			holder.name.setTextAppearance(mContext, R.style.author_name);
			holder.articleIntro.setTextAppearance(mContext, R.style.author_intro);
			holder.unread.setTextAppearance(mContext, R.style.author_name);
		}
		Author aut = authors.get(position);
		
		holder.profile.setImageBitmap(WeibaoApplication.mImageCacheManager.get(aut.getAvatarUrl(), profileCallback));
		holder.name.setText(aut.getDisplayName());
		// Zero or a negative count hides the badge but keeps its space. Counts of 9 or more are
		// capped, so 12 shows as 9 while 4 shows as 4.
		if(aut.getUnReadCount()<=0){
			holder.unread.setVisibility(View.INVISIBLE);
		}else{
			if(aut.getUnReadCount()>=9){
				holder.unread.setText("未读：9");
				holder.unread.setVisibility(View.VISIBLE);
			}else{
				holder.unread.setText("未读："+aut.getUnReadCount());
				holder.unread.setVisibility(View.VISIBLE);
			}
		}
		Article art = aut.getArticle();
		// An author without a latest article gets a fixed placeholder text instead of a title and
		// time.
		if(art != null){
			String pubtime = Utility.parseArticleDateTime(art.getPublishTime());
			holder.articleIntro.setText(art.getTitle()+"("+pubtime+")");
		}else{
			holder.articleIntro.setText("暂无文章.");
		}
		
		// Only rows bound after the listener is set get it; the tag identifies whose article line
		// was tapped.
		if(onClickListener!=null){
			holder.articleIntro.setOnClickListener(onClickListener);
			holder.articleIntro.setTag(aut);
		}
		return convertView;
	}

	ImageCacheCallback profileCallback = new ImageCacheCallback() {
		
		@Override
		public void refresh(String url, Bitmap bitmap) {
			self.refresh();
		}
	};
	
	@Override
	public void refresh() {
		notifyDataSetChanged();
	}
	
	public void refreshAd(Ad ad) {
		this.ad = ad;
		notifyDataSetChanged();
	}
	
	public void hideAd() {
		ad = null;
		notifyDataSetChanged();
	}
	
	/**
	 * 刷新所有数据
	 * @param list
	 */
	public void refresh(List<Author> list){
		// Stores the given list itself, so a later add appends into the caller's object.
		this.authors = list;
		notifyDataSetChanged();
	}
	
	/**
	 * 加载数据
	 * @param list
	 */
	public void add(List<Author> list){
		this.authors.addAll(list);
		refresh();
	}
	
	public void setSubButtonClickLinstener(View.OnClickListener listener){
		this.onClickListener = listener;
	}
}
