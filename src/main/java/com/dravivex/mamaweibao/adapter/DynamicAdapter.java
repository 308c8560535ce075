/*
 * Renders a list of activity entries, each with an avatar, a user name, an action text, an
 * optional action message, a relative date and content in one of two layouts picked by the entry's
 * template number. An optional banner ad is also shown on the first row. Data comes in through
 * refresh(List), which replaces the list, through add, which appends, and through refreshAd, which
 * sets the ad; each one ends in notifyDataSetChanged so getView binds the rows again. Avatars come
 * from the shared image cache, whose callback redraws the list once a bitmap arrives, while
 * content images go through Universal Image Loader. The first action on an entry turns into either
 * a delete button that runs a background task or a reply button that opens a reply screen.
 */
package com.dravivex.mamaweibao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.IntentUriExtract;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Dynamic;
import com.dravivex.mamaweibao.entity.DynamicAction;
import com.dravivex.mamaweibao.entity.Message;
import com.dravivex.mamaweibao.task.DoActionTask;
import com.dravivex.mamaweibao.ui.ReplyActivity;
import com.dravivex.task.GenericTask;
import com.dravivex.task.TaskAdapter;
import com.dravivex.task.TaskListener;
import com.dravivex.task.TaskParams;
import com.dravivex.task.TaskResult;
import com.dravivex.util.Utility;
import com.dravivex.widget.ad.AdUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class DynamicAdapter extends BaseAdapter implements EBOAdapter {
    /**
     * When true, every row shows a fixed label in place of the entry's user name. Setting it does
     * not redraw anything, so rows already on screen change only at the next refresh.
     */
    private boolean isMyDynamic = false;
    /**
     * Held as an Activity because the reply screen and link handling are started from it; it also
     * supplies resources and the inflater.
     */
    private Activity context;
    /**
     * Backing list, created empty and owned by the adapter. refresh and add copy the callers'
     * entries into it, so later changes to a caller's list do not show here.
     */
    private List<Dynamic> dynamics;
    /**
     * Banner ad for the row at index 0; null means no banner.
     */
    private Ad ad;
    private long delDynamicId;
    /**
     * The most recent delete task, kept so doAction can skip starting a new one while it is still
     * running.
     */
    GenericTask doActionTask;

    public DynamicAdapter(Activity context) {
        super();
        this.context = context;
        this.dynamics = new ArrayList<Dynamic>();
    }

    @Override
    public int getCount() {
        // The ad does not add a row of its own, so the count is just the number of entries.
        return dynamics.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        final Holder holder;
        // A view is inflated only when there is none to reuse; the holder stored in its tag saves
        // the findViewById lookups on later binds.
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(context).inflate(
                    R.layout.dynamic_list_item, null);
            holder.adView = view.findViewById(R.id.include_adbar);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.ivUserAvatar = (ImageView) view.findViewById(R.id.iv_user_avtar);
            holder.btnDynamicAction = (ImageView) view
                    .findViewById(R.id.btn_dynamic_action);
            holder.tvAction = (TextView) view.findViewById(R.id.tv_action);
            holder.tvActionMessage = (TextView) view
                    .findViewById(R.id.tv_action_message);
            holder.template1View = view.findViewById(R.id.ll_template1);
            holder.template2View = view.findViewById(R.id.ll_template2);
            holder.tvContent1 = (TextView) view.findViewById(R.id.tv_content1);
            holder.tvContent2 = (TextView) view.findViewById(R.id.tv_content2);
            holder.ivContentIcon = (ImageView) view.findViewById(R.id.iv_content_icon);
            holder.ivContentImage = (ImageView) view
                    .findViewById(R.id.iv_content_image);
            holder.tvDate = (TextView) view.findViewById(R.id.tv_time);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        final Dynamic bean = dynamics.get(index);
        // The ad shares row 0 with the first entry. Every other row hides the ad view so that a
        // recycled view that was once row 0 does not show the banner somewhere else.
        if (index == 0 && ad != null) {
            AdUtil.showBannerAd(context, ad, holder.adView);
        } else {
            holder.adView.setVisibility(View.GONE);
        }
        // Only the first action in the entry's list drives the button; any later actions are
        // ignored.
        if (bean.getDynamicActions() != null
                && bean.getDynamicActions().size() > 0) {
            final DynamicAction dynamicAction = (DynamicAction) bean.getDynamicActions().get(0);
            // Made visible first because a recycled view may have hidden it; the branches below
            // hide it again where needed.
            holder.btnDynamicAction.setVisibility(View.VISIBLE);
            // An action named neither delete nor reply hides the button.
            if ("delete".equals(dynamicAction.getName())) {
                holder.btnDynamicAction.setImageResource(R.drawable.del_msg_btn);
                holder.btnDynamicAction
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Passes the action's url to doAction, which ignores the tap while
                                // an earlier delete task is still running.
                                doAction(dynamicAction.getUrl());
                            }
                        });
            } else if ("reply".equals(dynamicAction.getName())) {
                holder.btnDynamicAction
                        .setImageResource(R.drawable.ic_reply_comment);
                holder.btnDynamicAction
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The reply screen receives the whole action object and the
                                // entry's user name as extras.
                                Intent intent = new Intent(context,
                                        ReplyActivity.class);
                                intent.putExtra("dynamic_action", dynamicAction);
                                intent.putExtra("user_name", bean.getUserName());
                                context.startActivity(intent);
                            }

                        });
            } else {
                holder.btnDynamicAction.setVisibility(View.GONE);
            }
        } else {
            holder.btnDynamicAction.setVisibility(View.GONE);
        }
        String imageUrl = bean.getUserAvtar();
        if (!TextUtils.isEmpty(imageUrl)) {
            // The cache hands back the bitmap it currently holds. When a load finishes,
            // profileCallback redraws the list, so this row calls get again and picks up the
            // loaded image.
            Bitmap bm = WeibaoApplication.mImageCacheManager
                    .get(imageUrl, profileCallback);
            holder.ivUserAvatar.setImageBitmap(bm);
        } else {
            // Entries with an empty avatar url fall back to the app icon.
            holder.ivUserAvatar.setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.icon));
        }
        if(isMyDynamic)
            holder.tvUserName.setText("我");
        else
            holder.tvUserName.setText(bean.getUserName());
        holder.tvAction.setText(bean.getAction());
        // The message view is hidden when the message is empty, so a recycled row does not keep
        // the previous entry's message.
        if (!TextUtils.isEmpty(bean.getActionMessage())) {
            holder.tvActionMessage.setText(bean.getActionMessage());
            holder.tvActionMessage.setVisibility(View.VISIBLE);
        } else {
            holder.tvActionMessage.setVisibility(View.GONE);
        }
        holder.tvDate.setText(Utility.getRelativeDate(context, bean.getDate()));
        // Both template containers get the same handler, which parses the entry's link into a Uri
        // and passes it on with the value 100. The handler is set again on every bind so that it
        // captures this row's entry rather than the entry a recycled view last showed.
        holder.template1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                IntentUriExtract.extractIntentUri(context,
                        Uri.parse(bean.getLink()), 100);
            }
        });
        holder.template2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                IntentUriExtract.extractIntentUri(context,
                        Uri.parse(bean.getLink()), 100);
            }
        });
        // Template 1 fills the first container with the text and the small icon view, and template
        // 2 fills the second container with the text and the larger image view; whichever
        // container is not used is hidden.
        if (bean.getTemplate() == 1) {
            holder.template1View.setVisibility(View.VISIBLE);
            holder.template2View.setVisibility(View.GONE);
            holder.tvContent1.setText(bean.getContent());
            if (!TextUtils.isEmpty(bean.getImageUrl())) {
                holder.ivContentIcon.setVisibility(View.VISIBLE);
                // Setting the placeholder on start keeps a recycled view's old picture off screen
                // while loading; completion sets the bitmap, and a failure or cancel leaves the
                // placeholder in place.
                ImageLoader.getInstance().displayImage(bean.getImageUrl(),
                        holder.ivContentIcon, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri,
                                                         View view) {
                                holder.ivContentIcon
                                        .setImageResource(R.drawable.profile_frame);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri,
                                                        View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap bm) {
                                holder.ivContentIcon.setImageBitmap(bm);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri,
                                                           View view) {

                            }
                        });
            } else {
                holder.ivContentIcon.setVisibility(View.GONE);
            }

        } else if (bean.getTemplate() == 2) {
            holder.template1View.setVisibility(View.GONE);
            holder.template2View.setVisibility(View.VISIBLE);
            holder.tvContent2.setText(bean.getContent());
            if (!TextUtils.isEmpty(bean.getImageUrl())) {
                holder.ivContentImage.setVisibility(View.VISIBLE);
                // Loads the same way as the template 1 icon, but into the image view.
                ImageLoader.getInstance().displayImage(bean.getImageUrl(),
                        holder.ivContentImage, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri,
                                                         View view) {
                                holder.ivContentImage
                                        .setImageResource(R.drawable.profile_frame);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri,
                                                        View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap bm) {
                                holder.ivContentImage.setImageBitmap(bm);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri,
                                                           View view) {

                            }
                        });
            } else {
                holder.ivContentImage.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void refresh() {
        // The EBOAdapter refresh just binds the visible rows again from the current list.
        notifyDataSetChanged();
    }

    /**
     * A null ad removes the banner from row 0 on the next draw.
     */
    public void refreshAd(Ad ad) {
        this.ad = ad;
        notifyDataSetChanged();
    }

    public void setIsMyDynamic(boolean isMyDynamic) {
        this.isMyDynamic = isMyDynamic;
    }

    /**
     * Clears and then copies, so the adapter ends with exactly the given entries; an empty list
     * leaves it empty, and a null list throws from addAll.
     */
    public void refresh(List<Dynamic> list) {
        dynamics.clear();
        dynamics.addAll(list);
        refresh();
    }

    /**
     * Appends after the existing entries without filtering out duplicates.
     */
    public void add(List<Dynamic> list) {
        dynamics.addAll(list);
        refresh();
    }

    /**
     * Called by the image cache when an avatar finishes loading. It redraws the whole list rather
     * than the one row, and getView then reads the bitmap that is now cached.
     */
    ImageCacheCallback profileCallback = new ImageCacheCallback() {
        @Override
        public void refresh(String url, Bitmap bitmap) {
            DynamicAdapter.this.refresh();
        }

    };

    private void doAction(String url) {
        // A new task starts when none exists or the last one is pending or finished; a tap while
        // one is RUNNING does nothing.
        if (doActionTask == null
                || doActionTask.getStatus() != AsyncTask.Status.RUNNING) {
            TaskParams params = new TaskParams();
            // The action type is fixed to delete because only the delete button calls this method.
            params.put("action_type", "delete");
            params.put("url", url);
            doActionTask = new DoActionTask(context);
            doActionTask.setListener(mDoActionTaskListener);
            doActionTask.execute(params);
        }
    }

    /**
     * When the task finishes, the message it got back is shown as a centered toast.
     */
    private TaskListener mDoActionTaskListener = new TaskAdapter() {

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            DoActionTask dat = (DoActionTask) task;
            Message msg = dat.getMessage();
            showToastCenter(msg.getMsg());
        }

        @Override
        public String getName() {
            return "DoActionTask";
        }

    };

    protected void showToastCenter(String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        // Centers the toast on screen instead of using the default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Caches the child views of one inflated row; it is attached through setTag and read back when
     * the view is recycled.
     */
    class Holder {
        public View adView;
        public TextView tvUserName;
        public ImageView ivUserAvatar;
        public ImageView btnDynamicAction;
        public TextView tvAction;
        public TextView tvActionMessage;
        public View template1View;
        public View template2View;
        public TextView tvContent1;
        public TextView tvContent2;
        public ImageView ivContentIcon;
        public ImageView ivContentImage;
        public TextView tvDate;
    }

}
