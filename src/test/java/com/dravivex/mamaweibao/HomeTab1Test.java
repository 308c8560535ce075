/*
 * Checks home tab 1 against a local API server: the weibao feed and the article list sharing one
 * ListView, their paging, the cached first page shown when refreshing fails offline, the error
 * view when there is neither cache nor network, and an article row that marks itself read and
 * opens its page. Every test launches from the splash screen. Rows are counted without list
 * headers and footers and compared with the items seeded in the server's store. Paging is
 * triggered by scrolling to the end and dragging, while refreshing is a downward drag at the top.
 * Tests shrink the store's pageSize before launch so that a few seeded items span several pages.
 */
package com.dravivex.mamaweibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.db.Weibao;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.ui.ArticleActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import stubs.server.Store;

/** Jobs 3 and 4: home tab 1's weibao feed and article list, their paging, page-1 cache and ads, and a row opening its article page (job 6). */
@RunWith(RobolectricTestRunner.class)
public class HomeTab1Test {

    /**
     * Replaced for each test, so pageSize changes and offline state do not carry over.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // Turns off the start ad before the splash screen is launched.
        AppHost.withoutStartAd(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches the app to home (tab 1, the feed) and waits for the list's rows. */
    private static Activity home() throws Exception {
        // Each call starts a fresh app session from the splash screen, and follow returns the home
        // screen it starts.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity home = AppHost.follow();
        // The feed loads on its own, so rows are awaited instead of being read right after launch.
        assertTrue(AppHost.await(() -> rows(list(home)) > 0));
        return home;
    }

    private static ListView articles(Activity home) {
        // The feed's ad request is let finish first, as a reader would: while it runs, the tab asks
        // no ads for the article list, and ads are put on the carousel of the list shown when they come.
        assertTrue(AppHost.await(() -> AppHost.texts(home).contains("微报精选：夏季育儿小贴士")));
        // header_btn_three switches the tab to the article list, which then fills the same
        // ListView.
        home.findViewById(R.id.header_btn_three).performClick();
        // The list may be hidden while loading, so both rows and visibility are awaited.
        assertTrue(AppHost.await(() -> rows(list(home)) > 0 && list(home).getVisibility() == View.VISIBLE));
        return list(home);
    }

    private static ListView list(Activity home) {
        // The feed and the article list use this single ListView, so what it shows depends on
        // which header button was tapped last.
        return (ListView) home.findViewById(R.id.home_content_listview);
    }

    private static int rows(ListView list) {
        // Only data rows are counted. An adapter count of 7 with 1 header and 1 footer gives 5.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String seeded(List<Map<String, Object>> items, int i, String key) {
        // String.valueOf lets seeded values of any type be compared with on-screen text.
        return String.valueOf(items.get(i).get(key));
    }

    /** A finger dragged over the list from y0 to y1 and let go. */
    private static void drag(ListView list, float y0, float y1) {
        // All events share one down time. Each later event moves on by 100 ms, and the up comes at
        // 1100 ms.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps. From 300 to 200 the finger moves 10 px each step, ending at 200.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, y1, 0));
        // Gives the refresh or next-page request time to finish before the caller checks.
        AppHost.run(1000);
    }

    private static void scrollToEnd(ListView list) {
        // Jumping to the last position puts the footer on screen, and the upward drag after it
        // asks for the next page.
        list.setSelection(list.getCount() - 1);
        AppHost.run(100);
        drag(list, 300, 200);
    }

    @Test
    public void feedShowsSeededItemsAndTheirAds() throws Exception {
        Activity home = home();
        List<String> texts = AppHost.texts(home);
        assertTrue(texts.contains(seeded(server.store().weibao, 0, "sina_text")));
        assertTrue(texts.contains(seeded(server.store().weibao, 1, "sina_text")));
        // With the default page size every seeded weibao item fits on the first page.
        assertEquals(server.store().weibao.size(), rows(list(home)));
        assertTrue(AppHost.await(() -> AppHost.texts(home).contains("微报精选：夏季育儿小贴士")));
    }

