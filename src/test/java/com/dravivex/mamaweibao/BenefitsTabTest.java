/*
 * Drives the app under Robolectric against a local API server to check home tab 3: the trial list
 * and trial page, the apply form, flash sales with favouriting, nearby deals with no location fix,
 * vendor categories, and product feedback with a photo. A fresh server is started before each test
 * and stopped after it, with the start ad turned off before anything is launched. Each test enters
 * through the splash screen with tab3, and AppHost.follow picks up each screen a tap starts.
 * Assertions read both what the screens show and what the server's store recorded. The apply and
 * feedback flows call signIn before the trial is opened, because it only writes a preference that
 * the screens read later.
 */
package com.dravivex.mamaweibao;

import static com.dravivex.mamaweibao.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Product;
import com.dravivex.mamaweibao.entity.VendorCategory;
import com.dravivex.mamaweibao.ui.ApplyActivity;
import com.dravivex.mamaweibao.ui.ProductFeedbackActivity;
import com.dravivex.mamaweibao.ui.ProductFeedbackListActivity;
import com.dravivex.mamaweibao.ui.ShopProductActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;
import com.dravivex.mamaweibao.ui.TrialProductActivity;
import com.dravivex.mamaweibao.ui.VendorListActivity;
import com.dravivex.mamaweibao.ui.ZoomActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/** Jobs 16 to 22: home tab 3 (trials, flash sales, nearby deals, baby stores) and product feedback. */
@RunWith(RobolectricTestRunner.class)
public class BenefitsTabTest {
    /**
     * Replaced in every setUp, so records in its store() come only from the running test.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // Runs before any activity is built, because tab3 launches the splash screen and expects
        // it to lead straight to home.
        AppHost.withoutStartAd(server);
    }

    @After
    public void tearDown() {
        // Without this, the next test's startServer would run while this one is still running.
        server.stop();
    }

    /** Home from the launcher, tab 3, then one of its header buttons (0: none). */
    private Activity tab3(int button) throws Exception {
        // setup() takes the splash screen through its lifecycle, and home is the activity it
        // starts.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity home = AppHost.follow();
        home.findViewById(R.id.tab_3).performClick();
        // Waits for a trial product's title, so the tab's first content has loaded before any
        // header button is tapped.
        AppHost.await(() -> AppHost.texts(home).contains("有机米粉免费试用"));
        if (button != 0) {
            home.findViewById(button).performClick();
        }
        // Gives the chosen button's content time to load. Home is returned because that content
        // appears inside home's own container, not in a new activity.
        AppHost.run(1500);
        return home;
    }

    private static <T extends View> T find(View root, Class<T> cls) {
        // Takes the first matching view under root. get(0) throws if there is none, so a missing
        // widget fails the test at this point.
        return cls.cast(AppHost.views(root, cls::isInstance).get(0));
    }

    /** Taps the first row of the home list whose item passes the test. */
    private static void tapRow(Activity home, Predicate<Object> item) {
        AdapterView<?> list = find(home.findViewById(R.id.home_ll_container), AdapterView.class);
        // A negative row means no item passed the test, and the assertion below reports that.
        int row = AppHost.row(list, item);
        assertTrue("no such row", row >= 0);
        // The clicked view is passed as null and the id as 0, so the list's item listener runs
        // with only the position.
        list.performItemClick(null, row, 0);
    }

    private Activity openTrial() throws Exception {
        Activity home = tab3(0);
        // 701 is the seeded trial product, which the apply and feedback tests also use.
        tapRow(home, o -> o instanceof Product && ((Product) o).getId() == 701);
        return AppHost.follow();
    }

    private static void signIn() {
        // Only the sns_type preference is written. commit() is synchronous, so the value is there
        // before the next screen reads it.
        WeibaoApplication.mDefaultPref.edit().putString("sns_type", "QQ").commit();
    }

