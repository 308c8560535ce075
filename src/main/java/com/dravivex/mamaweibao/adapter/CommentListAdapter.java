/*
 * Keeps its own list of Comment objects. refresh replaces the list, add appends a page,
 * addOneComment prepends and removeComment deletes, and each one calls notifyDataSetChanged.
 * getView binds a row through a cached ViewHolder. Avatars come from the shared LazyImageLoader,
 * and whenever any avatar finishes loading the whole list is redrawn. The list has no locking, so
 * the mutators are meant for the UI thread, where the loader's callbacks also arrive.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.entity.Comment;
import com.dravivex.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments of an article or 微报 item (CommentActivity), in the row layout of
 * ThreadCommentAdapter; the divider is hidden above the first row.
 */
public class CommentListAdapter extends BaseAdapter {

    /**
     * Used for relative dates and for formatting the comment text on every bind.
     */
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<Comment> comments = new ArrayList<Comment>();

    /**
     * One instance serves all rows. LazyImageLoader adds a callback to a URL's waiting list only
     * once, so a redraw happens once per loaded URL. The rebind then finds the bitmap in the
     * cache.
     */
    private final ImageCacheCallback avatarCallback = new ImageCacheCallback() {
        @Override
        public void refresh(String url, Bitmap bitmap) {
            notifyDataSetChanged();
        }
    };

    static class ViewHolder {
        ImageView portrait;
        TextView username;
        TextView date;
        TextView content;
        View line;
    }

    public CommentListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when addOneComment prepends.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // With a null parent, the layout_ attributes on the row's root view are not applied.
            view = mInflater.inflate(R.layout.comment_listview_item, null);
            holder = new ViewHolder();
            holder.line = view.findViewById(R.id.listview_line);
            holder.portrait = (ImageView) view.findViewById(R.id.iv_image);
            holder.username = (TextView) view.findViewById(R.id.tv_username);
            holder.content = (TextView) view.findViewById(R.id.tv_content);
            holder.date = (TextView) view.findViewById(R.id.tv_date);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Comment comment = comments.get(position);
        // Shows the cached avatar or the avatar placeholder at once; when the load finishes,
        // avatarCallback redraws the row.
        holder.portrait.setImageBitmap(WeibaoApplication.mImageCacheManager.get(comment.getAvatar(), avatarCallback));
        holder.username.setText(comment.getUserName());
        holder.date.setText(Utility.getRelativeDate(mContext, comment.getAddDt()));
        Utility.setSimpleTweetText(holder.content, Utility.getSimpleTweetText(comment.getContent()), mContext);
        holder.line.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        return view;
    }

    /** Replaces the list; null is ignored. */
    public void refresh(List<Comment> list) {
        if (list != null) {
            comments.clear();
            // The elements are copied, so later changes to the caller's list do not show here
            // until refresh or add is called again.
            comments.addAll(list);
            notifyDataSetChanged();
        }
    }

    /** Appends a page; null is ignored. */
    public void add(List<Comment> list) {
        if (list != null) {
            comments.addAll(list);
            notifyDataSetChanged();
        }
    }

    /** A comment just posted goes on top, where the newest comments are. */
    public void addOneComment(Comment comment) {
        if (comment != null) {
            // Example: [A, B] plus C becomes [C, A, B]. A moves from position 0 to 1, and its
            // divider now shows.
            comments.add(0, comment);
            notifyDataSetChanged();
        }
    }

    public void removeComment(Comment comment) {
        // Removal uses Comment.equals. If the comment is not found, nothing is removed, but the
        // list is still redrawn.
        comments.remove(comment);
        notifyDataSetChanged();
    }
}
