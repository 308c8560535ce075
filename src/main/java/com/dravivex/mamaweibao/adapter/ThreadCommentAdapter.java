/*
 * Backs a comment list. refresh(List) replaces the comments and add(List) appends to them, both
 * skipping those whose isIsremoved() is true and ignoring a null list, and removeComment drops a
 * single comment. getView recycles rows through a ViewHolder tag and loads the author's avatar
 * from the shared image cache. It shows the date relative to now, and it shows the content through
 * the tweet-text helpers. The divider line is hidden only on the first row.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.entity.EEBOUser;
import com.dravivex.mamaweibao.entity.ThreadComment;
import com.dravivex.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class ThreadCommentAdapter extends BaseAdapter {
	private Context mContext; // 程序上下文

	private List<ThreadComment> comments;

	private LayoutInflater mInflater;

	static class ViewHolder {
		ImageView portrait;
		TextView username;
		TextView date;
		TextView content;
		View line;
		RelativeLayout rlProfile;
	}

	public ThreadCommentAdapter(Context content) {
		super();
		this.mContext = content;
		mInflater = LayoutInflater.from(mContext);
		comments = new ArrayList<ThreadComment>();
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {

		// Unlike TalkAdapter's getItem, this has no bounds check, so an out-of-range position
		// throws from the list.
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so the layout_ attributes on the row's root are not
			// resolved against a parent at this point.
			view = mInflater.inflate(R.layout.comment_listview_item, null);

			holder.line = (View) view.findViewById(R.id.listview_line);
			holder.portrait = (ImageView) view.findViewById(R.id.iv_image);
			holder.username = (TextView) view.findViewById(R.id.tv_username);
			holder.content = (TextView) view.findViewById(R.id.tv_content);
			holder.date = (TextView) view.findViewById(R.id.tv_date);
			holder.rlProfile = (RelativeLayout) view.findViewById(R.id.rlProfile);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		ThreadComment comment = comments.get(position);
		EEBOUser user = comment.getUser();
		// A new callback is created on each bind; whichever one fires binds the whole list again
		// so the loaded avatar appears.
		holder.portrait.setImageBitmap(WeibaoApplication.mImageCacheManager.get(user.getAvater(), new ImageCacheCallback() {
			
			@Override
			public void refresh(String url, Bitmap bitmap) {
				ThreadCommentAdapter.this.refresh();
			}
		}));
		String time = Utility.getRelativeDate(mContext, comment.getDate());
		holder.date.setText(time);
		holder.username.setText(user.getUsername());
		Utility.setSimpleTweetText(holder.content, Utility.getSimpleTweetText(comment.getContent()), mContext);

		// No divider above the first comment. Every other row shows it, and it is set again each
		// time because rows are recycled.
		if (position == 0) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}

		return view;
	}
	
	public void removeComment(ThreadComment comment) {
		// Removes the first element equal to the given comment by equals(); the list is bound
		// again even when nothing matched.
		comments.remove(comment) ;
		this.refresh();
	}

	protected void refresh() {
		this.notifyDataSetChanged();
	}

	public void refresh(List<ThreadComment> newsList) {
		// A null list leaves both the current comments and the view untouched.
		if (newsList != null) {
			comments.clear();
			for( ThreadComment comment : newsList ){
				if( !comment.isIsremoved() ){
					comments.add( comment );
				}
			}
			
			this.notifyDataSetChanged();
		}
	}

	public void add(List<ThreadComment> comment) {
		if (comment != null) {
			for( ThreadComment comment1 : comment ){
				if( !comment1.isIsremoved() ){
					comments.add( comment1 );
				}
			}
			this.notifyDataSetChanged();
		}
	}

	private String tweetTxt(String name, String txt, String time) {
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(name);
		sBuffer.append(": ");
		sBuffer.append(txt);
		sBuffer.append("(");
		sBuffer.append(time);
		sBuffer.append(")");

		return sBuffer.toString();
	}
}
