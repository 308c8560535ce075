/*
 * Robolectric tests of home's second tab: its list of interviews and talk articles, an interview's
 * threads, a thread's comments, and writing, replying to and deleting comments. Each test starts a
 * stub API server and changes its store directly to seed data, page results or make a request
 * fail. Store changes made while the app runs are wrapped in synchronized blocks on the store.
 * Waiting is done by polling with until, which runs the host in 100 ms steps, and tab2,
 * openInterview and openThread build on it, asserting each screen and text they reach. returnTo
 * delivers a finished editor's result to the screen that started it, because the test host does
 * not do that by itself.
 */
package com.dravivex.mamaweibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Article;
import com.dravivex.mamaweibao.entity.Tweet;
import com.dravivex.mamaweibao.ui.EditActivity;
import com.dravivex.mamaweibao.ui.InterviewActivity;
import com.dravivex.mamaweibao.ui.ReplyCommentActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;
import com.dravivex.mamaweibao.ui.StatusActivity;
import com.dravivex.mamaweibao.ui.ThreadCommentsActivity;
import com.dravivex.sns.Authorization;
import com.dravivex.sns.SNSProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ApiServer;
import stubs.server.Store;

/** Jobs 24, 26 and 28 from home's tab 2: interviews, talk articles, threads and their comments. */
@RunWith(RobolectricTestRunner.class)
public class TalkTabTest {

    /**
     * Title of the seeded interview; tab2 waits for it and openInterview taps it.
     */
    private static final String INTERVIEW = "对话王医生：宝宝发烧怎么办";
    /**
     * A seeded comment on thread 405, shown as author name and text joined by a colon. openThread
     * waits until it shows.
     */
    private static final String ASSISTANT = "妈妈圈小助手：问题已转给王医生，周五统一解答。";

    private ApiServer server;
    /**
     * The server's store; tests change its lists and page size directly.
     */
    private Store store;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        store = server.store();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity home() throws Exception {
        AppHost.withoutStartAd(server);
        Robolectric.buildActivity(SplashActivity.class).setup();
        return AppHost.follow();
    }

    /** Signs in the way the app does once a provider has authorised. */
    private static void signIn() {
        Authorization auth = new Authorization(SNSProvider.Sina);
        auth.setAccessToken("token");
        auth.setExpiresIn(3600);
        auth.setUserId("42");
        auth.setUserName("测试妈妈");
        Preferences.setSnsUserToken(auth);
    }

    private static boolean shows(Activity a, String text) {
        // One substring search over all the texts shown in a, joined by newlines.
        return String.join("\n", AppHost.texts(a)).contains(text);
    }

