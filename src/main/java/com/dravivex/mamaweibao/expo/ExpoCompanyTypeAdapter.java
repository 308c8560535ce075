/*
 * Adapts expo company categories for either a GridView or a ListView. The type string given at
 * construction picks the item layout and whether titles are shown: grid items show only the icon,
 * and list items show the name when it is non-empty. Icons load through the Universal Image Loader
 * singleton when a URL is present. Views are recycled through a ViewHolder kept in each view's
 * tag.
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
import com.dravivex.mamaweibao.common.Preferences;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ExpoCompanyTypeAdapter extends BaseAdapter {

    ViewHolder holder = null;
    List<ExpoCompanyType> items;
	Context mContext;
	ExpoCompanyTypeAdapter self;
	String type;
	private LayoutInflater mInflater;

	public ExpoCompanyTypeAdapter(Context _context, String showtype) {
		mContext = _context;
		mInflater = LayoutInflater.from(mContext);
		items = new ArrayList<ExpoCompanyType>();
		this.self = this;
		type=showtype;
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
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			// The layout is chosen once, when a view is created, so a recycled view always matches
			// the adapter's fixed type.
			if("grid".equalsIgnoreCase(type)){
				convertView = mInflater.inflate(
						R.layout.expo_company_type_gv_item, null);
			}
			else{
				convertView = mInflater.inflate(
						R.layout.expo_company_type_lv_item, null);
			}
			holder.ivIcon = (ImageView) convertView
					.findViewById(R.id.item_img);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.item_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The title style is applied on every bind, so a view created before a night-mode switch
		// takes the current mode's style.
		if(Preferences.isNightModel()){
			holder.tvTitle.setTextAppearance(mContext, R.style.article_title_night);
		}else{
			holder.tvTitle.setTextAppearance(mContext, R.style.article_title);
		}

		ExpoCompanyType item = items.get(position);

		String imgUrl = item.getIcon();
		if (!TextUtils.isEmpty(imgUrl)) {

			ImageLoader.getInstance().displayImage(imgUrl, holder.ivIcon);

		}
		
	   if("grid".equalsIgnoreCase(type)){
		  holder.tvTitle.setVisibility(View.GONE); 
	   }else{	
		   if(TextUtils.isEmpty(item.getName())){
			  holder.tvTitle.setVisibility(View.GONE);  
		   }else{
			   holder.tvTitle.setVisibility(View.VISIBLE);
			   holder.tvTitle.setText(item.getName()); 
		   }
		  
	   }

		

		return convertView;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Keeps the caller's list object itself, not a copy, so later changes to that list appear
	 * after the next refresh().
	 */
	public void refresh(List<ExpoCompanyType> items) {
		this.items = items;
		notifyDataSetChanged();
	}


	class ViewHolder {
		ImageView ivIcon;
		TextView tvTitle;
	}

}
