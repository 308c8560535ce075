/*
 * Builds one ViewPager page per News item by inflating news_content and filling it in place:
 * reader comments with a "more" button, the post text and picture, and an optional read-later
 * article card. Clicks open CommentActivity, ZoomActivity or WeibaoWebBrowser. Images come from
 * WeibaoApplication.mImageCacheManager, which returns a bitmap to show now and later calls a
 * refresh callback that sets the loaded bitmap. The fields adbar, adimg and moreBtn are
 * overwritten each time a page is built, so showAd and hideAd act on the most recently
 * instantiated page and must only be called after at least one page exists.
 */
package com.dravivex.mamaweibao.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.entity.Ad;
import com.dravivex.mamaweibao.entity.Comment;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.mamaweibao.entity.ReaderLater;
import com.dravivex.mamaweibao.ui.CommentActivity;
import com.dravivex.mamaweibao.ui.WeibaoWebBrowser;
import com.dravivex.mamaweibao.ui.ZoomActivity;
import com.dravivex.util.Connectivity;
import com.dravivex.util.StatusTextHelper;
import com.dravivex.util.Utility;
import com.dravivex.widget.ad.AdUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * view pager adapter
 */
public class NewsContentAdapter extends PagerAdapter {

    LayoutInflater inflater;
    Context context;
    /**
     * The caller's list is kept as is, so getCount and instantiateItem see any changes the caller
     * makes to it.
     */
    private ArrayList<News> newsList;
    /**
     * Points at the ad bar of the last page built; showAd and hideAd work through this and adimg.
     */
    private View adbar;
    private ImageView adimg;
    private Ad ad;
    private Button moreBtn;

