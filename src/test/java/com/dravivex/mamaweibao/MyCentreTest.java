/*
 * Checks the my-centre tab and the screens it opens, each against a local API server: Sina login
 * and logout, profile editing, my posts, system-message chat, favourites in three tabs, settings
 * (font size, night mode, clearing the cache, version check, help page, recommending the app,
 * feedback), and a saved follow action that shows a follow dialog. setUp starts a fresh server,
 * turns off the start ad and runs launch, so every test starts on tab 5 of home. AppHost.open
 * leads from a view on one screen to the screen it starts. Checks go through the server's store,
 * read either through the device key's account in me() or through the lists the store keeps.
 */
package com.dravivex.mamaweibao;

import static com.dravivex.mamaweibao.AppHost.open;
import static com.dravivex.mamaweibao.AppHost.text;
import static com.dravivex.mamaweibao.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.ui.CollectionActivity;
import com.dravivex.mamaweibao.ui.FeedBackActivity;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.MyDynamicActivity;
import com.dravivex.mamaweibao.ui.NewAccountActivity;
import com.dravivex.mamaweibao.ui.SettingsActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;
import com.dravivex.mamaweibao.ui.SystemMessageActivity;
import com.dravivex.mamaweibao.ui.UserInfoActivity;
import com.dravivex.mamaweibao.ui.WeiboOAuthActivity;
import com.dravivex.sns.Authorization;
import com.dravivex.sns.SNSProvider;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.weibo.sdk.android.api.FriendshipsAPI;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import stubs.server.Store;

