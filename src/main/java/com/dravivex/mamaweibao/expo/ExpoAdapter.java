/*
 * Adapts a list of ExpoItem entries into rows with an icon, a title and a "new" badge, reusing row
 * views through a ViewHolder kept in each row's tag. The list arrives through refresh(List).
 * setExpoId supplies the expo id, which joins each item's id to form the preference key that
 * decides whether the badge shows.
 */
package com.dravivex.mamaweibao.expo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.Preferences;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ExpoAdapter extends BaseAdapter {

    Context mContext = null;
    List<ExpoItem> items = null;
    LayoutInflater mInflater = null;
    /**
     * Shared by every getView call; it only holds the holder of the row currently being bound.
     */
    ViewHolder holder = null;

    ExpoAdapter self = null;
    private int expoId;

    public ExpoAdapter(Context c) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        items = new ArrayList<ExpoItem>();
        self = this;
    }

    /**
     * Should be set before rows are bound, since the badge key uses it; left unset it is 0, giving
     * keys like "expo_expoid_0_itemId_...".
     */
    public void setExpoId(int id) {
        this.expoId = id;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.expo_item, parent, false);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_img);
            holder.ivNew = (ImageView) convertView.findViewById(R.id.iv_new);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.item_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The style is reapplied on every bind, recycled rows included, so a change of night mode
        // reaches rows inflated under the old setting.
        if (Preferences.isNightModel()) {
            holder.tvTitle.setTextAppearance(mContext, R.style.article_title_night);
        } else {
            holder.tvTitle.setTextAppearance(mContext, R.style.article_title);
        }
        ExpoItem item = items.get(position);

        String imgUrl = item.getIcon();
        if (!TextUtils.isEmpty(imgUrl)) {
            ImageLoader.getInstance().displayImage(imgUrl, holder.ivIcon);
        }

        holder.tvTitle.setText(item.getName());
        // The badge shows only when the item is flagged new and its preference key does not hold
        // false; every other case hides it with INVISIBLE, which keeps its layout space.
        if(item.isNew()) {
            boolean isNew = checkIsNew("" + expoId, item.getId());
            if(isNew) {
                holder.ivNew.setVisibility(View.VISIBLE);
            } else {
                holder.ivNew.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.ivNew.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Keeps a reference to the given list rather than copying it.
     */
    public void refresh(List<ExpoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
        ImageView ivNew;
    }

    /**
     * For expo 5 and item "12" the key is "expo_expoid_5_itemId_12"; a key never written reads as
     * true, so the badge shows until false is stored under it.
     */
    private boolean checkIsNew(String expoId, String itemId) {
        String saveName = "expo_expoid_" + expoId + "_itemId_" + itemId;
        return WeibaoApplication.mCheckUpdatePref.getBoolean(saveName, true);
    }
}
