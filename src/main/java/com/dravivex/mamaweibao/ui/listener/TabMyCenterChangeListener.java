/*
 * Builds and refreshes the personal-center tab of HomeActivity when a ViewChangeEvent carrying 50
 * arrives, then sends taps on its rows to other activities. propertyChange passes the container to
 * viewChange. viewChange may clear the stored SNS token if the test-mode flag differs from the
 * mode recorded on the last visit. It then swaps in the center view, sets up the activity's
 * header, attaches click listeners and records the current mode. refreshNewMessage shows or hides
 * two badges from booleans in the check-update preferences, and tapping the message or settings
 * row clears its boolean. The center view is inflated once, then reused and restyled on each visit
 * for login state and day or night mode.
 */
package com.dravivex.mamaweibao.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.mamaweibao.R;
import com.dravivex.mamaweibao.WeibaoApplication;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.share.ShareBindActivity;
import com.dravivex.mamaweibao.ui.CollectionActivity;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.MyDynamicActivity;
import com.dravivex.mamaweibao.ui.MyNewMessageActivity;
import com.dravivex.mamaweibao.ui.NewAccountActivity;
import com.dravivex.mamaweibao.ui.SettingsActivity;
import com.dravivex.mamaweibao.ui.UserInfoActivity;
import com.dravivex.mamaweibao.ui.ViewChangeEvent;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TabMyCenterChangeListener implements PropertyChangeListener,
        View.OnClickListener {
    /**
     * Holds the constructor argument cast to HomeActivity; header and row views are looked up
     * through it with findViewById.
     */
    private HomeActivity context;
    private LayoutInflater mInflater;
    /**
     * Cached after the first inflation in getMyCenterChangeView and reused on every later visit,
     * so view state set earlier, such as a loaded avatar, carries over.
     */
    private View myCenterView;
    /**
     * Shared with WeibaoApplication.mCheckUpdatePref; holds the int under "testMode" and the two
     * badge booleans.
     */
    private SharedPreferences prefCheck;
    /**
     * Both badge views are assigned in updateViews, so refreshNewMessage must only run after a
     * view change has filled them in.
     */
    private ImageView vSettings;
    private ImageView vMessage;
    /**
     * Preference keys for the badge flags: SettingsNewVersion drives vSettings and MyMsgNewVersion
     * drives vMessage.
     */
    private final String SettingsNewVersion = "52";
    private final String MyMsgNewVersion = "51";
    public TabMyCenterChangeListener(Context context) {
        // The cast throws ClassCastException for any Context that is not a HomeActivity.
        this.context = (HomeActivity) context;
        this.mInflater = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        prefCheck=WeibaoApplication.mCheckUpdatePref;

    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Events of any other type, or with any new value other than 50, are ignored.
        if (event instanceof ViewChangeEvent) {
            int viewChange = (Integer) event.getNewValue();
            if (viewChange == 50) {
                ViewChangeEvent vcEvent = (ViewChangeEvent) event;
                ViewGroup contentView = (ViewGroup) vcEvent.getView();
                // viewChange must come first, because it assigns vSettings and vMessage, which
                // refreshNewMessage dereferences.
                viewChange(contentView);
                refreshNewMessage();
            }
        }

    }

    private void viewChange(ViewGroup contentView) {
        if (contentView != null) {
            // Stored mode is 1 after a visit in test mode and 2 after a visit in normal mode. The
            // default 0 on a first run matches neither branch, so no token is cleared then.
            int mode=prefCheck.getInt("testMode", 0);
            // Clears the token only when the mode has switched since the last visit. Example: the
            // last visit stored 1 (test), and isTestMode is now false with mode==1, so the second
            // branch clears it.
            if((Preferences.isTestMode()&&mode==2)){
                Preferences.clearSnsUserToken();
            }else if((!Preferences.isTestMode()&&mode==1)){
                Preferences.clearSnsUserToken();
            }
            // The center view is built before removeAllViews detaches whatever tab was shown, then
            // it is added as the container's only child.
            View contentChildView = getMyCenterChangeView();
            contentView.removeAllViews();
            contentView.addView(contentChildView);
            // updateViews and setListeners find ids through the activity, so they run after the
            // center view is attached to the container.
            updateViews();
            setListeners();
            // Records the current mode after any clearing, so the next visit compares against this
            // one; commit writes synchronously.
            if(Preferences.isTestMode()){
                prefCheck.edit().putInt("testMode", 1).commit();
            }else{
                prefCheck.edit().putInt("testMode", 2).commit();
            }
        }

    }

    /*界面初始化*/
    private void updateViews() {

        // Shows the shared header root and hides the other tabs' header variants, leaving only the
        // default header with both header buttons hidden.
        context.findViewById(R.id.home_ll_header_root).setVisibility(View.VISIBLE);
        /*初始化头部部分*/
        context.findViewById(R.id.header_popular).setVisibility(View.GONE);
        context.findViewById(R.id.header_mmq).setVisibility(View.GONE);
        context.findViewById(R.id.header_daily_benefits).setVisibility(View.GONE);
        context.findViewById(R.id.header_default).setVisibility(View.VISIBLE);
        context.findViewById(R.id.header_btn_second).setVisibility(View.GONE);
        context.findViewById(R.id.header_btn_frist).setVisibility(View.GONE);
        ((TextView) context.findViewById(R.id.header_title)).setText("个人中心");
        // Badge views are looked up again on every visit rather than cached from the first one.
        vSettings=(ImageView)context.findViewById(R.id.iv_settings_new);
        vMessage=(ImageView)context.findViewById(R.id.iv_msg_new);
    }

    /**
     * Makes this object the click handler for the eight rows; each row's action is chosen by id in
     * onClick.
     */
    private void setListeners() {
        // 设置监听
        context.findViewById(R.id.rl_account).setOnClickListener(this);
        context.findViewById(R.id.rl_fav).setOnClickListener(this);
        context.findViewById(R.id.rl_msg).setOnClickListener(this);
        context.findViewById(R.id.rl_settings).setOnClickListener(this);
        context.findViewById(R.id.rl_share_manager).setOnClickListener(this);
        context.findViewById(R.id.account_info).setOnClickListener(this);
        context.findViewById(R.id.rl_my_info).setOnClickListener(this);
        context.findViewById(R.id.rl_my_dynamic).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // Dispatches on the tapped view's id; ids with no case do nothing.
        switch (v.getId()) {
            case R.id.header_btn_second:
                context.startActivity(new Intent(context, SettingsActivity.class));
                break;
            // The account-info panel and the account row both open NewAccountActivity;
            // getMyCenterChangeView shows account_info only when an SNS type is stored.
            case R.id.account_info://第三方账户注册了
                context.startActivity(new Intent(context, NewAccountActivity.class));
                break;
            case R.id.rl_account://我的账户
                context.startActivity(new Intent(context, NewAccountActivity.class));
                break;
            case R.id.rl_my_info://帐号信息
                context.startActivity(new Intent(context, UserInfoActivity.class));
                break;
            case R.id.rl_my_dynamic://我的动态
                context.startActivity(new Intent(context,MyDynamicActivity.class));
                break;
            case R.id.rl_msg:
                 Intent intent =  new Intent(context,MyNewMessageActivity.class);
                 // The badge is read before its flag is cleared, so hasNewMessage is set only if
                 // the badge was showing at the moment of the tap.
                 if(vMessage.getVisibility()==View.VISIBLE){
                     intent.putExtra("hasNewMessage", true);
                 }
                // Clearing the flag and then refreshing hides the message badge before the new
                // activity starts.
                prefCheck.edit().putBoolean(MyMsgNewVersion, false).commit();
                refreshNewMessage();
                context.startActivity(intent);
                break;
            case R.id.rl_fav://我的收藏
                context.startActivity(new Intent(context,
                        CollectionActivity.class));
                break;
            case R.id.rl_share_manager://分享管理
                context.startActivity(new Intent(context,
                        ShareBindActivity.class));
                break;
            case R.id.rl_settings://设置
                // Same as the message row: the settings badge flag is cleared and the badge hidden
                // before SettingsActivity opens.
                prefCheck.edit().putBoolean(SettingsNewVersion, false).commit();
                refreshNewMessage();
                context.startActivity(new Intent(context,
                        SettingsActivity.class));
                break;
        }

    }

    /**
     * 初始化我的界面
     *
     * @return View
     */
    private View getMyCenterChangeView() {
        // Used below to read the day or night text colors.
        Resources res = context.getResources();
        LinearLayout settinglayout;
        LinearLayout accountLayout;
        LinearLayout collectionLayout;
        LinearLayout acccoutInfoLayout;
        TextView tvAccountManager;
        TextView tvColection;
        TextView tvMyMessage;
        TextView tvSetting;
        TextView tvShareManager;
        TextView tvUserName;
        ImageView ivUserType;
        View lineMyfav;
        View lineShare;

        // First visit inflates with a null parent, so layout params are set explicitly to fill the
        // container; later visits only look up the children of the cached view again.
        if (myCenterView == null) {
            myCenterView = mInflater.inflate(R.layout.personal_center, null);
            myCenterView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            settinglayout = (LinearLayout) myCenterView
                    .findViewById(R.id.personal_center_setting_layout);
            accountLayout = (LinearLayout) myCenterView
                    .findViewById(R.id.personal_center_account_layout);
            collectionLayout = (LinearLayout) myCenterView
                    .findViewById(R.id.personal_center_collection_layout);
            acccoutInfoLayout = (LinearLayout) myCenterView
                    .findViewById(R.id.account_info);
            tvAccountManager = (TextView) myCenterView
                    .findViewById(R.id.tv_account_manager);
            tvColection = (TextView) myCenterView
                    .findViewById(R.id.tv_colection);
            tvMyMessage = (TextView) myCenterView.findViewById(R.id.tv_my_message);
            tvSetting = (TextView) myCenterView.findViewById(R.id.tv_setting);
            tvShareManager = (TextView) myCenterView
                    .findViewById(R.id.tv_share_manager);
            tvUserName = (TextView) myCenterView.findViewById(R.id.tv_user_name);
            // ivUserAvatar is a field rather than a local, and the asynchronous image callback
            // below writes to it.
            ivUserAvatar = (ImageView) myCenterView.findViewById(R.id.iv_user_avatar);
            ivUserType = (ImageView) myCenterView.findViewById(R.id.iv_user_type);
            lineMyfav = myCenterView.findViewById(R.id.v_myfav_line);
            lineShare = myCenterView.findViewById(R.id.v_share_line);
        } else {
            settinglayout = (LinearLayout) myCenterView
                    .findViewById(R.id.personal_center_setting_layout);
            accountLayout = (LinearLayout) myCenterView
                    .findViewById(R.id.personal_center_account_layout);
            collectionLayout = (LinearLayout) myCenterView
                    .findViewById(R.id.personal_center_collection_layout);
            acccoutInfoLayout = (LinearLayout) myCenterView
                    .findViewById(R.id.account_info);
            tvAccountManager = (TextView) myCenterView
                    .findViewById(R.id.tv_account_manager);
            tvColection = (TextView) myCenterView
                    .findViewById(R.id.tv_colection);
            tvMyMessage = (TextView) myCenterView.findViewById(R.id.tv_my_message);
            tvSetting = (TextView) myCenterView.findViewById(R.id.tv_setting);
            tvShareManager = (TextView) myCenterView
                    .findViewById(R.id.tv_share_manager);
            tvUserName = (TextView) myCenterView.findViewById(R.id.tv_user_name);
            ivUserAvatar = (ImageView) myCenterView.findViewById(R.id.iv_user_avatar);
            ivUserType = (ImageView) myCenterView.findViewById(R.id.iv_user_type);
            lineMyfav = myCenterView.findViewById(R.id.v_myfav_line);
            lineShare = myCenterView.findViewById(R.id.v_share_line);
        }

        // A stored SNS type means a linked account: the info panel with name, avatar and type icon
        // replaces the account row; with no type the row is shown instead.
        if (Preferences.getSnsType() != null) {
            acccoutInfoLayout.setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.GONE);
            tvUserName.setText(Preferences.getUserName());

            // The avatar loads asynchronously and is rounded on completion; a failed, cancelled or
            // null result leaves the previous image in place.
            if(!TextUtils.isEmpty(Preferences.getUserAvatar())){

                ImageLoader.getInstance().loadImage(Preferences.getUserAvatar(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if(bitmap!=null){
                            ivUserAvatar.setImageBitmap(Utility.getRoundedCornerBitmap(bitmap));
                        }

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });

            }

            // "Sina" selects the Weibo icon, "Tencent" the QQ Weibo icon, and any other non-null
            // type falls through to the QQ icon.
            if (Preferences.getSnsType().equals("Sina")) {
                ivUserType.setImageResource(R.drawable.ic_weibo);
            } else if ("Tencent".equals(Preferences.getSnsType())) {
                ivUserType.setImageResource(R.drawable.ic_qq_weibo);
            } else {
                ivUserType.setImageResource(R.drawable.ic_qq);
            }
        } else {
            acccoutInfoLayout.setVisibility(View.GONE);
            accountLayout.setVisibility(View.VISIBLE);
        }

		/* 白天模式与夜间模式样式切换 */
        if (!Preferences.isNightModel()) {
            // Restyled on every call, not only at inflation, because the reused view may have been
            // styled for the other mode on an earlier visit.
            myCenterView.setBackgroundResource(R.drawable.bg);
            settinglayout.setBackgroundResource(R.drawable.panel_bg);
            accountLayout.setBackgroundResource(R.drawable.panel_bg);
            collectionLayout.setBackgroundResource(R.drawable.panel_bg);
            acccoutInfoLayout.setBackgroundResource(R.drawable.panel_bg);
            tvAccountManager.setTextColor(res.getColor(R.color.black));
            tvColection.setTextColor(res.getColor(R.color.black));
            tvMyMessage.setTextColor(res.getColor(R.color.black));
            tvSetting.setTextColor(res.getColor(R.color.black));
            tvShareManager.setTextColor(res.getColor(R.color.black));
            tvUserName.setTextColor(res.getColor(R.color.black));
            lineMyfav.setBackgroundResource(R.drawable.divider_line);
            lineShare.setBackgroundResource(R.drawable.divider_line);
        } else {
            myCenterView.setBackgroundResource(R.color.night_bg);
            settinglayout.setBackgroundResource(R.drawable.panel_bg_night);
            accountLayout.setBackgroundResource(R.drawable.panel_bg_night);
            collectionLayout.setBackgroundResource(R.drawable.panel_bg_night);
            acccoutInfoLayout.setBackgroundResource(R.drawable.panel_bg_night);
            tvAccountManager.setTextColor(res.getColor(R.color.night_title));
            tvColection.setTextColor(res.getColor(R.color.night_title));
            tvMyMessage.setTextColor(res.getColor(R.color.night_title));
            tvSetting.setTextColor(res.getColor(R.color.night_title));
            tvShareManager.setTextColor(res.getColor(R.color.night_title));
            tvUserName.setTextColor(res.getColor(R.color.night_title));
            lineMyfav.setBackgroundResource(R.drawable.divider_line_night);
            lineShare.setBackgroundResource(R.drawable.divider_line_night);
        }
        return myCenterView;
    }

    /**
     * Assigned in both branches of getMyCenterChangeView and read later by the image-loading
     * callback.
     */
    ImageView ivUserAvatar;
    /**
     * Missing keys default to false, so badges stay hidden until some other code stores true;
     * INVISIBLE keeps their layout space, so the rows do not shift.
     */
    private void refreshNewMessage(){
        boolean upNewVersion = prefCheck.getBoolean(SettingsNewVersion, false);
        boolean upNewMsg=prefCheck.getBoolean(MyMsgNewVersion,false);
        if(upNewVersion){
            vSettings.setVisibility(View.VISIBLE);
        }else{
            vSettings.setVisibility(View.INVISIBLE);
        }
        if(upNewMsg){
            vMessage.setVisibility(View.VISIBLE);
        }else{
            vMessage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Valid only when a non-empty token exists and the SDK reports its session valid. The seconds
     * left of the stored lifetime are passed to the SDK as a decimal string; an empty token returns
     * false without consulting the SDK.
     */
    private boolean checkToken(){

        boolean isValid= false;
        String token=Preferences.getSnsAccesstoken();
        long expiresIn = Preferences.getSnsExpiresLeft();
        if(!TextUtils.isEmpty(token)){
            Oauth2AccessToken accessToken = new Oauth2AccessToken(token,String.valueOf(expiresIn));
            if(accessToken.isSessionValid()){
                isValid=true;
            }
        }
        return isValid;
    }
}