    @Test
    public void trialsListedAndOneOpens() throws Exception {
        Activity home = tab3(0);
        tapRow(home, o -> o instanceof Product && ((Product) o).getId() == 701);
        Activity trial = AppHost.follow();
        assertTrue(trial instanceof TrialProductActivity);
        assertTrue(AppHost.texts(home).contains("有机婴儿米粉 试用装"));
        // The button text is set only once the trial's data arrives, so it is awaited rather than
        // read once.
        assertTrue(AppHost.await(() -> "申请".equals(((TextView) trial.findViewById(R.id.btn_apply)).getText().toString())));
        // The trial page is loaded from the server's read URL plus the product id, here
        // shopweb/product/701.
        assertEquals(server.readUrl() + "shopweb/product/701",
                shadowOf((WebView) trial.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Fills the form and taps submit, with the address always the same, and returns the form
     * screen whether or not it was accepted, so callers can check toasts or finishing.
     */
    private Activity applyForm(String name, String tel, String birthday) throws Exception {
        signIn();
        Activity trial = openTrial();
        trial.findViewById(R.id.btn_apply).performClick();
        Activity apply = AppHost.follow();
        assertTrue(apply instanceof ApplyActivity);
        type(apply, R.id.et_name, name);
        type(apply, R.id.et_address, "上海市长宁路1号");
        type(apply, R.id.et_tel, tel);
        type(apply, R.id.tv_birthday, birthday);
        // header_btn_second is the submit button in the header.
        apply.findViewById(R.id.header_btn_second).performClick();
        // Lets a request that was accepted reach the server before the caller checks.
        AppHost.run(300);
        return apply;
    }

    @Test
    public void applyWithFullFormIsStored() throws Exception {
        Activity apply = applyForm("李妈妈", "13800138000", "2013-3-5");
        assertTrue(AppHost.await(apply::isFinishing));
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
        // The first stored application must be this one, because each test gets a fresh server.
        Map<String, Object> a = server.store().applications.get(0);
        assertEquals("李妈妈", a.get("name"));
        // Read through Number because the parsed value may be an Integer or a Long.
        assertEquals(701L, ((Number) a.get("product_id")).longValue());
        // The result intent tells the trial screen that an application was made.
        assertTrue(shadowOf(apply).getResultIntent().getBooleanExtra("hasApply", false));
    }

    @Test
    public void applyWithMissingFieldOrBadPhoneIsRefused() throws Exception {
        // An empty birthday alone triggers the incomplete-information toast, while name, address
        // and phone are all filled.
        Activity apply = applyForm("李妈妈", "13800138000", "");
        assertEquals("请填写完整用户信息!", ShadowToast.getTextOfLatestToast());
        type(apply, R.id.tv_birthday, "2013-3-5");
        // A five-digit phone with every other field filled checks the phone format on its own.
        type(apply, R.id.et_tel, "12345");
        apply.findViewById(R.id.header_btn_second).performClick();
        assertEquals("手机号码格式不正确!", ShadowToast.getTextOfLatestToast());
        AppHost.run(500);
        // The store stays empty, which shows that neither refused submit was posted.
        assertTrue(server.store().applications.isEmpty());
        assertTrue(!apply.isFinishing());
    }

    @Test
    public void flashSalesListedFavouriteThenUnfavourite() throws Exception {
        Activity home = tab3(R.id.btn_limit_buy);
        assertTrue(AppHost.texts(home).contains("硅胶软勺两只装"));
        assertTrue(AppHost.texts(home).contains("限时抢购：软勺第二件半价"));
        // The image of the first flash-sale product in home's container opens the product page.
        home.findViewById(R.id.home_ll_container).findViewById(R.id.iv_product_img).performClick();
        Activity shop = AppHost.follow();
        assertTrue(shop instanceof ShopProductActivity);
        // The keys header goes only to the product page's own site.
        WebView web = shop.findViewById(R.id.webview);
        // The link hands the client a URL off the page's own site, so no extra headers should be
        // set for it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.dravivex.com/item/703");
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        TextView fav = shop.findViewById(R.id.btn_collection);
        // Gives the product page time to load before the favourite button is tapped.
        AppHost.run(500);
        fav.performClick();
        // The server names the account by the device's keys preference, and favourites are kept
        // under that user id.
        String user = server.store().userOf(Preferences.getKeys()).id;
        // Favourites are stored as keys like fav:shop:703, meaning kind shop and product 703.
        assertTrue(AppHost.await(() -> server.store().acct(user).has("fav:shop:703")));
        // Once the server has the favourite, the button text turns into the cancel label, so the
        // next tap removes it.
        assertTrue(AppHost.await(() -> "取消收藏".contentEquals(fav.getText())));
        fav.performClick();
        assertTrue(AppHost.await(() -> !server.store().acct(user).has("fav:shop:703")));
    }

    @Test
    public void nearbyDealsWithoutFixAskForNoGps() throws Exception {
        Activity home = tab3(R.id.btn_nearby_deals);
        // The nearby-deals page is a WebView placed inside home's container, not a separate
        // screen.
        WebView web = find(home.findViewById(R.id.home_ll_container), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        // With no location fix the URL carries lon=0, lat=0 and no_gps=1.
        assertEquals(server.readUrl() + "shopweb/promotion?lon=0&lat=0&no_gps=1", url);
        // The server answers no_gps=1 with a page that says the location could not be found.
        assertTrue(AppHost.fetch(url).contains("未能定位"));
    }

    @Test
    public void vendorCategoriesAndACategorysVendorsListed() throws Exception {
        Activity home = tab3(R.id.btn_baby_store);
        // The category name and the promotion line appear together on the tab.
        assertTrue(AppHost.texts(home).contains("早教中心"));
        assertTrue(AppHost.texts(home).contains("母婴商城：会员日9折"));
        tapRow(home, o -> o instanceof VendorCategory && "早教中心".equals(((VendorCategory) o).getCname()));
        Activity vendors = AppHost.follow();
        assertTrue(vendors instanceof VendorListActivity);
        assertTrue(AppHost.await(() -> AppHost.texts(vendors).contains("小树苗早教")));
        // A vendor from another category must not appear, which shows the list is filtered by the
        // tapped category.
        assertTrue(!AppHost.texts(vendors).contains("爱婴方舟"));
        // A category the server no longer has: the list fails, and the screen shows its no-data view.
        Intent gone = new Intent(home, VendorListActivity.class).putExtra("url", server.baseUrl() + "shop/category/999/vendorlist");
        // The screen is built directly from an intent whose url points at category 999, not
        // through a tap.
        Activity empty = Robolectric.buildActivity(VendorListActivity.class, gone).setup().get();
        assertTrue(AppHost.await(() -> empty.findViewById(R.id.nodata).getVisibility() == View.VISIBLE));
    }

    private Activity openFeedback() throws Exception {
        signIn();
        // Signing in first matters because the feedback button is tapped on the trial screen.
        Activity trial = openTrial();
        trial.findViewById(R.id.btn_feedback).performClick();
        Activity edit = AppHost.follow();
        assertTrue(edit instanceof ProductFeedbackActivity);
        return edit;
    }

    @Test
    public void feedbackWithPhotoIsUploadedAndListed() throws Exception {
        Activity edit = openFeedback();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        // Copies placeholder.png from the server's folder into the app cache as pick.png, so the
        // picker result points to a real file.
        Files.write(photo.toPath(), Files.readAllBytes(new File(ApiServer.findDir(), "placeholder.png").toPath()));
        edit.findViewById(R.id.ib_insert_library).performClick();
        // The library button starts a picker. Its intent is kept so the result can be matched to
        // the request.
        Intent pick = AppHost.nextStarted();
        // Acts as the picker's answer: the file's URI comes back as the data of an OK result.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Peeked rather than taken, so follow can still start the effect screen. It is kept to
        // pass back as the request intent below.
        Intent effectIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity effect = AppHost.follow();
        // rightBtn and then finishBtn close the effect screen with its result set.
        effect.findViewById(R.id.rightBtn).performClick();
        effect.findViewById(R.id.finishBtn).performClick();
        assertTrue(effect.isFinishing());
        // Results between activities built one by one are not passed on automatically, so the
        // effect screen's code and intent are handed to the edit screen here.
        shadowOf(edit).receiveResult(effectIntent, shadowOf(effect).getResultCode(), shadowOf(effect).getResultIntent());
        type(edit, R.id.et_mblog, "宝宝很喜欢这款米粉");
        edit.findViewById(R.id.header_btn_second).performClick();
        assertTrue(AppHost.await(edit::isFinishing));
        // The newest feedback record is the one just sent, because records are appended.
        Map<String, Object> f = server.store().feedback.get(server.store().feedback.size() - 1);
        String image = (String) f.get("image_originalurl");
        assertTrue(image.startsWith("http://" + server.host() + "/up/"));
        assertNotNull(server.store().uploads.get(image.substring(image.indexOf("/up/") + 1)));

        Activity trial = openTrial();
        WebView web = trial.findViewById(R.id.webview);
        // The trial page's link scheme opens the product's feedback list.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mamaweibao://trialproduct/701/feedbacklist");
        Activity list = AppHost.follow();
        assertTrue(list instanceof ProductFeedbackListActivity);
        assertTrue(AppHost.await(() -> AppHost.texts(list).contains("宝宝很喜欢这款米粉")));
        list.findViewById(R.id.fb_photo_frame).performClick();
        Intent zoom = AppHost.nextStarted();
        assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoom screen gets the same uploaded image URL that the server stored with the
        // feedback.
        assertEquals(image, zoom.getStringExtra("PhotoUrl"));
    }

    @Test
    public void feedbackWithoutContentOrOverLimitIsRefused() throws Exception {
        // The count is taken before any sending, so the final check shows that no refused attempt
        // added a record.
        int stored = server.store().feedback.size();
        Activity edit = openFeedback();
        edit.findViewById(R.id.header_btn_second).performClick();
        assertEquals(edit.getString(R.string.send_msg_no_content), ShadowToast.getTextOfLatestToast());
        // 141 characters gets the "over by 1" toast, which means the limit is 140.
        type(edit, R.id.et_mblog, "好".repeat(141));
        edit.findViewById(R.id.header_btn_second).performClick();
        assertEquals("已超出1个字，请删减后再发送", ShadowToast.getTextOfLatestToast());
        // Gives any request that slipped through time to reach the server before the count is
        // compared.
        AppHost.run(500);
        assertEquals(stored, server.store().feedback.size());
    }
}
