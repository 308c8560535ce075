/*
 * Lists interview sessions, each with a title, a scheduled time, a description, the names of its
 * hosts and a status label. Every bind reapplies the text styles, rebuilds the host row from
 * scratch and picks the status background and text from the status number. refresh(List) and add
 * copy entries in and remove deletes one by position, and each then calls notifyDataSetChanged.
 * getInterviews returns the live backing list, so callers who change it must call refresh
 * themselves.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.entity.Guest;
import com.dravivex.mamaweibao.entity.Interview;

import java.util.ArrayList;
import java.util.List;

public class InterviewAdapter extends BaseAdapter implements EBOAdapter {
	private Context mContext;
	private List<Interview> interviews;
	private LayoutInflater mInflater;

	public InterviewAdapter(Context content) {
		this.mContext = content;
		mInflater = LayoutInflater.from(this.mContext);
		this.interviews = new ArrayList<Interview>();
	}

	@Override
	public int getCount() {
		return interviews.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return position >= 0 && position <= this.getCount() - 1 ? interviews
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	ViewHolder holder = null;

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.interview_item, parent, false);
			holder.title = (TextView) view
					.findViewById(R.id.tv_interview_title);
			holder.date = (TextView) view.findViewById(R.id.tv_interview_time);
			holder.guest = (TextView) view
					.findViewById(R.id.tv_interview_guest);
			holder.guestLayout = (LinearLayout) view
					.findViewById(R.id.ll_interview_host);
			holder.state = (TextView) view.findViewById(R.id.tv_interview_state);
			holder.description = (TextView) view.findViewById(R.id.tv_interview_description);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Interview interview = interviews.get(position);
		// The styles are applied before the text is set, and they are applied on every bind rather
		// than once at inflation.
		holder.date.setTextAppearance(mContext, R.style.article_meta);
		holder.guest.setTextAppearance(mContext,
				R.style.article_meta);
		holder.description.setTextAppearance(mContext,
				R.style.article_summary);

		holder.title.setText(interview.getTitle());
		holder.date.setText(interview.getScheduledt());
		holder.description.setText(interview.getDescription());
		// If building the host row throws, the exception is printed, the row keeps whatever hosts
		// were already added, and the status is still set below.
		try {
			// Clearing comes first; without it, a recycled row would keep its previous interview's
			// hosts and add more after them.
			holder.guestLayout.removeAllViews();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.rightMargin = 5;
			for (int i = 0; i < interview.getGuests().size(); i++) {
				Guest guest = (Guest) interview.getGuests().get(i);
				// 只显示主持人信息
				if (2 == guest.getType()) {
					holder.guestLayout.addView(buildHost(guest));
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Status 2 (DIALOG_STATE_OPEN) and status 1 (DIALOG_STATE_BEGIN) share the open background
		// but use different text. Any other value, including 3 (DIALOG_STATE_CLOSED), gets the
		// closed background and text.
		int state = interview.getStatus();
		if (2 == state) {
			holder.state.setBackgroundResource(R.drawable.event_open);
			holder.state.setText(R.string.dialog_state_open);
		} else if (1 == state) {
			holder.state.setBackgroundResource(R.drawable.event_open);
			holder.state.setText(R.string.dialog_state_begin);
		} else {
			holder.state.setBackgroundResource(R.drawable.event_close);
			holder.state.setText(R.string.dialog_state_close);
		}

		return view;
	}

	/**
	 * These constants hold the same numbers that getView compares the status against.
	 */
	public static final int DIALOG_STATE_BEGIN = 1; // 即将开始
	public static final int DIALOG_STATE_OPEN = 2; // 进行中
	public static final int DIALOG_STATE_CLOSED = 3; // 已结束

	@Override
	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Copies entries one at a time, so the adapter holds exactly the given interviews.
	 */
	public void refresh(List<Interview> list) {
		interviews.clear();
		for (Interview interview : list) {
			interviews.add(interview);
		}
		refresh();
	}

	public void add(List<Interview> list) {
		for (Interview interview : list) {
			interviews.add(interview);
		}
		refresh();
	}

	/**
	 * An out-of-range position throws from ArrayList.remove.
	 */
	public void remove(int postion) {
		interviews.remove(postion);
		refresh();
	}

	/**
	 * Returns the backing list itself, not a copy.
	 */
	public List<Interview> getInterviews() {
		return interviews;
	}

	class ViewHolder {
		private TextView title;
		private TextView date;
		private TextView guest;
		private TextView state;
		private LinearLayout guestLayout;
		private TextView description;

	}

	/**
	 * Builds a plain black TextView showing the guest's name, with the vip drawable at its end
	 * when the guest is verified. It is declared to throw Exception, which is why getView calls it
	 * inside a try.
	 */
	private TextView buildHost(final Guest author) throws Exception {
		TextView tv = new TextView(mContext);
		tv.setText(author.getName());
		tv.setTextColor(Color.BLACK);
		if (author.isVerified())
			tv.setCompoundDrawablesWithIntrinsicBounds(
					null,
					null,
					mContext.getResources().getDrawable(
							R.drawable.vip), null);
		else
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		return tv;
	}
}
