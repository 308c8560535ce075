/*
 * Fills a profile screen from the News object passed as a serializable extra, and finishes at once
 * if there is none. Every value shown comes from the Sina user fields of that item. Only the
 * avatar is loaded separately, through the application's image cache. The back button just
 * finishes, and colours are picked once from the night-mode preference.
 */
package com.dravivex.mamaweibao.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.imgcache.ImageCacheCallback;
import com.dravivex.mamaweibao.BaseActivity;
import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.News;

/**
 * Profile of the Sina Weibo author of a 微报 item (extra "news"): avatar, screen name with the
 * verified mark, location, gender, follower/friend/status counts and description.
 */
public class SinaUserDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_detail);

        ImageView btnBack = (ImageView) findViewById(R.id.header_btn_frist);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.header_title);

        News news = (News) getIntent().getSerializableExtra("news");
        // Checked after the back button is wired but before any field is read, so a missing extra
        // never reaches the getters.
        if (news == null) {
            finish();
            return;
        }
        tvTitle.setText(news.getSinaUserScreenName());

        final ImageView ivHeader = (ImageView) findViewById(R.id.iv_header);
        // Whatever get returns is shown at once, and the callback later replaces it with the
        // bitmap it delivers for that url.
        ivHeader.setImageBitmap(WeibaoApplication.mImageCacheManager.get(news.getSinaUserProfileUrl(),
                new ImageCacheCallback() {
                    @Override
                    public void refresh(String url, Bitmap bitmap) {
                        ivHeader.setImageBitmap(bitmap);
                    }
                }));

        TextView tvName = (TextView) findViewById(R.id.tv_username);
        tvName.setText(news.getSinaUserScreenName());
        // The verified mark goes at the right end of the name; a null drawable leaves unverified
        // users without it.
        tvName.setCompoundDrawablesWithIntrinsicBounds(null, null,
                news.isSinaUserVerified() ? getResources().getDrawable(R.drawable.vip) : null, null);

        ((TextView) findViewById(R.id.tv_location)).setText(news.getSinaUserLocation());

        // Gender codes map "m" to male and "f" to female; anything else, including null, shows as
        // unknown.
        String gender = news.getSinaUserGender();
        ((TextView) findViewById(R.id.tv_sex)).setText("m".equals(gender) ? "男" : "f".equals(gender) ? "女" : "未知");

        ((TextView) findViewById(R.id.tv_flowers)).setText("粉丝 " + news.getSinaUserFollowers()
                + "    关注 " + news.getSinaUserFriends() + "    微博 " + news.getSinaUserStatuses());

        String desc = news.getSinaUserDescription();
        // For verified users the verified reason comes first, on its own line. A reason R and a
        // description D show as R, a newline, then D; with no description only R is shown.
        if (news.isSinaUserVerified() && !TextUtils.isEmpty(news.getSinaUserVerifiedReason())) {
            desc = TextUtils.isEmpty(desc) ? news.getSinaUserVerifiedReason()
                    : news.getSinaUserVerifiedReason() + "\n" + desc;
        }
        ((TextView) findViewById(R.id.tv_desc)).setText(desc);

        if (Preferences.isNightModel()) {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar_night);
            findViewById(R.id.sina_user_detail_layout).setBackgroundColor(getResources().getColor(R.color.night_bg));
            // Only the name gets an explicit colour for each mode; the other texts keep their
            // layout colours.
            tvName.setTextColor(getResources().getColor(R.color.night_title));
        } else {
            findViewById(R.id.title_bar).setBackgroundResource(R.drawable.ic_topbar);
            findViewById(R.id.sina_user_detail_layout).setBackgroundResource(R.drawable.bg);
            tvName.setTextColor(getResources().getColor(R.color.black));
        }
    }
}
