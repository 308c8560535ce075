/*
 * Shows the comments of a thread or dialog as list rows, each with the author's avatar, the
 * author's name before the text, and a relative date. The action button on each row does one of
 * two things. If the row's author is the signed-in user from Preferences, it deletes the comment
 * after the user confirms. Otherwise it opens a reply screen, or the new-account screen when no
 * account is set. Rows come in through refresh(list) or add(list), and both drop removed comments.
 * A delete runs through delComment, which allows one DelCommentTask at a time and removes the
 * recorded row when the listener sees success.
 */
package com.dravivex.mamaweibao.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.EEBOUser;
import com.dravivex.mamaweibao.entity.ThreadComment;
import com.dravivex.mamaweibao.task.DelCommentTask;
import com.dravivex.mamaweibao.ui.NewAccountActivity;
import com.dravivex.mamaweibao.ui.ReplyCommentActivity;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class StatusCommentAdapter extends BaseAdapter {
	private Activity mContext;
	private LayoutInflater mInflater;
	private List<ThreadComment> comments;
	/**
	 * Sent both in the reply intent and as the "type" parameter of a delete; it stays null until
	 * setType is called.
	 */
	private String type;
	/**
	 * Passed to the reply intent; it stays 0 until setType supplies an id.
	 */
	private int forumOrDialogId = 0;

	/**
	 * The most recently started delete task, kept so delComment can refuse a second delete while
	 * this one is still running.
	 */
	GenericTask mDelCommentTask;
	
	/**
	 * The id and row of the delete in flight; the listener removes the row at delPostion when the
	 * server confirms.
	 */
	long delCommentId = 0;
	int delPostion = 0;

	public StatusCommentAdapter(Activity content) {
		mContext = content;
		mInflater = LayoutInflater.from(mContext);
		this.comments = new ArrayList<ThreadComment>();
	}

	public void setType(String type, int id){
		this.type = type;
		this.forumOrDialogId = id;
	}
	
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int item) {
		return comments.get(item);
	}

	@Override
	public long getItemId(int id) {
		// The row id is the position itself, so ids change when rows shift.
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are reused through the holder stored in the tag, so every field below must be set
		// again on each bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.status_comment_listview_item, null);

			holder.line = convertView.findViewById(R.id.listview_line);
			holder.portrait = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.btnAction = (ImageView) convertView.findViewById(R.id.iv_action);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.rlProfile = (RelativeLayout) convertView.findViewById(R.id.rlProfile);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ThreadComment comment = comments.get(position);
		final EEBOUser user = comment.getUser();

		// Shows whatever bitmap the cache has now; when the image arrives later, the callback
		// redraws the whole list so this row picks it up.
		holder.portrait.setImageBitmap(WeibaoApplication.mImageCacheManager.get(user.getAvater(), new ImageCacheCallback() {
			@Override
			public void refresh(String url, Bitmap bitmap) {
				StatusCommentAdapter.this.refresh();
			}
		}));

		String time = Utility.getRelativeDate(mContext, comment.getDate());
		// The date is wrapped in parentheses, for example "(" + time + ")".
		holder.date.setText("(" + time + ")");
		// The author's name and a full-width colon go before the comment text, and both are passed
		// through the tweet-text formatting helpers.
		Utility.setSimpleTweetText(holder.content, Utility.getSimpleTweetText(user.getUsername() + "：" + comment.getContent()), mContext);
		
		// The icon uses the same name comparison as the click handler, so a delete icon appears
		// only on the user's own comments.
		if (user.getUsername().equals(Preferences.getSnsUserName())) {
			holder.btnAction.setImageResource(R.drawable.del_comment_btn);
		} else {
			holder.btnAction.setImageResource(R.drawable.add_comment_btn);
		}
		holder.btnAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The comparison runs again at click time, so it reads the signed-in name as it is
				// then.
				if (user.getUsername().equals(Preferences.getSnsUserName())) {
					new AlertDialog.Builder(mContext)
				      .setTitle("提示")
				      .setMessage("确认删除 ?")
				      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int which) { 
				        	  // Passes the comment id and the row position captured when this row
				        	  // was bound.
				        	  delComment(comment.getId(), position);
				          }
				      })
				      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int which) { 
				              // do nothing
				          }
				      })
				      .create().show();
				} else {
					// A null SNS type means no account is set, so the user is sent to create one
					// instead of replying.
					if (Preferences.getSnsType() != null) {
						Intent intent = ReplyCommentActivity.createThreadReplyIntent(mContext, forumOrDialogId, comment.getId(), 
								comment.getThread_id(), type, user.getUsername());
						// The reply's result returns to the host activity under request code 100.
						mContext.startActivityForResult(intent, 100);
					} else {
						mContext.startActivity(new Intent(mContext, NewAccountActivity.class));
					}
				}
				
			}
			
		});

		// The divider is hidden on the first row so no line is drawn above the top comment.
		if(position==0)
			holder.line.setVisibility(View.GONE);
		else
			holder.line.setVisibility(View.VISIBLE);

		return convertView;
	}

	protected void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Replaces all rows; a null list leaves the current rows in place. For example, given three
	 * comments of which one is marked removed, two rows remain.
	 */
	public void refresh(List<ThreadComment> comments) {
		if (null != comments) {
			this.comments.clear();
			for (ThreadComment c : comments) {
				if (!c.isIsremoved()) {
					this.comments.add(c);
				}
			}
			refresh();
		}
	}

	/**
	 * Appends after the existing rows with the same removed-comment filter; a null list is
	 * ignored.
	 */
	public void add(List<ThreadComment> comments) {
		if (null != comments) {
			for (ThreadComment c : comments) {
				if (!c.isIsremoved()) {
					this.comments.add(c);
				}
			}
			refresh();
		}
	}

	/**
	 * Builds "name: txt(time)"; for example, name "a", txt "hi" and time "1m" give "a: hi(1m)".
	 */
	private String tweetTxt(String name, String txt, String time){
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(name);
		sBuffer.append(": ");
		sBuffer.append(txt);
		sBuffer.append("(");
		sBuffer.append(time);
		sBuffer.append(")");
		return sBuffer.toString();
	}
	
	private TaskListener mDelCommentTaskListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// When the server reports no deletion, the user is told and may try again.
			DelCommentTask dct = (DelCommentTask) task;
			// On failure the rows are left untouched.
			if (!dct.isDel()) {
				Toast.makeText(mContext, "删除失败", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
				// Removes by the position saved in delComment, not by comment id.
				comments.remove(delPostion);
				notifyDataSetChanged();
			}
		}

		@Override
		public String getName() {
			return "DelCommentTask";
		}

	};
	
	/**
	 * The id and position are recorded only when a task starts, so they always belong to the
	 * running delete; a request made while one runs is dropped.
	 */
	private void delComment(long id, int position) {
		if (mDelCommentTask != null
				&& mDelCommentTask.getStatus() == AsyncTask.Status.RUNNING) {
			// a delete is already running
		} else {
			// The id and position are stored before execute so the listener can read them when the
			// task finishes.
			this.delCommentId = id;
			this.delPostion = position;
			TaskParams params = new TaskParams();
			params.put("id", String.valueOf(id));
			params.put("type", type);
			mDelCommentTask = new DelCommentTask(mContext);
			mDelCommentTask.setListener(mDelCommentTaskListener);
			mDelCommentTask.execute(params);
		}
	}
	class ViewHolder {
		ImageView portrait;
		ImageView btnAction;
		TextView content;
		TextView date;
		View line;

		RelativeLayout rlProfile;
	}

}
