/*
 * Drives the share, search, author and special-topic screens from the home screen against a local
 * API server. Starting an undeclared activity is made to fail. A share goes from an item or
 * article screen to the share pop-up, an editor, an optional bind screen, and then send. The test
 * then checks Platform.SHARED, where shares are recorded, and the server's per-target share
 * counters. Search goes from home to SearchActivity to SearchResultActivity. Author and special
 * screens are reached from an article link or a feed row. Their lists are compared by item id
 * through rows, and tap picks a row by predicate rather than by position.
 */
package com.dravivex.mamaweibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.News;
import com.dravivex.mamaweibao.share.ShareBindActivity;
import com.dravivex.mamaweibao.share.ShareEditActivity;
import com.dravivex.mamaweibao.share.ShareWeibaoEditActivity;
import com.dravivex.mamaweibao.ui.ArticleActivity;
import com.dravivex.mamaweibao.ui.AuthorActivity;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.SearchActivity;
import com.dravivex.mamaweibao.ui.SearchResultActivity;
import com.dravivex.mamaweibao.ui.SpecialActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/** Jobs 12 to 15: share, search, authors and special topics, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareSearchTest {

    /**
     * New per test; its store holds the share counts and subscriptions the tests read back.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.withoutStartAd(server);
        // Starting an activity that the manifest does not declare fails, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // SHARED is static, so entries from an earlier test are cleared before each one.
        Platform.SHARED.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static HomeActivity home() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The cast fails if Splash does not lead to home.
        return (HomeActivity) AppHost.follow();
    }

    private static List<Object> rows(ListView lv) {
        List<Object> out = new ArrayList<Object>();
        // Ids come from Article and News entries only; other entries are skipped, and an unset
        // adapter, checked on every pass, gives an empty list.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof Article || o instanceof News) {
                out.add(o instanceof Article ? ((Article) o).getArticleId() : ((News) o).getId());
            }
        }
        return out;
    }

    private static void tap(ListView lv, Predicate<Object> which) {
        // Waits for at least one id row, then finds the matching position; null entries never
        // reach the predicate.
        assertTrue(AppHost.await(() -> !rows(lv).isEmpty()));
        int row = AppHost.row(lv, o -> o != null && which.test(o));
        assertTrue("no such row", row >= 0);
        // The found position is used as both position and id; the view is null.
        lv.performItemClick(null, row, row);
    }

    private static Activity openArticle(HomeActivity home, Predicate<Object> which) throws Exception {
        // The third header button switches to the articles tab before its list is searched.
        home.findViewById(R.id.header_btn_three).performClick();
        tap((ListView) home.findViewById(R.id.home_content_listview), which);
        // Returns whatever screen the row opens, which may be a special-topic screen as well as an
        // article.
        return AppHost.follow();
    }

    private static Predicate<Object> article(long id) {
        // Matches only Article entries with that id; News rows never match.
        return o -> o instanceof Article && ((Article) o).getArticleId() == id;
    }

    /** Taps the screen's share button and then the pop-up's item with this label. */
    private static void shareTo(Activity screen, String label) {
        screen.findViewById(R.id.btn_share).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Items are found by the name each ShowShare reports, not by grid position; no match ends
        // in an AssertionError.
        GridView grid = (GridView) pop.getContentView().findViewById(R.id.gv_share);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (label.equals(((com.dravivex.mamaweibao.entity.ShowShare) grid.getAdapter().getItem(i)).getName())) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no share item " + label);
    }

    private static void send(Activity editor, String text) {
        ((EditText) editor.findViewById(R.id.et_comment)).setText(text);
        // Toasts are not reset here, so a test that sends twice resets them itself.
        editor.findViewById(R.id.header_btn_second).performClick();
        AppHost.run(300);
    }

    @Test
    public void articleSharedToSinaAfterBindingRaisesTheServerCounter() throws Exception {
        Activity article = openArticle(home(), article(101));
        shareTo(article, "新浪微博");
        // Kept as a controller so the editor's lifecycle can be stepped after binding.
        ActivityController<? extends Activity> edit = AppHost.followController();
        assertTrue(edit.get() instanceof ShareEditActivity);
        edit.get().findViewById(R.id.btn_share_sinaweibo).performClick();
        Activity bind = AppHost.follow();
        assertTrue(bind instanceof ShareBindActivity);
        // Binding Sina must show, soon after the tap, a text starting with SinaWeibo user.
        bind.findViewById(R.id.ll_sina_bind).performClick();
        AppHost.run(100);
        assertTrue(AppHost.texts(bind).stream().anyMatch(t -> t.startsWith("SinaWeibo user ")));
        // header_btn_frist leaves the bind screen; pausing and resuming the editor replays the
        // return to it.
        bind.findViewById(R.id.header_btn_frist).performClick();
        edit.pause().resume();

        // Empty text is accepted once Sina is chosen; the share's text starts with the article's
        // title and the editor finishes.
        send(edit.get(), "");
        assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.get().isFinishing());
        assertEquals("SinaWeibo", Platform.SHARED.get(0).platform);
        assertTrue(Platform.SHARED.get(0).params.text.startsWith("六个月添加辅食，先吃什么？"));
        // The server counts the share under article:101:sinaweibo exactly once.
        assertTrue(AppHost.await(() -> server.store().shareCounts.containsKey("article:101:sinaweibo")));
        assertEquals(1, (int) server.store().shareCounts.get("article:101:sinaweibo"));
    }

    @Test
    public void shareWithNoPlatformChosenIsRefused() throws Exception {
        server.store().configVer = 0; // as stored on a fresh install: no config is fetched, the bundled one serves
        // Tencent is picked in the pop-up but no platform is chosen in the editor, so send is
        // refused: no share, no counter, editor left open.
        shareTo(openArticle(home(), article(102)), "腾讯微博");
        Activity edit = AppHost.follow();
        send(edit, "");
        assertEquals("请至少选择一个分享平台！", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertTrue(Platform.SHARED.isEmpty());
        assertTrue(server.store().shareCounts.isEmpty());
    }

    @Test
    public void overLongShareTextIsRefusedOnWeibaoAndArticleEditors() throws Exception {
        // Sina is authorized before any screen opens, for both editors below.
        ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), "SinaWeibo").authorize(null);
        HomeActivity home = home();
        // The first News row of the weibao tab is shared, which opens ShareWeibaoEditActivity.
        tap((ListView) home.findViewById(R.id.home_content_listview), o -> o instanceof News);
        Activity news = AppHost.follow();
        shareTo(news, "新浪微博");
        Activity weibaoEdit = AppHost.follow();
        assertTrue(weibaoEdit instanceof ShareWeibaoEditActivity);
        // 141 characters are refused on the weibao editor.
        send(weibaoEdit, "长".repeat(141));
        assertEquals("输入的文字太长！", ShadowToast.getTextOfLatestToast());
        assertFalse(weibaoEdit.isFinishing());

        // Reset so the next toast is known to come from the article editor.
        ShadowToast.reset();
        shareTo(openArticle(home, article(102)), "新浪微博");
        Activity articleEdit = AppHost.follow();
        send(articleEdit, "长".repeat(81)); // articles allow 80 (the text also becomes a comment)
        assertEquals("输入的文字太长！", ShadowToast.getTextOfLatestToast());
        assertFalse(articleEdit.isFinishing());
        // Neither refused send recorded a share.
        assertTrue(Platform.SHARED.isEmpty());
    }

    @Test
    public void articleSearchFindsTheOneItemWithTheWordInItsTitle() throws Exception {
        home().findViewById(R.id.header_btn_search).performClick();
        Activity search = AppHost.follow();
        assertTrue(search instanceof SearchActivity);
        assertTrue(AppHost.await(() -> AppHost.texts(search).contains("洗澡"))); // 微报 hot words first
        // The article radio button switches the hot words to the article list, which must include
        // reading; the key typed differs from it in case.
        search.findViewById(R.id.rb_article).performClick();
        assertTrue(AppHost.await(() -> AppHost.texts(search).contains("reading")));
        ((EditText) search.findViewById(R.id.et_search_key)).setText("Reading");
        search.findViewById(R.id.header_btn_second).performClick();
        Activity result = AppHost.follow();
        ListView lv = (ListView) result.findViewById(R.id.lv_search_result);
        assertTrue(AppHost.await(() -> !rows(lv).isEmpty()));
        // Exactly one result, article 103, and the count label agrees.
        assertEquals(List.of(103L), rows(lv));
        assertEquals("1条搜索结果", ((TextView) result.findViewById(R.id.tv_search_result_count)).getText().toString());
        tap(lv, article(103));
        assertTrue(AppHost.follow() instanceof ArticleActivity);
    }

    @Test
    public void emptySearchKeywordIsRefused() throws Exception {
        home().findViewById(R.id.header_btn_search).performClick();
        Activity search = AppHost.follow();
        // With no key the search is refused and no screen starts.
        search.findViewById(R.id.header_btn_second).performClick();
        assertEquals("关键词为空", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextStarted());

        ((EditText) search.findViewById(R.id.et_search_key)).setText("疫苗");
        search.findViewById(R.id.header_btn_second).performClick();
        Activity result = AppHost.follow();
        assertTrue(result instanceof SearchResultActivity);
        ListView lv = (ListView) result.findViewById(R.id.lv_search_result);
        // A key matching News item 204 lists only it.
        assertTrue(AppHost.await(() -> rows(lv).equals(List.of(204L))));
        // Clearing the key on the result screen and searching again is refused too, leaving the
        // earlier result listed.
        result.findViewById(R.id.iv_delete_searchkey).performClick();
        result.findViewById(R.id.header_btn_second).performClick();
        assertEquals("搜索词为空", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(204L), rows(lv));
    }

    @Test
    public void authorFromTheArticlePageLinkSubscribesThenUnsubscribes() throws Exception {
        Activity article = openArticle(home(), article(101));
        WebView web = (WebView) article.findViewById(R.id.webview);
        // The article's page is fetched from the server and its first author link is routed
        // through the web view's client as a tap would be.
        String page = AppHost.fetch(shadowOf(web).getLastLoadedUrl());
        Matcher link = Pattern.compile("href=\"(mamaweibao://author/\\d+)\"").matcher(page);
        assertTrue(link.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        Activity author = AppHost.follow();
        assertTrue(author instanceof AuthorActivity);
        ListView lv = (ListView) author.findViewById(R.id.home_content_listview);
        // The author screen must list articles 101 and 105 and show the author's name.
        assertTrue(AppHost.await(() -> rows(lv).equals(List.of(101L, 105L))));
        assertTrue(AppHost.await(() -> AppHost.texts(author).contains("营养师李老师")));

        Button subscribe = (Button) author.findViewById(R.id.header_btn_second);
        subscribe.performClick();
        assertTrue(AppHost.await(() -> subscribe.getText().toString().contains("取消订阅")));
        // Subscribing stores sub:author:2 for this device's user and broadcasts
        // ACTION.MMQ.MY.FOCUS; the second tap removes the entry and restores the label.
        assertTrue(server.store().userOf(Preferences.getKey()).has("sub:author:2"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "ACTION.MMQ.MY.FOCUS".equals(i.getAction())));
        subscribe.performClick();
        assertTrue(AppHost.await(() -> subscribe.getText().toString().equals("订阅")));
        assertFalse(server.store().userOf(Preferences.getKey()).has("sub:author:2"));
    }

    @Test
    public void specialTopicRowListsTheTopicsArticlesUnderItsAd() throws Exception {
        // The first article row with type 4 must open SpecialActivity, which lists 101 and 105
        // under the topic's ad and title; tapping 105 opens its article.
        Activity special = openArticle(home(), o -> o instanceof Article && ((Article) o).getType() == 4);
        assertTrue(special instanceof SpecialActivity);
        ListView lv = (ListView) special.findViewById(R.id.home_content_listview);
        assertTrue(AppHost.await(() -> rows(lv).equals(List.of(101L, 105L))));
        assertTrue(AppHost.await(() -> AppHost.texts(special).contains("专题视频：南瓜泥")));
        assertEquals("专题：宝宝第一口辅食", ((TextView) special.findViewById(R.id.header_title)).getText().toString());
        tap(lv, article(105));
        assertTrue(AppHost.follow() instanceof ArticleActivity);
    }
}