    /** Runs the looper, clock and layout included, until the condition holds (at most 10 s). */
    private static boolean until(BooleanSupplier condition) {
        // The condition is checked before each step, so one already true runs nothing. The final
        // check decides the result, even after all 100 steps.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppHost.run(100);
        }
        return condition.getAsBoolean();
    }

    private static void awaitShown(Activity a, String text) {
        assertTrue(text, until(() -> shows(a, text)));
    }

    private static ListView tab2(Activity home) {
        // The list is looked up after the tab switch, then polled until it holds at least one
        // Article item and shows the interview title.
        home.findViewById(R.id.tab_2).performClick();
        ListView list = (ListView) home.findViewById(R.id.home_content_listview);
        assertTrue(until(() -> count(list, Article.class) > 0));
        awaitShown(home, INTERVIEW);
        return list;
    }

    /** The shown view in root that holds a text containing text, or null. */
    private static View holding(View root, String text) {
        // The first TextView in traversal order whose text contains the given text.
        List<View> found = AppHost.views(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the clickable view that shows text. */
    private static void tap(View root, String text) {
        View v = holding(root, text);
        // Climbs from the text view to the nearest ancestor with a click listener. It throws
        // rather than returning quietly when no view shows the text.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The list row showing text. */
    private static View row(ListView list, String text) {
        View v = holding(list, text);
        // Climbs until the parent is the list itself, so the view returned is the whole row, and a
        // row's buttons can be found inside it.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static int count(ListView list, Class<?> type) {
        int n = 0;
        // Counts adapter items of the given type over all positions, header positions included.
        // For example, one Article among an interview and a header gives 1.
        for (int i = 0; i < list.getCount(); i++) {
            n += type.isInstance(list.getItemAtPosition(i)) ? 1 : 0;
        }
        return n;
    }

    private static void scrollToEnd(ListView list) {
        // Selects the last row and lays out the list. It then calls the listener taken from the
        // list's mOnScrollListener field with an idle state, the point at which the list may fetch
        // its next page.
        list.setSelection(list.getCount() - 1);
        AppHost.run(100);
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static Activity openInterview(Activity home) throws Exception {
        tap(tab2(home), INTERVIEW);
        Activity interview = AppHost.follow();
        assertTrue(interview instanceof InterviewActivity);
        awaitShown(interview, "王医生您好，宝宝发烧38度需要吃退烧药吗？");
        return interview;
    }

    private static Activity openThread(Activity home) throws Exception {
        ListView list = (ListView) openInterview(home).findViewById(R.id.home_content_listview);
        // Takes the first Tweet row. getChildAt needs the offset from the first visible position,
        // so row 3 with first visible position 1 is child 2.
        int row = AppHost.row(list, o -> o instanceof Tweet);
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        Activity status = AppHost.follow();
        assertTrue(status instanceof StatusActivity);
        awaitShown(status, ASSISTANT);
        return status;
    }

    private static void send(Activity editor, int field, String text) {
        ((EditText) editor.findViewById(field)).setText(text);
        // The header's second button sends, on both the comment editor and the reply editor.
        editor.findViewById(R.id.header_btn_second).performClick();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void returnTo(Activity from, Activity to) {
        // Waits for the editor to finish. It then delivers the editor's result code and intent,
        // with the editor's own starting intent standing in for the request.
        assertTrue(until(from::isFinishing));
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void tabTwoListsInterviewsTalkArticlesAndItsAds() throws Exception {
        Activity home = home();
        ListView list = tab2(home);
        assertTrue(shows(home, INTERVIEW));
        // The interview's status label must show, and either of the two ad titles is accepted.
        assertTrue(shows(home, "已结束"));
        assertTrue(shows(home, "专家访谈：对话王医生") || shows(home, "访谈回顾：辅食添加顺序"));
        // Exactly one talk article is listed.
        assertEquals(1, count(list, Article.class));
    }

    @Test
    public void anInterviewOpensWithItsThreads() throws Exception {
        Activity interview = openInterview(home());
        assertEquals(INTERVIEW, ((TextView) interview.findViewById(R.id.header_title)).getText().toString());
        // An interview offers a comment button.
        assertEquals(View.VISIBLE, interview.findViewById(R.id.btn_et_comment).getVisibility());
    }

    @Test
    public void aThreadOpensWithItsCommentsAndAllOfThem() throws Exception {
        Activity status = openThread(home());
        // The more-comments link in the thread's comment list opens the full comment screen.
        tap(status.findViewById(R.id.comments_listview), "查看更多评论");
        Activity all = AppHost.follow();
        assertTrue(all instanceof ThreadCommentsActivity);
        awaitShown(all, "问题已转给王医生，周五统一解答。");
    }

    @Test
    public void aCommentOnAThreadIsListed() throws Exception {
        Activity home = home();
        // The sign-in comes after home but before the thread opens, so the comment button leads to
        // the editor.
        signIn();
        Activity status = openThread(home);
        status.findViewById(R.id.btn_et_comment).performClick();
        Activity edit = AppHost.follow();
        send(edit, R.id.et_mblog, "谢谢医生，我也想知道");
        returnTo(edit, status);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // The posted comment is listed as the signed-in name, a colon and the text.
        awaitShown(status, "测试妈妈：谢谢医生，我也想知道");
    }

    @Test
    public void aReplyToAnothersCommentIsListed() throws Exception {
        Activity home = home();
        signIn();
        Activity status = openThread(home);
        // The action icon on another user's comment opens the reply editor.
        row((ListView) status.findViewById(R.id.comments_listview), ASSISTANT).findViewById(R.id.iv_action).performClick();
        Activity reply = AppHost.follow();
        assertTrue(reply instanceof ReplyCommentActivity);
        send(reply, R.id.et_comment, "同问");
        returnTo(reply, status);
        assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
        // A reply is listed with the reply prefix, two spaces, an @ with the target name, a colon
        // and then the text.
        awaitShown(status, "测试妈妈：回复  @妈妈圈小助手:同问");
    }

    @Test
    public void ownCommentIsDeletedOnlyAfterTheConfirm() throws Exception {
        Activity home = home();
        signIn();
        Map<String, Object> mine;
        // Adds a comment by the signed-in user to thread 405 before the thread opens, so its row
        // offers a delete.
        synchronized (store) {
            mine = store.threadComment(store.next(), 405, store.userOf(Preferences.getKey()), "测试妈妈", "我的评论",
                    Store.now(), 0);
            store.threadComments.add(mine);
        }
        Activity status = openThread(home);
        synchronized (store) {
            store.threadComments.remove(mine); // gone from the server: the delete fails, and says so
        }
        row((ListView) status.findViewById(R.id.comments_listview), "测试妈妈：我的评论").findViewById(R.id.iv_action)
                .performClick();
        // Confirms the first dialog; the comment is missing from the store, so this delete fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast())));
        // Puts the comment back, so the second delete can succeed.
        synchronized (store) {
            store.threadComments.add(mine);
        }
        row((ListView) status.findViewById(R.id.comments_listview), "测试妈妈：我的评论").findViewById(R.id.iv_action)
                .performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认删除 ?", shadowOf(confirm).getMessage().toString());
        AppHost.run(500);
        // With the dialog still open, even after time has passed, the comment is not yet marked
        // removed.
        assertEquals(false, mine.get("isremoved"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
        // Only the confirm marks it removed, and the row then leaves the list.
        assertEquals(true, mine.get("isremoved"));
        AppHost.run(100);
        assertFalse(shows(status, "我的评论"));
    }

    @Test
    public void emptyAndOverlongCommentsAreRefused() throws Exception {
        Activity home = home();
        // Both editors are built straight from their intent factories. Nothing they refuse may
        // reach the server, so the store's comment count must stay the same.
        int before = store.threadComments.size();
        Activity edit = Robolectric.buildActivity(EditActivity.class,
                EditActivity.createPostCommentIntent(home, "dialog_comment", 1, 405)).setup().get();
        // Whitespace alone counts as empty.
        send(edit, R.id.et_mblog, "  ");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        // 141 characters are refused, and the toast reports them as 1 over the limit.
        send(edit, R.id.et_mblog, "长".repeat(141));
        assertEquals("已超出1个字，请删减后再发送", ShadowToast.getTextOfLatestToast());
        Activity reply = Robolectric.buildActivity(ReplyCommentActivity.class,
                ReplyCommentActivity.createThreadReplyIntent(home, 1, 505, 405, "dialog", "妈妈圈小助手")).setup().get();
        send(reply, R.id.et_comment, "");
        assertEquals("请输入文字！", ShadowToast.getTextOfLatestToast());
        // The reply editor refuses 81 characters.
        send(reply, R.id.et_comment, "长".repeat(81));
        assertEquals("输入的文字太长!", ShadowToast.getTextOfLatestToast());
        AppHost.run(1000);
        assertEquals(before, store.threadComments.size());
        assertFalse(edit.isFinishing() || reply.isFinishing());
    }

    @Test
    public void theLastPageStopsLoadingMore() throws Exception {
        // One item per page, so each page brings a single article.
        store.pageSize = 1;
        // Copies seeded article 106 under new ids. Only 108 is stored before the tab loads, so the
        // list fills over two pages.
        Map<String, Object> second = new LinkedHashMap<>(Store.find(store.articles, 106));
        second.put("id", 108L);
        Map<String, Object> third = new LinkedHashMap<>(second);
        third.put("id", 109L);
        store.articles.add(second);
        ListView list = tab2(home());
        assertEquals(1, count(list, Article.class));
        scrollToEnd(list);
        assertTrue(until(() -> count(list, Article.class) == 2));
        synchronized (store) {
            store.articles.add(third);
        }
        // An article added after the second page must not be fetched by a further scroll; the
        // count stays at 2.
        scrollToEnd(list);
        AppHost.run(1000);
        assertEquals(2, count(list, Article.class));
    }

    @Test
    public void allCommentsSayWhenThereAreNoMore() throws Exception {
        // With one comment per page and a second comment added, the full list needs two pages. A
        // third scroll then finds nothing more and toasts.
        store.pageSize = 1;
        Activity status = openThread(home());
        synchronized (store) {
            store.threadComments.add(store.threadComment(store.next(), 405, store.acct("901"), null, "第二条", Store.now(), 0));
        }
        tap(status.findViewById(R.id.comments_listview), "查看更多评论");
        Activity all = AppHost.follow();
        ListView list = (ListView) all.findViewById(R.id.lv_comment);
        awaitShown(all, "第二条");
        scrollToEnd(list);
        awaitShown(all, "问题已转给王医生");
        scrollToEnd(list);
        assertEquals("没有更多评论", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedCommentsLoadShowsItsErrorAndReloads() throws Exception {
        Activity status = openThread(home());
        // Removing thread 405 from the store makes the comments request fail, which shows the
        // error text.
        Map<String, Object> thread = Store.find(store.threads, 405);
        synchronized (store) {
            store.threads.remove(thread);
        }
        tap(status.findViewById(R.id.comments_listview), "查看更多评论");
        Activity all = AppHost.follow();
        awaitShown(all, "加载失败，请检查网络");
        synchronized (store) {
            store.threads.add(thread);
        }
        // With the thread back, a reload fills the list and hides the error view.
        all.findViewById(R.id.btn_reload).performClick();
        awaitShown(all, "问题已转给王医生，周五统一解答。");
        assertEquals(View.GONE, all.findViewById(R.id.error_view).getVisibility());
    }
}
