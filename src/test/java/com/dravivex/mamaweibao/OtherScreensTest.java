/*
 * Robolectric tests that start screens directly from intents, after a normal app launch against a
 * fresh stub API server. setUp starts the server and turns off the start ad. It then runs the
 * splash screen and follows it once, so start-up has finished before any test builds a screen on
 * its own. tearDown stops the server. open builds a screen and gives it time to load, and tapRow
 * clicks a row through the list's own adapter. Each test then checks shown texts, toasts, started
 * intents or the server's stored data.
 */
package com.dravivex.mamaweibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.common.HttpRequestHelper;
import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.expo.ExpoCompanyActivity;
import com.dravivex.mamaweibao.expo.ExpoCompanyTypeActivity;
import com.dravivex.mamaweibao.expo.ExpoNewsActivity;
import com.dravivex.mamaweibao.expo.SearchCompanyResultActivity;
import com.dravivex.mamaweibao.task.LoginTask;
import com.dravivex.mamaweibao.ui.AccountActivity;
import com.dravivex.mamaweibao.ui.ArticleActivity;
import com.dravivex.mamaweibao.ui.AuthorActivity;
import com.dravivex.mamaweibao.ui.MyAuthorActivity;
import com.dravivex.mamaweibao.ui.MyInterestActivity;
import com.dravivex.mamaweibao.ui.MyMessageActivity;
import com.dravivex.mamaweibao.ui.PersonalCenterActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;
import com.dravivex.mamaweibao.ui.SubAuthorActivity;
import com.dravivex.mamaweibao.ui.SubInterestActivity;
import com.dravivex.sns.Authorization;
import com.dravivex.sns.SNSProvider;
import com.dravivex.task.TaskParams;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/** Job 46: the screens that no home tab reaches, opened from their manifest entries after the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Started anew for each test, so data a test adds, such as a favourite or a comment, does not
     * leak into the next one.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // The ad is switched off before the splash runs, so the screen that follow() reaches is
        // the app's real next screen.
        server = AppHost.startServer();
        AppHost.withoutStartAd(server);
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppHost.follow();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Points the intent at cls and builds the activity through create, start and resume. It then
     * runs the host for 1500 ms, so the screen's requests to the stub server are answered before
     * the caller asserts. setClass changes the caller's intent in place.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        AppHost.run(1500);
        return activity;
    }

    /**
     * The row's view comes from the adapter rather than from the laid-out children, so rows not
     * yet on screen can be tapped. row is a list position and counts header views; callers add the
     * header count themselves.
     */
    private static void tapRow(Activity activity, int listId, int row) {
        AbsListView list = activity.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(row, null, list), row, adapter.getItemId(row));
    }

    @Test
    public void expoNewsListsAndOpensAnItem() throws Exception {
        ExpoNewsActivity news = open(ExpoNewsActivity.class, new Intent().putExtra("expo_news_id", 1));
        assertTrue(AppHost.texts(news).contains("孕婴童展今日开幕"));
        assertTrue(AppHost.texts(news).contains("展会新闻：开幕式直播")); // the banner's ad
        AbsListView list = news.findViewById(R.id.home_content_listview);
        // For a ListView the first content row sits after the header views, so its position equals
        // the header count; for example, one banner header sends the tap to position 1. Other
        // AbsListView kinds have no headers and start at 0.
        int row = list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount() : 0;
        tapRow(news, R.id.home_content_listview, row);
        // A news row is expected to start the article screen, which follow() hands back.
        assertTrue(AppHost.follow() instanceof ArticleActivity);
    }

    @Test
    public void companyTypesLeadToTheirCompanies() throws Exception {
        ExpoCompanyTypeActivity types = open(ExpoCompanyTypeActivity.class,
                new Intent().putExtra("expoid", 1).putExtra("title", "展商分类"));
        assertTrue(AppHost.texts(types).contains("展商分类：喂养用品专区")); // the banner's ad
        // The first category cell of the grid starts the company list for that category.
        tapRow(types, R.id.gv_company_type, 0);
        Activity companies = AppHost.follow();
        assertTrue(companies instanceof ExpoCompanyActivity);
        // The company list fetches its rows only after it starts, so the host runs again before
        // the check.
        AppHost.run(1500);
        assertTrue(AppHost.texts(companies).contains("安心母婴用品有限公司"));
        ((EditText) companies.findViewById(R.id.et_search_key)).setText("绿禾"); // a search replaces the list
        // The search result must replace the category's rows, so the category's company has to be
        // gone afterwards.
        companies.findViewById(R.id.btn_search).performClick();
        AppHost.run(1500);
        assertTrue(AppHost.texts(companies).contains("绿禾食品"));
        assertFalse(AppHost.texts(companies).contains("安心母婴用品有限公司"));
    }

    @Test
    public void favouriteCompaniesOpenWithoutACategory() throws Exception {
        Intent favourites = new Intent().putExtra("expoid", 1).putExtra("isFavExpoCompany", true);
        // A copy is passed because open sets the component on the intent it gets. Before any
        // favourite exists, the list must have zero rows.
        ExpoCompanyActivity none = open(ExpoCompanyActivity.class, new Intent(favourites));
        assertEquals(0, ((AbsListView) none.findViewById(R.id.home_content_listview)).getAdapter().getCount());
        // Makes company 2 a favourite for this app's key by fetching the link URL straight from
        // the stub server, without going through a screen.
        AppHost.fetch(server.readUrl() + "expo/company/2/fav?keys=" + Preferences.getKey()); // the company page's link
        ExpoCompanyActivity companies = open(ExpoCompanyActivity.class, favourites);
        assertEquals("展商收藏", AppHost.text(companies, R.id.header_title));
        // In favourites mode the header shows the favourites title and the search bar is hidden.
        assertEquals(View.GONE, companies.findViewById(R.id.ll_expo_company_search_view).getVisibility());
        assertTrue(AppHost.texts(companies).contains("绿禾食品"));
        tapRow(companies, R.id.home_content_listview, 0);
        // A favourite row starts a view of the company's read URL rather than a screen class, so
        // the test checks the started intent's data string.
        assertEquals(server.readUrl() + "expo/company/2", AppHost.nextStarted().getDataString());
    }

    @Test
    public void companySearchFindsASeededCompanyAndRefusesAnEmptyKeyword() throws Exception {
        SearchCompanyResultActivity search = open(SearchCompanyResultActivity.class, new Intent().putExtra("expoid", 1));
        // The header's second button is this screen's search. With the key field still empty, it
        // only toasts and the list stays untouched.
        search.findViewById(R.id.header_btn_second).performClick();
        assertEquals("关键词为空", ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.et_search_key)).setText("绿禾");
        search.findViewById(R.id.header_btn_second).performClick();
        AppHost.run(1500);
        assertTrue(AppHost.texts(search).contains("绿禾食品"));
        ((EditText) search.findViewById(R.id.et_search_key)).setText("小脚丫"); // a new search replaces the list
        search.findViewById(R.id.header_btn_second).performClick();
        AppHost.run(1500);
        assertTrue(AppHost.texts(search).contains("小脚丫童鞋"));
        assertFalse(AppHost.texts(search).contains("绿禾食品"));
        // The count line must report the single company that the second search matched.
        assertTrue(AppHost.texts(search).contains("1条搜索结果"));
    }

    @Test
    public void subscribedAuthorAndTopicShowInTheirLists() throws Exception {
        SubAuthorActivity authors = open(SubAuthorActivity.class, new Intent());
        // Collects every subscribe button in layout order, so indexes 0 and 1 are the buttons of
        // the first two authors.
        List<View> subscribe = AppHost.views(authors.getWindow().getDecorView(), v -> v.getId() == R.id.tv_author_add_sub);
        subscribe.get(0).performClick();
        subscribe.get(1).performClick(); // while the first request runs: ignored, not marked
        AppHost.run(1500);
        // The my-authors list asks the server anew, so it shows the first author only if that
        // subscription reached the store.
        assertTrue(AppHost.texts(open(MyAuthorActivity.class, new Intent())).contains("王医生说育儿"));
        // The buttons are looked up again after the run. The second button still shows its
        // unsubscribed label, which proves that its click was dropped.
        assertEquals("订阅", ((TextView) AppHost.views(authors.getWindow().getDecorView(),
                v -> v.getId() == R.id.tv_author_add_sub).get(1)).getText().toString());
        // A row opens its author; a change there reloads the list in place, after a scroll to the end too.
        ListView list = authors.findViewById(R.id.home_content_listview);
        tapRow(authors, R.id.home_content_listview, 0);
        // The row starts the author screen for a result, so the pending intent-for-result is taken
        // in order to answer it.
        ShadowActivity.IntentForResult author = shadowOf(authors).getNextStartedActivityForResult();
        assertEquals(AuthorActivity.class.getName(), author.intent.getComponent().getClassName());
        // Simulates the list going idle before the result arrives, the state in which it may
        // already be loading a further page.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Hands back the author screen's result. The list then reloads, and its count must match a
        // freshly opened list, so the rows were replaced rather than appended.
        shadowOf(authors).receiveResult(author.intent, 302, null);
        AppHost.run(1500);
        ListView fresh = open(SubAuthorActivity.class, new Intent()).findViewById(R.id.home_content_listview);
        assertEquals(fresh.getCount(), list.getCount());

        SubInterestActivity topics = open(SubInterestActivity.class, new Intent());
        // Tapping a topic cell subscribes to that topic; the my-interests list, loaded afterwards,
        // must then show it.
        tapRow(topics, R.id.gv_topic_list, 0);
        AppHost.run(1500);
        assertTrue(AppHost.texts(open(MyInterestActivity.class, new Intent())).contains("辅食"));
    }

    @Test
    public void accountScreenShowsTheBoundAccount() throws Exception {
        Authorization sina = new Authorization(SNSProvider.Sina);
        sina.setAccessToken("token-1");
        sina.setExpiresIn(System.currentTimeMillis() / 1000 + 3600);
        sina.setUserId("5001");
        sina.setUserName("小米妈妈");
        // A Sina authorization is saved first, and then the login task runs with the params given
        // here, as the app would once the provider has answered.
        Preferences.setSnsUserToken(sina);
        TaskParams params = new TaskParams();
        params.put("type", 1001);
        LoginTask login = new LoginTask(RuntimeEnvironment.getApplication());
        login.execute(params);
        // The account screen is opened only once the task's status reaches FINISHED, so that
        // screen reads the finished login.
        assertTrue(AppHost.await(() -> login.getStatus() == android.os.AsyncTask.Status.FINISHED));
        AccountActivity account = open(AccountActivity.class, new Intent());
        assertTrue(AppHost.texts(account).contains("小米妈妈"));
        // Both the bound user's name and the unbind action must show.
        assertTrue(AppHost.texts(account).contains("解除绑定"));
    }

    @Test
    public void personalCentreShowsItsHeaderAndItsBackArrowClosesIt() throws Exception {
        PersonalCenterActivity centre = open(PersonalCenterActivity.class, new Intent());
        assertTrue(centre.findViewById(R.id.header_title).isShown());
        assertEquals("个人中心", AppHost.text(centre, R.id.header_title));
        // The header's first button closes the screen, so the activity must be finishing right
        // after the click.
        centre.findViewById(R.id.header_btn_frist).performClick();
        assertTrue(centre.isFinishing());
    }

    @Test
    public void oldMessageListShowsMyComments() throws Exception {
        org.json.JSONObject body = new org.json.JSONObject().put("content", "谢谢分享").put("user_name", "me");
        // Posts a forum comment through the app's own HTTP helper, so the stub server holds a
        // comment by this user. The message screen must then list it.
        HttpRequestHelper.getInstance(RuntimeEnvironment.getApplication()).addThreadComment("1", "401", body.toString(), "forum");
        assertTrue(AppHost.texts(open(MyMessageActivity.class, new Intent())).contains("谢谢分享"));
    }
}