    /**
     * Reads the ad field when clicked, so it uses whatever showAd stored last; ad is null until
     * showAd runs.
     */
    private OnClickListener adbarOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AdUtil.adImageClick(ad, context);
        }
    };;

    ImageCacheCallback contentImageCallback = new ImageCacheCallback() {

        @Override
        public void refresh(String url, Bitmap bitmap) {
            notifyDataSetChanged();
        }
    };

    ImageCacheCallback profileCallback = new ImageCacheCallback() {

        @Override
        public void refresh(String url, Bitmap bitmap) {
            notifyDataSetChanged();
        }
    };

    public NewsContentAdapter(ArrayList<News> newsList, Context context) {
        // Stores the list reference rather than copying it.
        this.newsList = newsList;

        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        final News news = this.newsList.get(position);
        View view = inflater.inflate(R.layout.news_content, null);

        // Replaces the shared ad fields with this page's views, so a later showAd targets this
        // page.
        adbar = view.findViewById(R.id.news_adbar);
        adimg = (ImageView) adbar.findViewById(R.id.iv_ad_img);
        adimg.setOnClickListener(adbarOnClickListener);

        TextView tvWanderful = (TextView) view.findViewById(R.id.tv_wanderful_comment);
        LinearLayout llContent = (LinearLayout) view.findViewById(R.id.ll_content);
        LinearLayout llLaterRead = (LinearLayout) view.findViewById(R.id.ll_later_read);
        final List<Comment> comments = news.getComments();
        // The comment header and rows appear only when the comment list is non-null and non-empty.
        if (comments != null && comments.size() != 0) {
            tvWanderful.setVisibility(View.VISIBLE);
            for (int j = 0; j < comments.size(); j++) {
                final View commentView = inflater.inflate(R.layout.news_comment, null);
                final ImageView ivPortrait = (ImageView) commentView.findViewById(R.id.iv_portrait);
                TextView tvUserName = (TextView) commentView.findViewById(R.id.tv_comment_name);
                TextView tvText = (TextView) commentView.findViewById(R.id.tv_comment_content);
                Comment c = comments.get(j);
                // Names and comment text are passed through the helper's decode before display.
                HttpRequestHelper h = HttpRequestHelper.getInstance(context);
                tvUserName.setText(h.decode(c.getUserName()));
                tvText.setText(h.decode(c.getContent()));
                // The callback captures this row's own ivPortrait, so an avatar that loads late
                // lands in the right row; an empty avatar URL shows the app icon instead.
                if (!TextUtils.isEmpty(c.getAvatar())) {
                    ivPortrait.setImageBitmap(WeibaoApplication.mImageCacheManager.get(c.getAvatar(), new ImageCacheCallback() {
                        @Override
                        public void refresh(String url, Bitmap bitmap) {
                            ivPortrait.setImageBitmap(bitmap);
                            notifyDataSetChanged();
                        }
                    }));
                } else {
                    ivPortrait.setImageDrawable(context.getResources().getDrawable(R.drawable.icon));
                }
                llContent.addView(commentView);
            }

            // The button is built in code and appended after the last comment row. It opens
            // CommentActivity with commenttype "news" and this page's news id.
            moreBtn = new Button(context);
            moreBtn.setText("查看更多");
            moreBtn.setTextSize(16);
            moreBtn.setBackgroundDrawable(null);
            moreBtn.setGravity(Gravity.CENTER);
            llContent.addView(moreBtn);
            moreBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CommentActivity.class);
                    intent.putExtra("commenttype", "news");
                    intent.putExtra("id", news.getId());
                    context.startActivity(intent);
                }
            });
        } else {
            // This page has no "more" button; the one in moreBtn belongs to an earlier page and
            // stays shown.
            tvWanderful.setVisibility(View.GONE);
        }

        TextView tvDate = (TextView) view.findViewById(R.id.tv_news_date);
        TextView tvFrom = (TextView) view.findViewById(R.id.tv_news_from);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_news_content);
        final ImageView ivNewsPic = (ImageView) view.findViewById(R.id.iv_news_content);
        // The date is shown relative to now, and the post text gets a leading tab. Links are then
        // extracted from the text already set on tvContent, and their underline is removed.
        tvDate.setText(Utility.getRelativeDate(context, news.getAddDate()));
        tvFrom.setText("来源:" + news.getSinaAppSource());
        Utility.setSimpleTweetText(tvContent, Utility.getSimpleTweetText("\t" + news.getSinaText()), context);
        StatusTextHelper.extractLink(tvContent);
        Utility.NoUnderlineforTextView(tvContent);
        String picUrlSmall = news.getThumbnailPic();
        // Derives the mid-size picture URL, so ".../thumbnail/a.jpg" becomes ".../bmiddle/a.jpg".
        // The original thumbnail URL goes to the cache as the second argument. An empty thumbnail
        // stays empty after replace, so the picture is hidden.
        String picUrl = picUrlSmall.replace("thumbnail", "bmiddle");
        if (!TextUtils.isEmpty(picUrl)) {
            ivNewsPic.setImageBitmap(WeibaoApplication.mImageCacheManager.get(picUrl, picUrlSmall, new ImageCacheCallback() {

                @Override
                public void refresh(String url, Bitmap bitmap) {
                    ivNewsPic.setImageBitmap(bitmap);
                    notifyDataSetChanged();
                }
            }));
        } else {
            ivNewsPic.setVisibility(View.GONE);
        }

        ivNewsPic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the "large" variant of the thumbnail URL in ZoomActivity; nothing happens
                // when the thumbnail is empty. FLAG_ACTIVITY_NEW_TASK allows starting from a
                // context that is not an Activity.
                String url = news.getThumbnailPic();
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent();
                    intent.setClass(context, ZoomActivity.class);
                    intent.putExtra("PhotoUrl", url.replace("thumbnail", "large"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        TextView tvArticleTitle = (TextView) view.findViewById(R.id.tv_article_title);
        TextView tvArticleFrom = (TextView) view.findViewById(R.id.tv_article_from);
        TextView tvArticleContent = (TextView) view.findViewById(R.id.tv_article_content);
        ImageView ivReadLaterLine = (ImageView) view.findViewById(R.id.iv_leaterread_line);
        final ReaderLater readerLater = news.getReaderLater();
        // The read-later card and its divider line are hidden when there is no ReaderLater or its
        // URL is empty.
        if (readerLater == null || TextUtils.isEmpty(readerLater.getUrl())) {
            // invisible
            llLaterRead.setVisibility(View.GONE);
            ivReadLaterLine.setVisibility(View.GONE);
        } else {
            // visible
            llLaterRead.setVisibility(View.VISIBLE);
            ivReadLaterLine.setVisibility(View.VISIBLE);
            tvArticleTitle.setText(readerLater.getTitle());
            if (TextUtils.isEmpty(readerLater.getSource())) {
                tvArticleFrom.setText("来源:暂无");
            } else {
                tvArticleFrom.setText("来源:" + readerLater.getSource());
            }
            tvArticleContent.setText("\t\t" + readerLater.getDesc());

            llLaterRead.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without a connection, a toast is shown instead of opening the browser.
                    // Otherwise the URL is built from the read-later URL and the news id, and the
                    // News itself travels as the "news" extra.
                    if (Connectivity.isConnected(context)) {
                        Intent intent = new Intent(context, WeibaoWebBrowser.class);
                        intent.setAction("ACTION.MMQ.BROWSER");
                        String url = HttpRequestHelper.getReadLaterUrl(readerLater.getUrl(), news.getId());
                        intent.setData(Uri.parse(url));
                        intent.putExtra("news", news);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.no_network_label), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        ((ViewPager) collection).addView(view, 0);

        return view;
    }

    @Override
    public void destroyItem(View collection, int position, Object obj) {
        // Removes exactly the view that instantiateItem returned for this position.
        View view = (View) obj;
        ((ViewPager) collection).removeView(view);
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v.equals(obj);
    }

    @Override
    public void startUpdate(View view) {

    }

    @Override
    public void finishUpdate(View view) {

    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {

    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager keeps no saved state for this adapter.
        return null;
    }

    public void showAd(Ad ad) {
        // The ad is kept so adbarOnClickListener can use it on click. This refresh callback only
        // swaps the bitmap and does not notify the adapter.
        this.ad = ad;
        String url = ad.getImg();
        adimg.setImageBitmap(WeibaoApplication.mImageCacheManager.get(url, new ImageCacheCallback() {

            @Override
            public void refresh(String url, Bitmap bitmap) {
                adimg.setImageBitmap(bitmap);
            }
        }));
        adbar.setVisibility(View.VISIBLE);
    }

    public void hideAd() {
        adbar.setVisibility(View.GONE);
    }

}
