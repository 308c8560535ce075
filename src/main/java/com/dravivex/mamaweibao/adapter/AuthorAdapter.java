/*
 * Binds a list of authors to rows with an avatar, name, counts, intro and a subscribe button. An
 * optional tip bar and banner ad appear only on the first row. refresh(list) adopts the caller's
 * list object, add appends to whatever list is current, and removeAuthor takes one out; each ends
 * by notifying the view. The subscribe button's label depends on the author's subscribed flag and
 * on canCancel. The one listener set by setSubButtonClickLinstener receives the Author through the
 * button's tag. Avatars come from the shared image cache, whose callback re-notifies the adapter
 * once an image loads.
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
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Author;
import com.dravivex.widget.ad.AdUtil;

import java.util.ArrayList;
import java.util.List;

public class AuthorAdapter extends BaseAdapter implements EBOAdapter{
	
	class ViewHolder {
		private View adView;
		private View tipView;
		private TextView tvTip;
		private ImageView ivLine;
		private ImageView profile;
		private TextView name;
		private TextView numSubAndArticle;
		private TextView intro;
		private TextView subStatus;
	}
	private List<Author> authors;
	private LayoutInflater mInflater;
	private Context mContext;
	private View.OnClickListener onClickListener = null;
	/**
	 * When true, subscribed authors get a cancel button instead of a plain subscribed marker. It
	 * is read only in getView, so set it before the list binds or follow it with refresh.
	 */
	private boolean canCancel = false;
	/**
	 * Shows the tip bar on row 0 only.
	 */
	private boolean isShowTip = false;
	private Ad ad = null;
	/**
	 * Lets the image callback reach this adapter.
	 */
	private AuthorAdapter self;
	
	public AuthorAdapter(Context content) {
		this.mContext = content;
		mInflater= LayoutInflater.from(mContext);
		authors = new ArrayList<Author>();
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.author_list_item, parent, false);
			holder.adView = convertView.findViewById(R.id.include_adbar);
			holder.tipView = convertView.findViewById(R.id.sub_tip);
			holder.tvTip = (TextView) convertView.findViewById(R.id.tv_tip);
			holder.ivLine = (ImageView) convertView.findViewById(R.id.iv_line);
			holder.profile = (ImageView) convertView.findViewById(R.id.iv_author_profile);
			holder.name = (TextView) convertView.findViewById(R.id.tv_authro_name);
			holder.numSubAndArticle = (TextView) convertView.findViewById(R.id.tv_author_sub_article_num);
			holder.intro = (TextView) convertView.findViewById(R.id.tv_author_intro);
			holder.subStatus = (TextView) convertView.findViewById(R.id.tv_author_add_sub);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Colours and styles are applied on every bind so that a recycled row follows the current
		// night-mode preference.
		if (Preferences.isNightModel()) {
			holder.tipView.setBackgroundResource(R.drawable.night_bg);
			holder.tvTip.setTextColor(mContext.getResources().getColor(R.color.night_title));
			holder.ivLine.setBackgroundResource(R.drawable.night_divider);
			holder.name.setTextAppearance(mContext, R.style.author_name_night);
			holder.intro.setTextAppearance(mContext, R.style.author_intro_night);
		}else {
			holder.tipView.setBackgroundResource(R.drawable.bg);
			holder.tvTip.setTextColor(mContext.getResources().getColor(R.color.content));
			holder.ivLine.setBackgroundResource(R.drawable.line);
			holder.name.setTextAppearance(mContext, R.style.author_name);
			holder.intro.setTextAppearance(mContext, R.style.author_intro);
		}
		
		
		Author aut = authors.get(position);
		// Both the tip and the ad are decided per position; a recycled row hides them unless it is
		// now row 0.
		if(position == 0 && isShowTip) {
			holder.tipView.setVisibility(View.VISIBLE);
		} else {
			holder.tipView.setVisibility(View.GONE);
		}
		if (position == 0 && ad != null) {
			AdUtil.showBannerAd(mContext, ad, holder.adView);
		} else {
			holder.adView.setVisibility(View.GONE);
		}
		holder.profile.setImageBitmap(WeibaoApplication.mImageCacheManager.get(aut.getAvatarUrl(), profileCallback));
		holder.name.setText(aut.getDisplayName());
		holder.numSubAndArticle.setText(aut.getCountDesc());
		if(TextUtils.isEmpty(aut.getIntro())){
			holder.intro.setVisibility(View.GONE);
		}else{
			holder.intro.setVisibility(View.VISIBLE);
			holder.intro.setText(aut.getIntro());
		}
		// Three states: an unsubscribed author shows subscribe; a subscribed one shows cancel when
		// canCancel is set, and otherwise shows already subscribed.
		if(aut.isSubscribed()){
			if(canCancel){
				holder.subStatus.setText("取消订阅");
				holder.subStatus.setBackgroundResource(R.drawable.ic_sub_cancel);
			}else{
				holder.subStatus.setText("已订阅");
				holder.subStatus.setBackgroundResource(R.drawable.ic_subed);
			}
		}else{
			holder.subStatus.setText("订阅");
			holder.subStatus.setBackgroundResource(R.drawable.ic_sub_blue);
		}
		// The tag carries the bound author so the one shared listener knows which row was clicked;
		// with no listener, the tag is left as it was.
		if(onClickListener!=null){
			holder.subStatus.setOnClickListener(onClickListener);
			holder.subStatus.setTag(aut);
		}
		return convertView;
	}

	public void refreshAd(Ad ad) {
		this.ad = ad;
		notifyDataSetChanged();
	}
	
	public void hideAd() {
		ad = null;
		notifyDataSetChanged();
	}
	
	public void showTip(boolean isShowTip) {
		this.isShowTip = isShowTip;
		notifyDataSetChanged();
	}
	
	@Override
	public void refresh() {
		notifyDataSetChanged();
	}
	
	/**
	 * 刷新所有数据
	 * @param list
	 */
	public void refresh(List<Author> list){
		// Keeps the caller's list itself rather than a copy, so later add and removeAuthor calls
		// change that same object.
		this.authors = list;
		notifyDataSetChanged();
	}
	
	/**
	 * 删除作者
	 * @param author
	 */
	public void removeAuthor(Author author){
		// Removes by Author equality; if the author isn't present, only the redraw happens.
		this.authors.remove(author);
		notifyDataSetChanged();
	}

	ImageCacheCallback profileCallback = new ImageCacheCallback() {
		
		@Override
		public void refresh(String url, Bitmap bitmap) {
			self.refresh();
		}
	};
	
	/**
	 * 加载数据
	 * @param list
	 */
	public void add(List<Author> list){
		this.authors.addAll(list);
		refresh();
	}
	
	/**
	 * Only affects rows bound after the call; rows already shown keep the old listener until they
	 * are redrawn.
	 */
	public void setSubButtonClickLinstener(View.OnClickListener listener){
		onClickListener = listener;
	}
	
	public void setCanCancel(boolean can){
		canCancel = can;
	}
}
