/*
 * Lists search keywords as clickable rows. refresh replaces the whole list and records the search
 * type. Tapping a non-empty keyword opens SearchResultActivity with the keyword and that type,
 * then finishes the hosting activity. getItem and getItemId return fixed values, so rows are
 * reached only through the internal list.
 */
package com.dravivex.mamaweibao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.entity.SearchKeyword;
import com.dravivex.mamaweibao.ui.SearchResultActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchKeywordAdapter extends BaseAdapter {

    Activity context;
    private ArrayList<SearchKeyword> list;
    /**
     * Read when a row is clicked, so every row uses the type from the latest refresh.
     */
    private int searchType;

    public SearchKeywordAdapter(Activity context) {
        this.context = context;
        list = new ArrayList<SearchKeyword>();
    }

    public void refresh(List<SearchKeyword> list, int searchType) {
        // Copies the given items into the adapter's own list, so the caller's list is not held.
        this.list.clear();
        this.list.addAll(list);
        this.searchType = searchType;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A recycled row reuses the Holder stored in its tag instead of searching the view tree
        // again.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.hot_key_item, null);
            holder.tvHotKey = (TextView) convertView.findViewById(R.id.tv_hot_key);
            convertView.setTag(holder);
        } else {
            holder = (SearchKeywordAdapter.Holder) convertView.getTag();
        }

        final SearchKeyword bean = list.get(position);
        holder.tvHotKey.setText(bean.getKeyWord());

        // The listener is set on every bind, so a recycled row always opens the keyword it
        // currently shows.
        holder.tvHotKey.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(bean.getKeyWord())) {
                    Intent intent = new Intent(context, SearchResultActivity.class);
                    intent.putExtra("search_keyword", bean.getKeyWord());
                    intent.putExtra("search_type", searchType);
                    context.startActivity(intent);
                    // Closing the current activity after the start means going back skips the
                    // keyword screen.
                    context.finish();
                }
            }
        });

        return convertView;
    }

    class Holder {
        public TextView tvHotKey;
    }

}
