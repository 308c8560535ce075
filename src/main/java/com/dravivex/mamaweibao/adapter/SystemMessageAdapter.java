/*
 * Shows system messages, each with the sender's name, avatar, content and relative time. A delete
 * path removes a message by id once DelCommentTask reports success. When that leaves the list
 * empty, the list view is hidden and a guide image is shown, which means setViews must be called
 * first. refresh(list) replaces the messages, and add puts new ones at the top.
 */
package com.dravivex.mamaweibao.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.entity.SystemMessage;
import com.dravivex.mamaweibao.task.DelCommentTask;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageAdapter extends BaseAdapter implements EBOAdapter{
	
	private List<SystemMessage> messageList;
	private Activity context;
	private ListView listView;
	/**
	 * The guide image that replaces the list when the last message is deleted; it is set through
	 * setViews.
	 */
	private ImageView ivGuid;
	GenericTask mDelCommentTask;
	/**
	 * The id of the delete in flight; the listener matches rows against it.
	 */
	private long delCommentId;

	public SystemMessageAdapter(Activity context) {
		this.context = context;
		this.messageList = new ArrayList<SystemMessage>();
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers cannot fetch messages through the adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		if (view == null) {
			holder = new Holder();
			view = LayoutInflater.from(context).inflate(R.layout.system_message_list_item, null);
			holder.ivImage = (ImageView) view.findViewById(R.id.iv_user_avtar);
			holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
			holder.tvDate = (TextView) view.findViewById(R.id.tv_time);
			holder.tvContent = (TextView) view.findViewById(R.id.tv_action_message);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		final SystemMessage bean = messageList.get(position);
		holder.tvContent.setText(bean.getContent());
		// An empty sender name is shown as "我" instead of a blank label.
		if (TextUtils.isEmpty(bean.getFromUser().getUsername())) {
			holder.tvUserName.setText("我");
		} else {
			holder.tvUserName.setText(bean.getFromUser().getUsername());
		}
		holder.tvDate.setText(Utility.getRelativeDate(context, bean.getDate()));

		final String imageUrl = bean.getFromUser().getAvater();
		if (!TextUtils.isEmpty(imageUrl)) {

			// Shows whatever the cache has now; profileCallback redraws the list once the avatar
			// loads.
			Bitmap bm = WeibaoApplication.mImageCacheManager.get(imageUrl, profileCallback);
			holder.ivImage.setImageBitmap(bm);
		} else {
			// With no avatar URL, a bundled default picture is shown instead.
			holder.ivImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_user));
		}
		
		return view;
	}
	
	public void setViews(ListView listView, ImageView ivGuid) {
		this.listView = listView;
		this.ivGuid = ivGuid;
	}
	
	/**
	 * Allows one delete at a time, and the type parameter is always "article".
	 */
	private void delComment(long id) {
		if (mDelCommentTask != null
				&& mDelCommentTask.getStatus() == AsyncTask.Status.RUNNING) {
			// a delete is already running
		} else {
			this.delCommentId = id;
			TaskParams params = new TaskParams();
			params.put("id", String.valueOf(id));
			params.put("type", "article");
			mDelCommentTask = new DelCommentTask(context);
			mDelCommentTask.setListener(mDelCommentTaskListener);
			mDelCommentTask.execute(params);
		}
	}

	private TaskListener mDelCommentTaskListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			DelCommentTask dct = (DelCommentTask) task;
			if (dct.isDel()) {
				// Finds the row by message id rather than by position, and removes only the first
				// match.
				for (int i = 0; i < messageList.size(); i++) {
					if (messageList.get(i).getId() == delCommentId) {
						messageList.remove(i);
						notifyDataSetChanged();
						break;
					}
				}
				Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
				// Once the last message is gone, the list is swapped for the guide image on the UI
				// thread. This uses the views from setViews.
				if (getCount() == 0) {
					context.runOnUiThread(new Runnable() {
						public void run() {
							listView.setVisibility(View.GONE);
							ivGuid.setVisibility(View.VISIBLE);
						}
					});
				} 
			} else {
				// When the delete fails, the user is told and may try again.
				Toast.makeText(context, "删除失败", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public String getName() {
			return "DelCommentTask";
		}

	};
	
	@Override
	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Clears the list and copies the given messages, so the caller's list is not held.
	 */
	public void refresh(List<SystemMessage> list) {
		messageList.clear();
		messageList.addAll(list);
		notifyDataSetChanged();
	}

	public void add(List<SystemMessage> list) {
		// Inserts the new messages at index 0. For example, with [a, b] present, add([c, d]) gives
		// [c, d, a, b].
		messageList.addAll(0, list);
		refresh();
	}

	ImageCacheCallback profileCallback = new ImageCacheCallback() {
		@Override
		public void refresh(String cacheKey, Bitmap bitmap) {

			SystemMessageAdapter.this.refresh();

		}

	};

	class Holder {
		public ImageView ivImage;
		public TextView tvUserName;
		public TextView tvDate;
		public TextView tvContent;
		public View line;
	}
}