/** Jobs 29 to 40 and 44: home's tab 5 (my centre) and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class MyCentreTest {

    /**
     * Replaced for each test, so an account's state starts fresh every time.
     */
    private ApiServer server;
    /**
     * Set again by launch, which savedFollowActionShowsTheFollowDialog calls a second time.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.withoutStartAd(server);
        launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** From the launch screen to home, then tab 5. */
    private void launch() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        home = (HomeActivity) AppHost.follow();
        // Tab 5 is the my-centre tab whose rows the tests open.
        home.findViewById(R.id.tab_5).performClick();
        AppHost.run(200);
    }

    private Store.Acct me() {
        // The server account is looked up by the device key preference, so a logout that clears
        // the link on the server still leaves the account itself.
        return server.store().userOf(Preferences.getKey());
    }

    /** Plays the browser's part: asks the stand-in authorize page for the loaded URL, hands over its redirect. */
    private void authorize(WeiboOAuthActivity oauth) throws Exception {
        WebView web = oauth.findViewById(R.id.webview);
        // Keeps the authorize URL's path and query but sends it to the local server's read URL
        // instead of whatever host the page loaded.
        String url = shadowOf(web).getLastLoadedUrl().replaceFirst("^https?://[^/]+/", server.readUrl());
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // Handing the redirect to onPageStarted is how the app's web client sees the callback URL
        // and finishes the login.
        shadowOf(web).getWebViewClient().onPageStarted(web, c.getHeaderField("Location"), null);
    }

    @Test
    public void sinaLoginShowsThePanelThenLogoutClearsIt() throws Exception {
        // Exactly one header title is on screen, which shows that tab 5 shows only its own header.
        assertEquals(1, AppHost.views(home.getWindow().getDecorView(), v -> v.getId() == R.id.header_title && v.isShown()).size());
        Activity account = open(home, R.id.rl_account);
        assertTrue(account instanceof NewAccountActivity);
        account.findViewById(R.id.btn_login_sina).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(account).getNextStartedActivityForResult();
        // The OAuth screen is built from the intent the account screen asked for, which would not
        // happen without this line.
        WeiboOAuthActivity oauth = Robolectric.buildActivity(WeiboOAuthActivity.class, asked.intent).setup().get();
        authorize(oauth);
        assertTrue(AppHost.await(oauth::isFinishing));
        // The OAuth screen finishes with result code 1005 after a successful login.
        assertEquals(1005, shadowOf(oauth).getResultCode());
        // The result goes back to the account screen by hand, because screens built one by one do
        // not pass results on their own.
        shadowOf(account).receiveResult(asked.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        AppHost.run(1000);
        assertEquals(View.VISIBLE, account.findViewById(R.id.ll_logout).getVisibility());
        assertEquals("新浪小雨妈妈", text(account, R.id.tv_username));
        assertEquals("新浪小雨妈妈", text(home, R.id.tv_user_name));
        assertTrue(server.store().oauthTokens.containsKey(Preferences.getSnsAccesstoken()));
        // The server links the device's account to the weibo user as weibo:2810001.
        assertEquals("weibo:2810001", me().sns);

        account.findViewById(R.id.btn_logout).performClick();
        AppHost.run(1000);
        assertEquals(View.VISIBLE, account.findViewById(R.id.login_view).getVisibility());
        // Logging out removes the saved sns type on the device and clears the link on the server
        // to an empty string.
        assertNull(Preferences.getSnsType());
        assertEquals("", me().sns);
    }

    @Test
    public void profileEditIsSavedLocallyAndPosted() throws Exception {
        Activity info = open(home, R.id.rl_my_info);
        assertTrue(info instanceof UserInfoActivity);
        // The header button is tapped once before typing and once after. The second tap's save is
        // checked on the server.
        info.findViewById(R.id.header_btn_second).performClick();
        type(info, R.id.et_name, "王小雨");
        type(info, R.id.et_address, "上海市徐汇区");
        type(info, R.id.et_tel, "13800000000");
        // After one tap on the gender icon, the server's baby_gender is 2.
        info.findViewById(R.id.iv_gender).performClick();
        info.findViewById(R.id.header_btn_second).performClick();
        assertTrue(AppHost.await(() -> "王小雨".equals(me().profile.get("name"))));
        assertEquals(2L, ((Number) me().profile.get("baby_gender")).longValue());
        Activity again = open(home, R.id.rl_my_info);
        // Opening the screen again shows the address that was saved on the device.
        assertEquals("上海市徐汇区", text(again, R.id.tv_address));
    }

    @Test
    public void myDynamicListsWhatThisDevicePosted() throws Exception {
        Activity none = open(home, R.id.rl_my_dynamic); // nothing posted yet: the placeholder alone
        AppHost.run(1000);
        assertEquals(View.VISIBLE, none.findViewById(R.id.iv_guide).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.listview).getVisibility());
        long forum = ((Number) server.store().forums.get(0).get("id")).longValue();
        // The post is sent straight through HttpRequestHelper, not through the UI, and isResult is
        // true when the server accepts it.
        assertTrue(HttpRequestHelper.getInstance(home).postStatus("forum", String.valueOf(forum), "宝宝今天会翻身了", "我", false).isResult());
        Activity dynamic = open(home, R.id.rl_my_dynamic);
        assertTrue(dynamic instanceof MyDynamicActivity);
        AppHost.run(1000);
        // The texts are joined because the post may be shown inside a longer string.
        assertTrue(String.join("|", AppHost.texts(dynamic)).contains("宝宝今天会翻身了"));
    }

    @Test
    public void systemMessageIsSentAndShownInTheChat() throws Exception {
        // Opens the message screen, then the system-message chat from there.
        Activity chat = open(open(home, R.id.rl_msg), R.id.btn_sys_message);
        assertTrue(chat instanceof SystemMessageActivity);
        AppHost.run(1000);
        // The rows are in the ListView inside the pull-to-refresh widget.
        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.listview)).getRefreshableView();
        int shown = list.getAdapter().getCount();
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("请输入内容！", ShadowToast.getTextOfLatestToast());
        type(chat, R.id.et_comment, "小助手你好，怎么申请试用？");
        chat.findViewById(R.id.btn_send).performClick();
        // The input is cleared once the send goes through, which is the sign to check the list.
        assertTrue(AppHost.await(() -> text(chat, R.id.et_comment).isEmpty()));
        AppHost.run(1000);
        List<String> texts = AppHost.texts(chat);
        // The sent text is the last message shown before the send button's label.
        assertEquals("小助手你好，怎么申请试用？", texts.get(texts.indexOf("发送") - 1));
        assertEquals(shown + 1, list.getAdapter().getCount());
        // The stored message belongs to this device's account.
        assertEquals(me().id, server.store().sysMsgs.get(server.store().sysMsgs.size() - 1).get("_owner"));
    }

    @Test
    public void favouritesShowInThreeTabsAndLongPressRemovesAnArticle() throws Exception {
        Store s = server.store();
        Map<String, Object> article = s.articles.get(0), weibao = s.weibao.get(0);
        // The first product whose type is not 0, which the product favourites tab shows.
        Map<String, Object> product = s.products.stream().filter(p -> ((Number) p.get("type")).intValue() != 0).findFirst().get();
        HttpRequestHelper h = HttpRequestHelper.getInstance(home);
        // Favourites are added straight through HttpRequestHelper, as article, news and shop
        // items.
        h.addCollection(String.valueOf(article.get("id")), "article");
        h.addCollection(String.valueOf(weibao.get("id")), "news");
        h.addProductColection(String.valueOf(product.get("id")), "shop");
        Activity fav = open(home, R.id.rl_fav);
        assertTrue(fav instanceof CollectionActivity);
        AppHost.run(1000);
        assertTrue(AppHost.texts(fav).contains(article.get("title")));
        ((RadioButton) fav.findViewById(R.id.rb_product)).setChecked(true);
        AppHost.run(200);
        assertTrue(AppHost.texts(fav).contains(product.get("name")));
        ((RadioButton) fav.findViewById(R.id.rb_weibao)).setChecked(true);
        AppHost.run(200);
        assertTrue(String.join("|", AppHost.texts(fav)).contains((String) weibao.get("sina_text")));

        ListView articles = fav.findViewById(R.id.lv_article);
        // The long-click listener is called directly for position 0 with a null view, which opens
        // the remove dialog.
        articles.getOnItemLongClickListener().onItemLongClick(articles, null, 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_ok).performClick();
        // Removal is confirmed on the server when the account has no fav:article: keys left.
        assertTrue(AppHost.await(() -> me().ids("fav:article:").isEmpty()));
        // Only the footer is left in the adapter.
        assertEquals(0, articles.getAdapter().getCount() - articles.getFooterViewsCount());
    }

    private Activity settings() throws Exception {
        Activity settings = open(home, R.id.rl_settings);
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    @Test
    public void fontSizeAndNightModeAreApplied() throws Exception {
        Activity settings = settings();
        ((RadioButton) settings.findViewById(R.id.rb_big)).setChecked(true);
        assertEquals("18", Preferences.getFontSize());
        // The night-mode button starts settings again and finishes the old screen. The new one
        // still shows the big size checked.
        Activity restarted = open(settings, R.id.btn_night_mode);
        assertTrue(Preferences.isNightModel());
        assertTrue(settings.isFinishing());
        assertTrue(((RadioButton) restarted.findViewById(R.id.rb_big)).isChecked());
        AppHost.run(200);
        // Home's framework changes its content type to 50 after night mode.
        assertEquals(50, home.getFramework().getContentType());
        assertEquals(home.getResources().getColor(R.color.night_title),
                ((TextView) home.findViewById(R.id.tv_setting)).getCurrentTextColor());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        // A file in the cache folder that clearing should delete.
        File cached = new File(home.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        Activity settings = settings();
        settings.findViewById(R.id.rl_clear_cache).performClick();
        // The positive button of the confirm dialog starts the clearing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.await(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(cached.exists());
    }

    @Test
    public void versionCheckOffersTheServersNewerRelease() throws Exception {
        settings().findViewById(R.id.rl_update_check).performClick();
        // The offer dialog appears after the server answers, so it is awaited.
        assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The title carries the server's newer version number.
        assertEquals("发现新版本 3.0.1", shadowOf(offer).getTitle().toString());
    }

    @Test
    public void helpPageOpensTheServersPage() throws Exception {
        Activity browser = open(settings(), R.id.rl_beginners_guide);
        String url = shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
        // The help URL is built from the server's read URL and carries v=3.0.0.
        assertEquals(server.readUrl() + "page/help/?v=3.0.0", url);
        assertTrue(AppHost.fetch(url).contains("使用帮助"));
    }

    @Test
    public void recommendingTheAppSharesAndIsCounted() throws Exception {
        // The SinaWeibo platform is authorized before the share starts.
        ShareSDK.getPlatform(home, "SinaWeibo").authorize(null);
        settings().findViewById(R.id.rl_recommend_app).performClick();
        PopupWindow pop = shadowOf(home.getApplication()).getLatestPopupWindow();
        ((GridView) pop.getContentView().findViewById(R.id.gv_share)).performItemClick(null, 0, 0);
        assertTrue(AppHost.await(() -> "发布成功！".equals(ShadowToast.getTextOfLatestToast())));
        // Platform.SHARED records each share, and the newest one is on SinaWeibo.
        assertEquals("SinaWeibo", Platform.SHARED.get(Platform.SHARED.size() - 1).platform);
        // The server counts the share under the key apprecommend:0:sinaweibo.
        assertTrue(AppHost.await(() -> server.store().shareCounts.containsKey("apprecommend:0:sinaweibo")));
    }

    @Test
    public void feedbackIsStoredOnTheServer() throws Exception {
        Activity feedback = open(settings(), R.id.rl_feedback);
        assertTrue(feedback instanceof FeedBackActivity);
        type(feedback, R.id.feed_back_email_et, "mama@example.com");
        feedback.findViewById(R.id.header_btn_second).performClick();
        // With only an email filled, sending is refused and nothing reaches the server.
        assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().appFeedback.isEmpty());
        type(feedback, R.id.feed_back_et, "希望能加上辅食食谱");
        feedback.findViewById(R.id.header_btn_second).performClick();
        assertTrue(AppHost.await(feedback::isFinishing));
        // The first feedback record is this one, because the server is fresh for each test.
        Map<String, Object> stored = server.store().appFeedback.get(0);
        assertEquals("希望能加上辅食食谱", stored.get("content"));
        assertEquals("mama@example.com", stored.get("contact"));
    }

    @Test
    public void savedFollowActionShowsTheFollowDialog() throws Exception {
        Authorization sina = new Authorization(SNSProvider.Sina);
        sina.setAccessToken("sina-token");
        sina.setExpiresIn(3600);
        // Saves a Sina token that lasts 3600 seconds, so the follow action has a token to use.
        Preferences.setSnsUserToken(sina);
        // Adds action 2 to the device's action list, which home reads when it starts.
        server.store().device(Preferences.getKey()).actions.add(Map.of("action", 2));
        // Launching again makes home pick up the saved action.
        launch();
        // The follow dialog is only looked for after a 5.5 s run.
        AppHost.run(5500);
        AlertDialog follow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("关注妈妈圈微报新浪微博", shadowOf(follow).getMessage().toString());
        follow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        // The newest follow call is for the screen name saved in preferences.
        assertEquals(Preferences.getSinaWeiboId(), FriendshipsAPI.FOLLOWED.get(FriendshipsAPI.FOLLOWED.size() - 1).get("screen_name"));
    }
}
