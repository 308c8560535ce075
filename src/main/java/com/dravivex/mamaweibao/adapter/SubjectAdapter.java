/*
 * Lists subjects, each with a framed title, a view-count line, an update time, and an optional
 * photo and summary. Text styles and frame backgrounds are applied again on every bind according
 * to Preferences night mode. Photos come from the shared image cache, and a single callback
 * redraws the list when one arrives. refresh(list) copies the given subjects in place of the old
 * ones, add appends, and remove deletes by index. Each of these redraws the list.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.ContentResolver;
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
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Subject;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题
 * 
 */
public class SubjectAdapter extends BaseAdapter implements EBOAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<Subject> subjects;
	/**
	 * A holder kept as a field and reassigned on each getView call, so it refers only to the row
	 * being bound.
	 */
	ViewHolder holder = null;
	
	private ContentResolver mContentResolver;

	public SubjectAdapter(Context content) {
		mContext = content;
		mInflater = LayoutInflater.from(mContext);
		subjects = new ArrayList<Subject>();
		mContentResolver = mContext.getContentResolver();
	}

	@Override
	public int getCount() {
		return subjects.size();
	}

	public Object getItem(int position) {
		if (position >= 0 && position <= getCount() - 1) {
			return subjects.get(position);
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// On first inflation, the holder records each child view and is stored in the row's tag
		// for reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.subject_item, parent,
					false);
			// 边线Line
			holder.frame = (LinearLayout) convertView.findViewById(R.id.subject_frame_layou);
			// 标题Title
			holder.title = (TextView) convertView.findViewById(R.id.tv_subject_title);
			holder.view = (TextView) convertView.findViewById(R.id.tv_subject_viewsum);
			holder.uptime = (TextView) convertView.findViewById(R.id.tv_subject_uptime);
			// 内容摘要Summary
			holder.content = (TextView) convertView.findViewById(R.id.tv_subject_content);
			holder.photo = (ImageView) convertView.findViewById(R.id.iv_subject_photo);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Styles are set on every bind because a reused row may have been styled under the other
		// mode.
		if (Preferences.isNightModel()) {
			holder.frame.setBackgroundResource(R.drawable.subject_frame_bg_night);
			holder.title.setTextAppearance(mContext, R.style.article_title_night);
			holder.view.setTextAppearance(mContext, R.style.subject_summary_night);
			holder.content.setTextAppearance(mContext, R.style.subject_summary_night);
			holder.uptime.setTextAppearance(mContext, R.style.subject_summary_night);
		} else {
			holder.frame.setBackgroundResource(R.drawable.subject_frame_bg);
			holder.title.setTextAppearance(mContext, R.style.article_title);
			holder.view.setTextAppearance(mContext, R.style.subject_summary);
			holder.content.setTextAppearance(mContext, R.style.subject_summary);
			holder.uptime.setTextAppearance(mContext, R.style.subject_summary);
		}

		final Subject subject = subjects.get(position);
		holder.title.setText(subject.getTitle());
		

		// With no image URL the photo is hidden, so a reused row does not show an earlier
		// subject's picture.
		if (!TextUtils.isEmpty(subject.getImgUrl())) {
			holder.photo.setImageBitmap(WeibaoApplication.mImageCacheManager.get(subject.getImgUrl(), photoCallback));
			holder.photo.setVisibility(View.VISIBLE);
		} else {
			holder.photo.setVisibility(View.GONE);
		}

		// An empty description hides the summary view entirely instead of leaving a blank line.
		if (!TextUtils.isEmpty(subject.getDescription())) {
			holder.content.setText(subject.getDescription());
			holder.content.setVisibility(View.VISIBLE);
		} else {
			holder.content.setVisibility(View.GONE);
		}
		holder.uptime.setText(subject.getLastUpdateTime());
		holder.view.setText(subject.getCountInfo());

		return convertView;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Clears the list and copies each element in, so the adapter never holds the caller's list.
	 */
	public void refresh(List<Subject> list) {
		this.subjects.clear();
		for (Subject subject : list) {
			subjects.add(subject);
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends after the current subjects, then redraws.
	 */
	public void add(List<Subject> list) {
		for (Subject article : list) {
			subjects.add(article);
		}
		refresh();
	}

	/**
	 * Removes by index; an index outside the list throws IndexOutOfBoundsException from the list.
	 */
	public void remove(int postion) {
		subjects.remove(postion);
		refresh();
	}

	/**
	 * One shared callback for all photos; any arrival redraws every visible row.
	 */
	private ImageCacheCallback photoCallback = new ImageCacheCallback() {

		@Override
		public void refresh(String cacheKey, Bitmap bitmap) {
			SubjectAdapter.this.refresh();
		}
	};

	/**
	 * Returns the live backing list, so changes made to it appear only after the next refresh.
	 */
	public List<Subject> getArticles() {
		return subjects;
	}

	class ViewHolder {
		private LinearLayout frame;
		private TextView title;
		private ImageView photo;
		private TextView content;
		private TextView view;
		private TextView uptime;
	}

}
