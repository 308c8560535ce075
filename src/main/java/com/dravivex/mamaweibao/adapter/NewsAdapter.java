/*
 * Shows news entries in a list, each with the poster's screen name, relative date, text, a
 * verified mark and an optional thumbnail. Entries flagged as removed are dropped when data
 * arrives through refresh(List) or addNews. An optional banner ad, set by refreshAd, appears only
 * in the first row. Thumbnails come from the application image cache, and profileCallback redraws
 * the list when a requested image arrives.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.util.Utility;
import com.dravivex.widget.ad.AdUtil;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter implements EBOAdapter {

    /**
     * Called by the image cache when a thumbnail is ready; it redraws all rows so that getView
     * fetches the bitmap again.
     */
    ImageCacheCallback profileCallback = new ImageCacheCallback() {
        @Override
        public void refresh(String url, Bitmap bitmap) {
            NewsAdapter.this.refresh();
        }
    };

    private List<News> weibaoList;
    private Context context;
    /**
     * Banner ad for the first row; it stays null until refreshAd is called, and while it is null
     * no row shows an ad.
     */
    private Ad ad;

    public NewsAdapter(Context context) {
        this.context = context;
        weibaoList = new ArrayList<News>();
    }

    @Override
    public int getCount() {
        return weibaoList.size();
    }

    @Override
    public Object getItem(int position) {
        return weibaoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(context).inflate(R.layout.news_list_item, null);
            holder.adView = view.findViewById(R.id.include_adbar);
            holder.tvUserName = (TextView) view.findViewById(R.id.tv_username);
            holder.tvDate = (TextView) view.findViewById(R.id.tv_date);
            holder.tvContent = (TextView) view.findViewById(R.id.tv_content);
            holder.ivImage = (ImageView) view.findViewById(R.id.iv_image);
            holder.ivVip = (ImageView) view.findViewById(R.id.iv_vip);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Colors are reset on every bind because a recycled row may carry the other display mode's
        // colors.
        if (Preferences.isNightModel()) {
            holder.tvUserName.setTextColor(context.getResources().getColor(R.color.night_title));
            holder.tvDate.setTextColor(context.getResources().getColor(R.color.night_content));
            holder.tvContent.setTextColor(context.getResources().getColor(R.color.night_content));
        } else {
            holder.tvUserName.setTextColor(context.getResources().getColor(R.color.black));
            holder.tvDate.setTextColor(context.getResources().getColor(R.color.gray));
            holder.tvContent.setTextColor(context.getResources().getColor(R.color.black));
        }
        News bean = weibaoList.get(position);
        // The ad view is hidden for every other position because a recycled first row would
        // otherwise carry its banner down the list.
        if (position == 0 && ad != null) {
            AdUtil.showBannerAd(context, ad, holder.adView);
        } else {
            holder.adView.setVisibility(View.GONE);
        }
        if (bean.isSinaUserVerified()) {
            holder.ivVip.setVisibility(View.VISIBLE);
        } else {
            holder.ivVip.setVisibility(View.GONE);
        }
        holder.tvContent.setText(bean.getSinaText());
        holder.tvUserName.setText(bean.getSinaUserScreenName());
        holder.tvDate.setText(Utility.getRelativeDate(context, bean.getAddDate()));
        String imageUrl = bean.getThumbnailPic();
        // With a thumbnail, the text gets a 10 dp left gap from the image; without one, the gap is
        // set back to 0, since a recycled row may still hold the other value.
        if (!"".equals(imageUrl)) {
            holder.ivImage.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.tvContent
                    .getLayoutParams();
            lp.leftMargin = Utility.dip2px(context, 10);
            holder.tvContent.setLayoutParams(lp);
            holder.ivImage
                    .setImageBitmap(WeibaoApplication.mImageCacheManager.get(
                            bean.getThumbnailPic(), profileCallback));
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.tvContent
                    .getLayoutParams();
            lp.leftMargin = Utility.dip2px(context, 0);
            holder.tvContent.setLayoutParams(lp);
            holder.ivImage.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    public void refreshAd(Ad ad) {
        this.ad = ad;
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents with the entries not marked removed; for example, given five items
     * with one marked removed, four rows are shown.
     */
    public void refresh(List<News> list) {
        weibaoList.clear();
        for (News news : list) {
            if (!news.isRemoved()) {
                weibaoList.add(news);
            }
        }
        refresh();
    }

    /**
     * Appends the entries not marked removed after the current ones and redraws.
     */
    public void addNews(List<News> list) {
        for (News news : list) {
            if (!news.isRemoved()) {
                weibaoList.add(news);
            }
        }
        refresh();
    }

    /**
     * Returns the backing list itself, so changes made through it show only after refresh() is
     * called.
     */
    public List<News> getNewss() {
        return weibaoList;
    }

    /**
     * Removes by index, so a position outside 0..getCount()-1 throws IndexOutOfBoundsException;
     * the list is redrawn afterwards.
     */
    public void remove(int postion) {
        weibaoList.remove(postion);
        refresh();
    }

    /**
     * Caches the row's views so that lookups happen only when a row is first inflated.
     */
    class Holder {
        public View adView;
        public ImageView ivImage;
        public ImageView ivVip;
        public TextView tvUserName;
        public TextView tvDate;
        public TextView tvContent;
    }

}
