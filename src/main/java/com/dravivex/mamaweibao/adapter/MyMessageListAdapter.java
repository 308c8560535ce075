/*
 * Binds a user's messages to list rows showing avatar, name, relative date, content and article
 * title. The type given to the constructor decides each row's action button: for "comment" it
 * deletes the message after a confirm dialog, otherwise it opens a reply screen. Data enters
 * through refresh(List) or add, and getView reads messageList by position. A deletion goes through
 * delComment, which starts a DelCommentTask and stores the id in delCommentId. The task listener
 * later removes that id from messageList and, if the list becomes empty, swaps the list for the
 * guide image given by setViews.
 */
package com.dravivex.mamaweibao.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.MyMessage;
import com.dravivex.mamaweibao.task.DelCommentTask;
import com.dravivex.mamaweibao.ui.ArticleActivity;
import com.dravivex.mamaweibao.ui.ReplyCommentActivity;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class MyMessageListAdapter extends BaseAdapter implements EBOAdapter {

    /**
     * Called by the image cache once an avatar is available; it ignores the url and bitmap and
     * redraws every row, so each visible row asks the cache again in getView.
     */
    ImageCacheCallback profileCallback = new ImageCacheCallback() {
        @Override
        public void refresh(String url, Bitmap bitmap) {
            MyMessageListAdapter.this.refresh();
        }
    };

    /**
     * Last deletion task started; delComment checks its status so that at most one deletion runs
     * at a time.
     */
    GenericTask mDelCommentTask;

    /**
     * Receives the DelCommentTask result and updates the list, toasts and empty-state views to
     * match it.
     */
    private TaskListener mDelCommentTaskListener = new TaskAdapter() {

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            DelCommentTask dct = (DelCommentTask) task;
            // On success the first message whose id matches delCommentId is removed; the id is
            // the one this task was started with.
            if (dct.isDel()) {
                // Example: with ids [5, 8, 8] and delCommentId 8, only index 1 is removed; when no
                // id matches, the list is left unchanged.
                for (int i = 0; i < messageList.size(); i++) {
                    if (messageList.get(i).getId() == delCommentId) {
                        messageList.remove(i);
                        notifyDataSetChanged();
                        break;
                    }
                }
                Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
                // Uses listView and ivGuid, so setViews must have been called before a deletion
                // can empty the list.
                if (getCount() == 0) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setVisibility(View.GONE);
                            ivGuid.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else {
                // When the task reports no deletion, the user is told and may try again.
                Toast.makeText(context, "删除失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public String getName() {
            return "DelCommentTask";
        }
    };

    /**
     * Backing list read by getCount and getView and changed by refresh, add and the delete
     * listener; its contents are replaced but the list object itself stays the same.
     */
    private List<MyMessage> messageList;
    private Activity context;
    /**
     * Compared with "comment" on every bind and click, so it must not be null; any other value
     * gives each row a reply button instead of a delete button.
     */
    private String type;
    private ListView listView;
    private ImageView ivGuid;
    /**
     * Id of the message the running deletion targets, written by delComment and read by the task
     * listener.
     */
    private long delCommentId;

    public MyMessageListAdapter(Activity context, String type) {
        this.context = context;
        messageList = new ArrayList<MyMessage>();
        this.type = type;
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final Holder holder;
        // A recycled row keeps its Holder in the tag, so the view lookups run only when a row is
        // first inflated.
        if (v == null) {
            holder = new Holder();
            v = LayoutInflater.from(context).inflate(R.layout.my_message_lv_item, null);
            holder.ivImage = (ImageView) v.findViewById(R.id.iv_image);
            holder.ivDelMsg = (ImageView) v.findViewById(R.id.iv_del_msg);
            holder.tvUserName = (TextView) v.findViewById(R.id.tv_username);
            holder.tvDate = (TextView) v.findViewById(R.id.tv_date);
            holder.tvContent = (TextView) v.findViewById(R.id.tv_content);
            holder.tvArticleTitle = (TextView) v.findViewById(R.id.tv_article_title);
            holder.titleView = v.findViewById(R.id.ll_msg_title);
            holder.llBg = v.findViewById(R.id.ll_bg);
            holder.line = v.findViewById(R.id.line);
            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }
        final MyMessage bean = messageList.get(position);
        holder.tvContent.setText(bean.getContent());
        holder.tvUserName.setText(bean.getUserName());
        holder.tvDate.setText(Utility.getRelativeDate(context, bean.getAddDt()));
        holder.tvArticleTitle.setText(bean.getArticleTitle());
        // The button icon is set on every bind because a recycled row may come from an adapter
        // state with a different type.
        if (type.equals("comment")) {
            holder.ivDelMsg.setImageResource(R.drawable.del_msg_btn);
        } else {
            holder.ivDelMsg.setImageResource(R.drawable.comment_msg_btn);
        }
        // The listener is replaced on every bind so it captures this row's bean; a recycled row
        // would otherwise act on the message it showed before.
        holder.ivDelMsg.setOnClickListener(new View.OnClickListener() {
            private Dialog dialog;

            @Override
            public void onClick(View arg0) {
                if (type.equals("comment")) {
                    // The dialog is stored in the field before its confirm button can be pressed,
                    // so the inner listener can dismiss it after starting the deletion.
                    dialog = Utility.createConfirmDialog(context, "确定要删除评论？",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    delComment(bean.getId());
                                    dialog.dismiss();
                                }
                            });
                } else {
                    // The reply screen gets the sender name, the message id as replyid and the
                    // article id as commentid, marked as an article comment coming from the
                    // message list.
                    Intent intent = new Intent(context, ReplyCommentActivity.class);
                    intent.putExtra("username", bean.getUserName());
                    intent.putExtra("replyid", Long.valueOf(bean.getId()));
                    intent.putExtra("commenttype", "article");
                    intent.putExtra("commentid", Long.valueOf(bean.getArticleId()));
                    intent.putExtra("isMessage", true);
                    // Request code 0; the reply screen's result goes back to the hosting activity,
                    // not to this adapter.
                    context.startActivityForResult(intent, 0);
                }
            }
        });
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ArticleActivity.class);
                intent.putExtra("artid", bean.getArticleId());
                intent.setAction("ACTION.MMQ.ARTICLE");
                context.startActivity(intent);
            }
        });
        // An empty or null avatar url falls back to the app icon; otherwise the cached bitmap is
        // fetched with profileCallback, so a later load redraws the list.
        String imageUrl = bean.getUserAvtar();
        if (!TextUtils.isEmpty(imageUrl)) {
            Bitmap bm = WeibaoApplication.mImageCacheManager.get(imageUrl, profileCallback);
            holder.ivImage.setImageBitmap(Utility.getBigRoundedCornerBitmap(bm));
        } else {
            holder.ivImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon));
        }
        // All colors are set on every bind so that a recycled row does not keep colors from the
        // other display mode.
        if (Preferences.isNightModel()) {
            holder.tvUserName.setTextColor(context.getResources().getColor(R.color.night_title));
            holder.tvDate.setTextColor(context.getResources().getColor(R.color.night_content));
            holder.tvContent.setTextColor(context.getResources().getColor(R.color.night_content));
            holder.tvArticleTitle
                    .setTextColor(context.getResources().getColor(R.color.night_content));
            holder.llBg.setBackgroundColor(context.getResources().getColor(R.color.night_edit_bg));
            holder.line.setBackgroundResource(R.drawable.night_divider);
        } else {
            holder.tvUserName.setTextColor(context.getResources().getColor(R.color.black));
            holder.tvDate.setTextColor(context.getResources().getColor(R.color.gray));
            holder.tvContent.setTextColor(context.getResources().getColor(R.color.black));
            holder.tvArticleTitle.setTextColor(context.getResources().getColor(R.color.black));
            holder.llBg.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.line.setBackgroundResource(R.drawable.line);
        }
        return v;
    }

    /**
     * Gives the adapter the list and the guide image it toggles when the last message is deleted.
     */
    public void setViews(ListView listView, ImageView ivGuid) {
        this.listView = listView;
        this.ivGuid = ivGuid;
    }

    /**
     * Records the id only when a task is started, so delCommentId always matches the running
     * task; a call made while a task is running is skipped.
     */
    private void delComment(long id) {
        if (mDelCommentTask == null || mDelCommentTask.getStatus() != AsyncTask.Status.RUNNING) {
            delCommentId = id;
            TaskParams params = new TaskParams();
            params.put("id", String.valueOf(id));
            params.put("type", "article");
            mDelCommentTask = new DelCommentTask(context);
            mDelCommentTask.setListener(mDelCommentTaskListener);
            mDelCommentTask.execute(params);
        } else {
            Toast.makeText(context, "请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Replaces all messages with the given list, so a list shared with the caller is copied into
     * messageList rather than kept.
     */
    public void refresh(List<MyMessage> list) {
        messageList.clear();
        messageList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends a page of messages after the current ones and redraws.
     */
    public void add(List<MyMessage> list) {
        messageList.addAll(list);
        refresh();
    }

    /**
     * Caches the row's views, looked up once at inflation and reused on each rebind.
     */
    class Holder {
        public ImageView ivImage;
        public TextView tvUserName;
        public TextView tvDate;
        public TextView tvContent;
        public TextView tvArticleTitle;
        public ImageView ivDelMsg;
        public View titleView;
        public View llBg;
        public View line;
    }

}
