/*
 * Robolectric tests of reading: opening weibao items and articles, liking, favouriting,
 * commenting, zooming pictures and following links. Each test starts a fresh stub API server and
 * launches the app through the splash screen to home. Helpers chain: home checks the home screen,
 * articles switches its list, tapRow waits for the feed and opens a row, and openNews or
 * openArticle check which screen was reached. Results are checked in the UI, in toasts and in the
 * server's store, read back through stored and comments. signIn writes a Sina authorization into
 * preferences, which writing comments needs.
 */
package com.dravivex.mamaweibao;

import static com.dravivex.mamaweibao.AppHost.open;
import static com.dravivex.mamaweibao.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.common.IntentUriExtract;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.ui.*;
import com.dravivex.sns.Authorization;
import com.dravivex.sns.SNSProvider;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.server.ApiServer;
import stubs.server.Store;

/** Jobs 5-11, 42 and 43: weibao items and articles, likes, favourites, comments, pictures, links. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /**
     * Replaced in every setUp; its store holds the seeded items and comments that the assertions
     * compare against.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches the app to home (tab 1, the weibao feed), without the start ad. */
    private Activity home() throws Exception {
        // The ad must be off before the splash runs, or follow() would reach the ad instead of
        // home.
        AppHost.withoutStartAd(server);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity home = AppHost.follow();
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    /**
     * Searches the whole view tree and takes the first ListView carrying the feed id. It returns
     * null while no such list has been built yet.
     */
    private static ListView feed(View root) {
        List<View> lists = AppHost.views(root, v -> v instanceof ListView && v.getId() == R.id.home_content_listview);
        return lists.isEmpty() ? null : (ListView) lists.get(0);
    }

    /**
     * Waits until the feed exists and has more than 6 adapter rows, enough for taps as deep as row
     * 4. The assertion fails if the list never fills. The list is looked up again at the end,
     * because it may have been rebuilt meanwhile.
     */
    private static ListView list(Activity home) {
        View root = home.getWindow().getDecorView();
        assertTrue(AppHost.await(() -> feed(root) != null && feed(root).getAdapter().getCount() > 6));
        return feed(root);
    }

    /** Taps the row-th item of home's list (after its headers) and opens the screen it starts. */
    private static Activity tapRow(Activity home, int row) throws Exception {
        ListView l = list(home);
        // The position counts the header views first, so row 0 is the first item; with two
        // headers, row 0 becomes position 2. A null view and id 0 are enough for the list's click
        // listener.
        l.performItemClick(null, l.getHeaderViewsCount() + row, 0);
        Activity next = AppHost.follow();
        // Gives the opened screen 500 ms to load its content before the caller looks at it.
        AppHost.run(500);
        return next;
    }

    private Activity articles() throws Exception {
        Activity home = home();
        // The header's third button switches home's list to articles in place, so the same
        // activity is returned.
        home.findViewById(R.id.header_btn_three).performClick();
        return home;
    }

    private Activity openNews() throws Exception {
        Activity news = tapRow(home(), 0);
        assertTrue(news instanceof NewsActivity);
        return news;
    }

    private Activity openArticle() throws Exception {
        Activity article = tapRow(articles(), 0);
        assertTrue(article instanceof ArticleActivity);
        return article;
    }

    /** Signs in with Sina through the ShareSDK stand-in and stores the token as the app does after login. */
    private static void signIn() {
        Platform sina = ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), "SinaWeibo");
        sina.authorize(null);
        PlatformDb db = sina.getDb();
        Authorization auth = new Authorization(SNSProvider.Sina);
        auth.setAccessToken(db.getToken());
        auth.setExpiresIn(db.getExpiresIn());
        auth.setUserId(db.getUserId());
        auth.setUserName(db.get("nickname"));
        Preferences.setSnsUserToken(auth);
    }

    /**
     * Reads one field of a seeded record straight from the server store: weibao items when weibao
     * is true, articles otherwise. For example, stored(true, 201, "cnt_like") gives item 201's
     * like count.
     */
    private Object stored(boolean weibao, long id, String key) {
        return Store.find(weibao ? server.store().weibao : server.store().articles, id).get(key);
    }

    /**
     * The number of comments the server holds for a target kind and id, such as "article" and 101.
     */
    private int comments(String target, long ref) {
        return server.store().countComments(target, ref);
    }

    /** Taps a comment row and returns the pop-up menu's button. */
    private static TextView popMenu(Activity comments, int row) {
        ListView lv = (ListView) comments.findViewById(R.id.lv_comment);
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, 0);
        return (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.btn_popmenu);
    }

    private static void send(Activity editor, String text) {
        // Toasts are reset first, so the wait ends only on a toast that this send raised. The wait
        // itself does not assert; callers check the toast's text.
        ShadowToast.reset();
        ((EditText) editor.findViewById(R.id.et_comment)).setText(text);
        editor.findViewById(R.id.header_btn_second).performClick();
        AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void feedRowOpensTheItemAndItsReadLaterPage() throws Exception {
        Activity news = openNews();
        // The page must show item 201's stored text and its title.
        assertTrue(AppHost.texts(news).toString().contains((String) stored(true, 201, "sina_text")));
        assertTrue(AppHost.texts(news).contains("宝宝第一次吃蛋黄"));
        // The read-later link opens the in-app browser on the stub server's news page, and
        // fetching that URL must return the page body.
        Activity browser = open(news, R.id.ll_later_read);
        assertTrue(browser instanceof WeibaoWebBrowser);
        String url = shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.readUrl() + "read/newsnew?"));
        assertTrue(AppHost.fetch(url).contains("蛋黄含铁丰富"));
    }

    @Test
    public void videoArticlePlaysAndGoesFullScreen() throws Exception {
        // Row 4 of the article list is the video article.
        Activity video = tapRow(articles(), 4);
        assertEquals(View.VISIBLE, video.findViewById(R.id.ll_main).getVisibility());
        MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the player that the screen creates, so the test can fire its prepared callback.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        // Registers the video URL with a 60000 ms duration and no preparation delay, so the player
        // accepts it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.readUrl() + "page/video/"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        video.findViewById(R.id.btn_play_middle).performClick();
        shadowOf(player[0]).invokePreparedListener(); // the host's media framework reports it ready
        assertTrue(player[0].isPlaying());
        // After 2.5 s of playback, the loading cover must be hidden.
        AppHost.run(2500);
        assertEquals(View.GONE, video.findViewById(R.id.loading_bg).getVisibility());
        video.findViewById(R.id.btn_fullscreen).performClick();
        // Full screen hides the page's web view.
        assertEquals(View.GONE, video.findViewById(R.id.webview).getVisibility());
    }

    @Test
    public void likeRaisesTheServersCountOnce() throws Exception {
        List<DataSource> sounds = new java.util.ArrayList<DataSource>();
        // Records every data source the player is asked for, so the sounds the like plays can be
        // counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        Activity news = openNews();
        // The like count before the tap; the server must then hold exactly one more.
        long before = ((Number) stored(true, 201, "cnt_like")).longValue();
        news.findViewById(R.id.btn_like).performClick();
        assertTrue(AppHost.await(() -> "赞了一个".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, sounds.size()); // the like's sound, opened from the app's assets
        assertEquals(before + 1, ((Number) stored(true, 201, "cnt_like")).longValue());
        // The button shows the new count; for example, 5 before the tap becomes 6. It is disabled
        // afterwards, so a second tap cannot like the item again.
        assertEquals(String.valueOf(before + 1), text(news, R.id.btn_like));
        assertFalse(news.findViewById(R.id.btn_like).isEnabled());
    }

    @Test
    public void favouriteThenUnfavourite() throws Exception {
        Activity article = openArticle();
        article.findViewById(R.id.btn_collection).performClick();
        assertTrue(AppHost.await(() -> "成功添加到“我的收藏”".equals(ShadowToast.getTextOfLatestToast())));
        // The favourites list for this app's key is fetched from the server directly, so the check
        // does not depend on any screen.
        String favourites = server.baseUrl() + "articlelist/favorites?keys=" + Preferences.getKey();
        assertTrue(AppHost.fetch(favourites).contains("\"id\":101"));
        // After adding, the button offers the removal action, and a second click removes article
        // 101 from the list.
        assertEquals("取消收藏", text(article, R.id.btn_collection));
        article.findViewById(R.id.btn_collection).performClick();
        assertTrue(AppHost.await(() -> "取消收藏".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(AppHost.fetch(favourites).contains("\"id\":101"));
    }

    @Test
    public void commentsAreListedAndWritingNeedsASignIn() throws Exception {
        Activity comments = open(openNews(), R.id.btn_comment);
        assertTrue(comments instanceof CommentActivity);
        AppHost.run(500);
        assertTrue(AppHost.texts(comments).contains("蛋黄要煮熟透！"));
        // Without a sign-in, the write button leads to the account screen instead of the editor.
        assertTrue(open(comments, R.id.btn_et_comment) instanceof NewAccountActivity);
        Authorization spent = new Authorization(SNSProvider.Sina); // a sign-in whose one-second token has run out
        spent.setAccessToken("sina-token");
        spent.setExpiresIn(1);
        Preferences.setSnsUserToken(spent);
        // Sleeps past the one-second expiry, so the stored token has run out and the write button
        // must again ask for an account.
        Thread.sleep(1100);
        assertTrue(open(comments, R.id.btn_et_comment) instanceof NewAccountActivity);
    }

    @Test
    public void postedCommentIsListed() throws Exception {
        // Signs in before anything opens, so the write button reaches the editor.
        signIn();
        Activity comments = open(openNews(), R.id.btn_comment);
        Activity editor = open(comments, R.id.btn_et_comment);
        assertTrue(editor instanceof PostCommentActivity);
        send(editor, "蛋黄我家也是这样加的");
        // A successful post finishes the editor, and the comment list that follows must show the
        // new text.
        assertTrue(editor.isFinishing());
        assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
        Activity listed = AppHost.follow();
        assertTrue(listed instanceof CommentActivity);
        AppHost.run(500);
        assertTrue(AppHost.texts(listed).contains("蛋黄我家也是这样加的"));
        // Item 201 holds 2 comments once this single post is stored.
        assertEquals(2, comments("weibao", 201));
    }

    @Test
    public void replyThenDeleteOwnReply() throws Exception {
        signIn();
        Activity comments = open(openArticle(), R.id.btn_comment);
        AppHost.run(500);
        // Row 1 is another user's comment, so its menu offers a reply.
        TextView menu = popMenu(comments, 1);
        assertEquals("回复", menu.getText().toString());
        menu.performClick();
        Activity editor = AppHost.follow();
        assertTrue(editor instanceof ReplyCommentActivity);
        send(editor, "谢谢分享");
        assertTrue(editor.isFinishing());
        // Article 101 goes from 2 comments to 3.
        assertEquals(3, comments("article", 101));
        // The comment screen started the editor for a result. Answering with code 0 makes it
        // reload, after which the reply is listed.
        shadowOf(comments).receiveResult(shadowOf(comments).getNextStartedActivityForResult().intent, 0, null);
        AppHost.run(500);
        assertTrue(AppHost.texts(comments).toString().contains("谢谢分享"));
        // The reply is now row 0 and belongs to the signed-in user, so its menu offers a delete,
        // which brings the count back to 2.
        menu = popMenu(comments, 0);
        assertEquals("删除", menu.getText().toString());
        menu.performClick();
        assertTrue(AppHost.await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, comments("article", 101));
    }

    @Test
    public void emptyAndOverlongCommentsAreRefused() throws Exception {
        signIn();
        Activity editor = open(open(openArticle(), R.id.btn_comment), R.id.btn_et_comment);
        send(editor, "");
        assertEquals("请输入文字！", ShadowToast.getTextOfLatestToast());
        // An empty text and an 81-character text are both refused before sending, each with its
        // own toast.
        send(editor, "好".repeat(81));
        assertEquals("输入的文字太长!", ShadowToast.getTextOfLatestToast());
        // With the network off, even a valid one-character post fails. The editor stays open and
        // the server still holds 2 comments.
        AppHost.offline();
        send(editor, "好");
        assertEquals("发布失败！", ShadowToast.getTextOfLatestToast());
        AppHost.run(500);
        assertFalse(editor.isFinishing());
        assertEquals(2, comments("article", 101));
    }

    @Test
    public void pictureOpensFullScreenAndSaves() throws Exception {
        Activity zoom = open(openNews(), R.id.iv_news_content);
        assertTrue(zoom instanceof ZoomActivity);
        // The zoom view exists once the picture has loaded. The save toast begins with the
        // download-success text, which may have more after it, hence startsWith.
        assertTrue(AppHost.await(() -> zoom.findViewById(R.id.zoomview) != null));
        zoom.findViewById(R.id.btn_save_zoom).performClick();
        assertTrue(AppHost.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(zoom.getString(R.string.download_success))));
    }

    @Test
    public void inAppLinksOpenTheirScreens() throws Exception {
        Activity article = openArticle();
        WebView web = (WebView) article.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mamaweibao://weibao/202");
        Activity news = AppHost.follow();
        assertTrue(news instanceof NewsActivity);
        assertTrue(AppHost.await(() -> AppHost.texts(news).toString().contains("洗澡水温36到38度")));
        Object[][] links = {{"mamaweibao://article/102", ArticleActivity.class},
                {"mamaweibao://author/1", AuthorActivity.class}, {"mamaweibao://forum/1", ForumActivity.class}};
        // Each link path must start its own screen class, as read from the next started intent's
        // component.
        for (Object[] link : links) {
            IntentUriExtract.extractIntentUri(article, Uri.parse((String) link[0]), 100);
            assertEquals(((Class<?>) link[1]).getName(), AppHost.nextStarted().getComponent().getClassName());
        }
        // A path with no screen starts nothing.
        IntentUriExtract.extractIntentUri(article, Uri.parse("mamaweibao://nowhere/1"), 100);
        assertNull(AppHost.nextStarted());
        String about = server.readUrl() + "page/about/";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("mmq://browser?url=" + Uri.encode(about)));
        ResolveInfo target = article.getPackageManager().resolveActivity(view, 0);
        assertEquals(WeibaoWebBrowser.class.getName(), target.activityInfo.name);
        Activity browser = Robolectric.buildActivity(WeibaoWebBrowser.class, view).setup().get();
        assertEquals(about, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        // The refresh button reloads the page once.
        browser.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, shadowOf((WebView) browser.findViewById(R.id.webview)).getReloadInvocations());
        // A partner or site name in a URL's query, not its host, sends no keys header.
        Intent named = new Intent(Intent.ACTION_VIEW, Uri.parse("mmq://browser?url=" + Uri.encode(about + "?from=chinacbme")));
        WebView other = Robolectric.buildActivity(WeibaoWebBrowser.class, named).setup().get().findViewById(R.id.webview);
        assertNull(shadowOf(other).getLastAdditionalHttpHeaders());
        // A link followed inside the page is checked the same way; a name in its query does not
        // add the header either.
        shadowOf(other).getWebViewClient().shouldOverrideUrlLoading(other, about + "?ref=dravivex");
        assertNull(shadowOf(other).getLastAdditionalHttpHeaders());
        // A browser link without its url opens the screen rather than crashing it.
        Robolectric.buildActivity(WeibaoWebBrowser.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mmq://browser"))).setup();
    }

    @Test
    public void failedLoadShowsTheErrorViewAndReloadWorks() throws Exception {
        Activity home = articles();
        // The list is filled before going offline, so only the article page meets the missing
        // network.
        list(home);
        // offline returns the network info that was active before, so it can be restored later.
        NetworkInfo online = AppHost.offline();
        Activity article = tapRow(home, 0);
        View error = article.findViewById(R.id.error_view);
        WebView web = (WebView) article.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Reloading while still offline keeps the error view and toasts the no-network label.
        article.findViewById(R.id.btn_reload).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(article.getString(R.string.no_network_label), ShadowToast.getTextOfLatestToast());
        // Restores the saved network. The next reload hides the error view and loads article 101's
        // read URL.
        shadowOf(article.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online);
        article.findViewById(R.id.btn_reload).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(server.readUrl() + "read/article/101/", shadowOf(web).getLastLoadedUrl());
    }
}