    @Test
    public void articleTapMarksItReadAndOpensTheArticle() throws Exception {
        Activity home = home();
        ListView list = articles(home);
        assertTrue(AppHost.texts(home).contains(seeded(server.store().articles, 0, "title")));
        assertTrue(AppHost.await(() -> AppHost.texts(home).contains("本周专题：宝宝第一口辅食")));
        // The first data row sits right after the headers.
        int pos = list.getHeaderViewsCount();
        Article article = (Article) list.getItemAtPosition(pos);
        // getChildAt counts only visible children, so the position is offset by the first visible
        // one.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, 0);
        AppHost.run(300);

        // The article screen is only asked for here, and is built further down from this intent.
        Intent intent = AppHost.nextStarted();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.readUrl() + "read/article/" + article.getArticleId() + "/", intent.getDataString());
        // Tapping the row writes a markread row whose _id is the article's id.
        try (Cursor c = home.getContentResolver().query(Weibao.Markread.CONTENT_ID_URI, null,
                "_id = ?", new String[] {String.valueOf(article.getArticleId())}, null)) {
            assertEquals(1, c.getCount());
        }
        ContentValues mark = new ContentValues(); // the item URI that insert returns names its row's _id
        mark.put("_id", "999");
        mark.put("isread", 1);
        // insert returns the new row's item URI, and deleting it removes exactly one row.
        assertEquals(1, home.getContentResolver().delete(home.getContentResolver().insert(Weibao.Markread.CONTENT_URI, mark), null, null));
        // The read color comes from the article_title_read style, so the check holds whatever that
        // style sets.
        int readColor = home.obtainStyledAttributes(R.style.article_title_read, new int[] {android.R.attr.textColor})
                .getColor(0, 0);
        // Only the tapped row takes the read color, and the row below it does not.
        assertEquals(readColor, title(list, pos).getCurrentTextColor());
        assertNotEquals(readColor, title(list, pos + 1).getCurrentTextColor());

        Activity page = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        AppHost.run(500);
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // The page loads the intent's URL with font=2 added.
        assertEquals(intent.getDataString() + "?font=2", url);
        // The page's body is fetched from the server to check it serves the seeded article body.
        assertTrue(AppHost.fetch(url).contains((String) Store.find(server.store().articles, article.getArticleId()).get("_body")));
        // The comment button shows the number of comments the server holds for this article.
        assertEquals(String.valueOf(server.store().countComments("article", article.getArticleId())),
                AppHost.text(page, R.id.btn_comment));
    }

    private static TextView title(ListView list, int pos) {
        return (TextView) list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(R.id.tv_article_title);
    }

    @Test
    public void articleNextPageAppendsUntilTheLastPage() throws Exception {
        // A page size of 4 makes the article list need more than one page.
        server.store().pageSize = 4;
        // Interview items are left out of the count, because the list's total is expected to match
        // this number.
        int total = (int) server.store().articles.stream().filter(a -> !"interview".equals(a.get("_kind"))).count();
        ListView list = articles(home());
        assertEquals(4, rows(list));
        scrollToEnd(list);
        // Scrolling to the end appends the remaining pages until the whole total is shown.
        assertTrue(AppHost.await(() -> rows(list) == total));
        assertEquals(seeded(server.store().articles, 4, "title"),
                ((Article) list.getItemAtPosition(list.getHeaderViewsCount() + 4)).getTitle());
        server.store().pageSize = 1; // past the last page now: one more request would add a row
        scrollToEnd(list);
        AppHost.run(1000);
        assertEquals(total, rows(list));
    }

    @Test
    public void feedNextPageAfterAVisitToTheArticleListIsAppended() throws Exception {
        // With a page size of 2 the feed shows 2 rows first and 4 after one more page.
        server.store().pageSize = 2;
        Activity home = home();
        articles(home);
        // header_btn_one goes back to the feed after the article list has been shown.
        home.findViewById(R.id.header_btn_one).performClick();
        assertTrue(AppHost.await(() -> rows(list(home)) == 2 && list(home).getVisibility() == View.VISIBLE));
        scrollToEnd(list(home));
        // The second page is added below the first rather than replacing it.
        assertTrue(AppHost.await(() -> rows(list(home)) == 4));
    }

    @Test
    public void failedRefreshShowsTheCachedFirstPage() throws Exception {
        server.store().pageSize = 2;
        Activity home = home();
        ListView list = list(home);
        scrollToEnd(list);
        // Two pages are loaded first, so going back to 2 rows shows that the cache holds only page
        // 1.
        assertTrue(AppHost.await(() -> rows(list) == 4));
        // offline returns the network info it replaced, which a later test puts back.
        AppHost.offline();
        list.setSelection(0);
        AppHost.run(100);
        // Dragging down from the top asks for a refresh, which fails without a network.
        drag(list, 50, 650);
        assertTrue(AppHost.await(() -> rows(list) == 2));
        assertEquals(home.getString(R.string.no_network_label), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void noCacheAndNoNetworkShowsTheErrorView() throws Exception {
        // Offline before the first launch, and with a fresh app there is no cached page to fall
        // back on.
        NetworkInfo online = AppHost.offline();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity home = AppHost.follow();
        View error = home.findViewById(R.id.error_view);
        assertTrue(AppHost.await(() -> error.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, list(home).getVisibility());
        // Puts back the network info that offline returned, so the reload can succeed.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
        home.findViewById(R.id.btn_reload).performClick();
        // After reloading, the whole seeded feed is shown.
        assertTrue(AppHost.await(() -> rows(list(home)) == server.store().weibao.size()));
        assertEquals(View.GONE, error.getVisibility());
    }
}
