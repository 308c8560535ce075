/*
 * Backs a tweet timeline. refresh(List) takes the given list as the data and add(List) appends to
 * it, with no filtering, and refreshAd sets the banner shown on the first row. getView recycles
 * rows through a ViewHolder tag. Each row shows the author's avatar, name, text and relative time,
 * plus a quoted block for the tweet it replies to. Type 2 tweets with reply info also get an
 * answer marker. At most one photo frame shows per row, and the replied tweet's image wins over
 * the tweet's own. Cache callbacks bind the whole list again once an image arrives.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.EEBOUser;
import com.dravivex.mamaweibao.entity.Tweet;
import com.dravivex.util.Utility;
import com.dravivex.widget.ad.AdUtil;

import java.util.ArrayList;
import java.util.List;

public class TweetAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<Tweet> tweets;
    /**
     * Banner for row 0; refreshAd(null) removes it.
     */
    private Ad ad;
	
	private ImageCacheCallback callback = new ImageCacheCallback() {
		
		public void refresh(String url, Bitmap bitmap) {
			TweetAdapter.this.notifyDataSetChanged();
		}
	};
	
	static class ViewHolder {
		public TextView tweetUserText;
		public TextView tweetText;
		public ImageView profileImage;
		public LinearLayout reply_wrap;
		public ImageView retweet_image;
		public TextView retweet_text;
		public ImageView status_photo;
		public LinearLayout reply_status_photo_layout;
		public LinearLayout status_photo_layout;
		public TextView tweetTime;
		public LinearLayout profileLayout;
		public ImageView answer_iv;
		private View adView;
	}

	public TweetAdapter(Context context) {
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
		tweets = new ArrayList<Tweet>();
	}

	public int getCount() {
		return tweets.size();
	}

	public Object getItem(int position) {
		return tweets.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.tweet, null);
			holder.adView=view.findViewById(R.id.include_adbar);
			holder.tweetUserText = (TextView) view.findViewById(R.id.tweet_user_text);
			// Bold is set once at inflation, and recycled rows keep it.
			holder.tweetUserText.getPaint().setFakeBoldText(true);
			holder.tweetText = (TextView) view.findViewById(R.id.tweet_text);
			holder.profileImage = (ImageView) view.findViewById(R.id.profile_image);
			holder.reply_wrap = (LinearLayout) view.findViewById(R.id.reply_wrap);
			holder.retweet_text = (TextView) view.findViewById(R.id.retweet_text);
			holder.status_photo = (ImageView) view.findViewById(R.id.status_photo);
			holder.retweet_image = (ImageView) view.findViewById(R.id.reply_status_photo);
			holder.status_photo_layout = (LinearLayout) view.findViewById(R.id.status_photo_layout);
			holder.reply_status_photo_layout = (LinearLayout) view.findViewById(R.id.reply_status_photo_layout);
			
			holder.tweetTime = (TextView) view.findViewById(R.id.tweet_time);
			holder.profileLayout = (LinearLayout) view.findViewById(R.id.rlProfile);
			holder.answer_iv = (ImageView) view.findViewById(R.id.answer_iv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Every row other than the first hides the ad bar, since a recycled row may have shown it.
		if(position==0 && ad!=null){
			AdUtil.showBannerAd(context, ad, holder.adView);
		}else{
			holder.adView.setVisibility(View.GONE);
		}
		Tweet tweet = tweets.get(position);
		String imgUrl = tweet.getImg();
		// Stays null unless the tweet has reply info, and it decides which photo frame is chosen
		// below.
		String replyImgUrl  = null ;
		if (tweet != null) {
			Tweet replyTweet = tweet.getReplyInfo() ;
			
			if (replyTweet == null) {
				holder.answer_iv.setVisibility(View.GONE);
			}else {
				replyImgUrl  = replyTweet.getImg();
				// The type is read only when reply info exists, so a type 2 tweet without reply
				// info shows no answer icon.
				int type = tweet.getType();
				if (2 == type) {
					holder.answer_iv.setImageResource(R.drawable.answer_icon);
					holder.answer_iv.setVisibility(View.VISIBLE);
				}else {
					holder.answer_iv.setVisibility(View.GONE);
				}
			}
			
			EEBOUser user = tweet.getUser();
			// With no user, the avatar is not set and the name is set to an empty string.
			if (user != null) {
				holder.profileImage.setImageBitmap(WeibaoApplication.mImageCacheManager.get(tweet.getUser().getAvater(), callback));
			}
			holder.tweetUserText.setText(user != null ? user.getUsername() : "");
			holder.tweetText.setText(tweet.getContent());
			holder.tweetTime.setText( Utility.getRelativeDate(context, tweet.getDate()) );
			// The quoted block needs reply info with non-empty content. Its text is built from
			// that content and the replied author's name.
			if(replyTweet != null && !TextUtils.isEmpty(replyTweet.getContent())){
				holder.reply_wrap.setVisibility(View.VISIBLE);
				holder.retweet_text.setVisibility(View.VISIBLE);
				holder.retweet_text.setText(Tweet.buildRetweetText(replyTweet.getContent(), replyTweet.getUser().getUsername()));
			}else{
				holder.reply_wrap.setVisibility(View.GONE);
				holder.retweet_text.setVisibility(View.GONE);
			}
			
			// A reply whose original has an image shows only the reply frame, even if the tweet
			// has its own image. With no reply image the tweet's own image shows, and with neither
			// image both frames are hidden.
			if( !TextUtils.isEmpty(replyImgUrl) && !"".equals(replyImgUrl) ){
				holder.reply_status_photo_layout.setVisibility(View.VISIBLE);
				holder.status_photo_layout.setVisibility(View.GONE);
				holder.retweet_image.setImageBitmap(WeibaoApplication.mImageCacheManager.get(replyImgUrl, callback, "1"));
			}else if(!TextUtils.isEmpty(imgUrl) && !"".equals(imgUrl)){
				holder.reply_status_photo_layout.setVisibility(View.GONE);
				holder.status_photo_layout.setVisibility(View.VISIBLE);
				holder.status_photo.setImageBitmap(WeibaoApplication.mImageCacheManager.get(imgUrl, callback, "1"));
			}else{
				holder.status_photo_layout.setVisibility(View.GONE);
				holder.reply_status_photo_layout.setVisibility(View.GONE);
			}
		}
		return view;
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}
	
	public void refreshAd(Ad ad){
		this.ad=ad;
		this.notifyDataSetChanged();
	}

	public void refresh(List<Tweet> tweetList) {
		// Keeps the caller's list itself, so a later add() appends into that same list object.
		tweets = tweetList;
		this.refresh() ;
	}
	
	public void add(List<Tweet> tweetList) {
		tweets.addAll( tweetList );
		this.refresh() ;
	}
}
