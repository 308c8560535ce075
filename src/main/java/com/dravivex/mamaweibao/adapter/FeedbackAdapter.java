/*
 * Shows product feedback entries, each with an avatar, a user name, a relative time, the text and
 * an optional photo that opens a zoom screen when tapped. refesh replaces the entries and addMore
 * appends to them, and both notify the list so rows are bound again. Photos and avatars are
 * fetched from the shared image cache, and its callback redraws the list once a bitmap has loaded.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCache;
import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.entity.ProductFeedback;
import com.dravivex.mamaweibao.ui.ZoomActivity;
import com.dravivex.util.Utility;

import java.util.ArrayList;

public class FeedbackAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Backing list; the entries passed in are copied into it, and it is protected so subclasses
	 * can reach it.
	 */
	protected ArrayList<ProductFeedback> mFeedbacks = new ArrayList<ProductFeedback>();
	class ViewHolder{
		LinearLayout photoFrame;
		ImageView avatar;
		ImageView photo;
		TextView username;
		TextView time;
		TextView content;
	}
	protected LayoutInflater mInflater; 

	public FeedbackAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	@Override
	public int getCount() {
		return mFeedbacks.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position throws from ArrayList.get.
		return mFeedbacks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable across refesh.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.feedback_item, null);
			holder.photoFrame = (LinearLayout)convertView.findViewById(R.id.fb_photo_frame);
			holder.avatar = (ImageView)convertView.findViewById(R.id.fb_avatar);
			holder.photo = (ImageView)convertView.findViewById(R.id.fb_photo);
			holder.username = (TextView)convertView.findViewById(R.id.fb_user_name);
			holder.time = (TextView)convertView.findViewById(R.id.fb_time);
			holder.content = (TextView)convertView.findViewById(R.id.fb_text);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		ProductFeedback fb = mFeedbacks.get(position);
		String imageUrl = fb.getImageOriginalUrl();
		// An empty url hides the photo frame. Otherwise the frame gets a new click handler bound
		// to this url on each bind, so a recycled row does not open the previous entry's photo.
		if (TextUtils.isEmpty(imageUrl)) {
			holder.photoFrame.setVisibility(View.GONE);
		}else{
			// Unlike the avatar call below, this one passes the extra argument "1". The callback
			// redraws the list when the photo is ready.
			holder.photo.setImageBitmap(WeibaoApplication.mImageCacheManager.get(imageUrl, PhotoCallback, "1"));
			holder.photoFrame.setOnClickListener(new ImageOnClickListener(imageUrl));
			holder.photoFrame.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(fb.getUserAvatar()) || "".equals(fb.getUserAvatar())) {
			// Entries without an avatar show the cache's default bitmap.
			holder.avatar.setImageBitmap(ImageCache.defaultBitmap);
		}else{
			holder.avatar.setImageBitmap(WeibaoApplication.mImageCacheManager.get(fb.getUserAvatar(), PhotoCallback));
		}


		holder.time.setText(Utility.getRelativeDate(mContext, fb.getTime()));
		holder.username.setText(fb.getUserName());
		holder.content.setText(fb.getText());
		return convertView;
	}

	public void refresh(){
		notifyDataSetChanged();
	}
	
	public void refesh(ArrayList<ProductFeedback> feedbacks){
		mFeedbacks.clear();
		mFeedbacks.addAll(feedbacks);
		notifyDataSetChanged();
	}
	
	public void addMore(ArrayList<ProductFeedback> feedbacks){
		mFeedbacks.addAll(feedbacks);
		notifyDataSetChanged();
	}
	
	/**
	 * Shared by the photo and avatar loads; any completed load redraws all rows.
	 */
	private ImageCacheCallback PhotoCallback = new ImageCacheCallback() {
		
		@Override
		public void refresh(String url, Bitmap bitmap) {
			FeedbackAdapter.this.notifyDataSetChanged();
			
		}
	};	
	
	/**
	 * Opens ZoomActivity with the photo url under "PhotoUrl". The new-task flag is needed because
	 * mContext may be a plain Context, and Android requires that flag to start an activity from
	 * outside an Activity. An empty url does nothing.
	 */
	private class ImageOnClickListener implements View.OnClickListener {
		String url;

		public ImageOnClickListener(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View v) {
			if (!TextUtils.isEmpty(url)) {
				Intent intent = new Intent();
				intent.setClass(mContext, ZoomActivity.class);
				intent.putExtra("PhotoUrl", url);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
				mContext.startActivity(intent);// 跳转到大图显示界面
			}
		}
	}
}
