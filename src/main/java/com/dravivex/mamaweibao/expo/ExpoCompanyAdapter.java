/*
 * Binds ExpoCompany records to rows showing a logo, name, booth number, brand and products,
 * reusing rows through a ViewHolder stored in each row's tag. Logos come from the application's
 * image cache. When one finishes loading, the callback redraws the whole list, so getView asks the
 * cache again. refresh(List) swaps in a new list for page 1, and add appends later pages.
 */
package com.dravivex.mamaweibao.expo;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.imgcache.ImageManager;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.Preferences;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ExpoCompanyAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Starts empty; after refresh(List) it is the caller's list itself, and add appends to that
     * list.
     */
    private List<ExpoCompany> mConpanys = null;
    private ExpoCompanyAdapter self = null;

    public ExpoCompanyAdapter(Context context) {
        this.mContext = context;
        mConpanys = new ArrayList<ExpoCompany>();
        self = this;
    }

    @Override
    public int getCount() {
        return mConpanys.size();
    }

    @Override
    public Object getItem(int position) {
        return mConpanys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LinearLayout.inflate(mContext, R.layout.expo_company_item, null);

            holder.img = (ImageView) convertView.findViewById(R.id.item_img);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.item_title);
            holder.tvBoothNumber = (TextView) convertView.findViewById(R.id.item_booth_number);
            holder.tvBrand = (TextView) convertView.findViewById(R.id.item_brand);
            holder.tvClass = (TextView) convertView.findViewById(R.id.item_class);
            holder.tvBrandView = (TextView) convertView.findViewById(R.id.expo_tv_brand);
            holder.tvClassView = (TextView) convertView.findViewById(R.id.expo_tv_class);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Styles are reapplied on each bind so that recycled rows follow the current night-mode
        // setting.
        if (Preferences.isNightModel()) {
            holder.tvTitle.setTextAppearance(mContext, R.style.article_title_night);
            holder.tvBoothNumber.setTextAppearance(mContext, R.style.content_night);
            holder.tvBrand.setTextAppearance(mContext, R.style.content_night);
            holder.tvClass.setTextAppearance(mContext, R.style.content_night);
            // tvBrandView and tvClassView are only styled here; this adapter sets no text on them.
            holder.tvBrandView.setTextAppearance(mContext, R.style.article_title_night);
            holder.tvClassView.setTextAppearance(mContext, R.style.article_title_night);
        } else {
            holder.tvTitle.setTextAppearance(mContext, R.style.article_title);
            holder.tvBoothNumber.setTextAppearance(mContext, R.style.expo_item_summary);
            holder.tvBrand.setTextAppearance(mContext, R.style.expo_item_summary);
            holder.tvClass.setTextAppearance(mContext, R.style.expo_item_summary);
            holder.tvBrandView.setTextAppearance(mContext, R.style.article_title);
            holder.tvClassView.setTextAppearance(mContext, R.style.article_title);
        }

        ExpoCompany company = mConpanys.get(position);

        String imgUrl = company.getCompanyLogo();
        if (!TextUtils.isEmpty(imgUrl)) {
            // The bitmap the cache returns is shown at once. Once the image is ready,
            // imagecallback refreshes the list and this line runs again.
            holder.img.setImageBitmap(WeibaoApplication.mImageCacheManager.get(imgUrl, imagecallback, "3"));
        } else {
            // Rows without a logo get the shared default bitmap, which also replaces any logo left
            // on a recycled row.
            holder.img.setImageBitmap(ImageManager.defaultBannerAdBitmap);
        }
        // The booth number is formatted into the expo_no string resource through MessageFormat's
        // numbered placeholders.
        String expoNo = MessageFormat.format(mContext.getString(R.string.expo_no), company.getExpoNo());
        holder.tvTitle.setText(company.getCompanyName());
        holder.tvBoothNumber.setText(expoNo);
        holder.tvBrand.setText(company.getCompanyBrand());
        holder.tvClass.setText(company.getCompanyProduct());

        return convertView;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refresh(List<ExpoCompany> items) {
        this.mConpanys = items;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list in place, so any list given to refresh must allow additions.
     */
    public void add(List<ExpoCompany> items) {
        mConpanys.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Redraws every row rather than the one whose image arrived; url and bitmap go unused.
     */
    ImageCacheCallback imagecallback = new ImageCacheCallback() {
        @Override
        public void refresh(String url, Bitmap bitmap) {
            self.notifyDataSetChanged();
        }
    };

    class ViewHolder {
        ImageView img;
        TextView tvTitle;
        TextView tvBoothNumber;
        TextView tvBrand;
        TextView tvClass;
        TextView tvBrandView;
        TextView tvClassView;
    }
}
