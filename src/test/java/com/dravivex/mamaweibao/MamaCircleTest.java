/*
 * Drives the mama-circle tab of the home screen under Robolectric against a local ApiServer. It
 * checks three things: the forum square lists the Store's forums, a thread posted with a gallery
 * photo reaches the server and heads its forum's list, and the community timeline can reply and
 * delete. Every test begins with tab4, which runs the app from SplashActivity to tab 4, and the
 * helpers then go in a fixed order: openFirstForum, openEditor and timelineActions each wait for
 * their screen's data before returning. Assertions compare on-screen texts with the records in
 * server.store(), which is both the seed data the screens show and where posts, comments, uploads
 * and syncs land.
 */
package com.dravivex.mamaweibao;

import static com.dravivex.mamaweibao.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.entity.Forum;
import com.dravivex.mamaweibao.entity.Tweet;
import com.dravivex.mamaweibao.ui.EditActivity;
import com.dravivex.mamaweibao.ui.ForumActivity;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.PictureEffectActivity;
import com.dravivex.mamaweibao.ui.ReplyActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;
import com.dravivex.mamaweibao.ui.StatusActivity;
import com.weibo.sdk.android.api.StatusesAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import stubs.server.Store;

/** Jobs 23, 25 and 27: home tab 4's forum square and forums, a new thread, the community timeline. */
@RunWith(RobolectricTestRunner.class)
public class MamaCircleTest {

    /**
     * One server per test, built in setUp and stopped in tearDown, so Store changes made by one
     * test are not visible to the next.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // Runs before any activity is built, so the splash screen already meets this server
        // setting when tab4 starts it.
        AppHost.withoutStartAd(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds SplashActivity, takes the HomeActivity that AppHost.follow returns, then switches to
     * tab 4. It returns only after the content list holds at least one Forum row; if that never
     * happens, the await assertion fails the test instead of handing back an unloaded list.
     */
    private HomeActivity tab4() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        HomeActivity home = (HomeActivity) AppHost.follow();
        home.findViewById(R.id.tab_4).performClick();
        ListView list = (ListView) home.findViewById(R.id.home_content_listview);
        // The row index is compared with 0, so a negative value from AppHost.row means that no row
        // matched.
        assertTrue(AppHost.await(() -> AppHost.row(list, Forum.class::isInstance) >= 0));
        return home;
    }

    /** The state a Sina sign-in leaves (the sign-in itself is job 29's). */
    private static void signInWithSina() {
        // commit writes synchronously, so these values are in place before the next screen reads
        // them. The photo test relies on sync_post being true when it expects a StatusesAPI post
        // and a weiboSyncs record.
        WeibaoApplication.mDefaultPref.edit().putString("sns_type", "Sina").putString("access_token", "sina-token")
                .putLong("expires_in", 86400).putString("user_name", "小雨妈妈").putBoolean("sync_post", true).commit();
    }

    private ForumActivity openFirstForum(HomeActivity home) throws Exception {
        ListView list = (ListView) home.findViewById(R.id.home_content_listview);
        // The position comes from the first row holding a Forum, not from 0, so rows of other
        // types above it are skipped. The view is null and the id is 0.
        list.performItemClick(null, AppHost.row(list, Forum.class::isInstance), 0);
        ForumActivity forum = (ForumActivity) AppHost.follow();
        ListView threads = (ListView) forum.findViewById(R.id.home_content_listview);
        // Waits for both a Tweet row and the visible forum count, so the "2个话题" check in the
        // listing test cannot run before the forum has loaded.
        assertTrue(AppHost.await(() -> AppHost.row(threads, Tweet.class::isInstance) >= 0
                && forum.findViewById(R.id.tv_forum_count).isShown()));
        return forum;
    }

    private EditActivity openEditor(ForumActivity forum) throws Exception {
        // btn_et_comment is the forum's compose button; the activity it starts is the EditActivity
        // that the post tests drive.
        forum.findViewById(R.id.btn_et_comment).performClick();
        return (EditActivity) AppHost.follow();
    }

    /** Shows the timeline sub-tab (header left) until it has loaded; its action buttons, top row first. */
    private static List<View> timelineActions(HomeActivity home) {
        // Each call clicks the left header button and waits again. The delete step in the timeline
        // test uses this, going right and then back through this helper, to get a freshly loaded
        // timeline.
        home.findViewById(R.id.header_btn_mamaquan_left).performClick();
        View list = home.findViewById(R.id.home_content_listview);
        assertTrue(AppHost.await(() -> list.isShown() && !AppHost.views(list, v -> v.getId() == R.id.btn_dynamic_action)
                .isEmpty()));
        // Looked up again after the wait, so the returned buttons belong to the loaded list. Index
        // 0 is the top entry.
        return AppHost.views(list, v -> v.getId() == R.id.btn_dynamic_action);
    }

    private static long id(Map<String, Object> thread) {
        // Goes through Number so the id compares the same whether the Store keeps it as an Integer
        // or a Long.
        return ((Number) thread.get("id")).longValue();
    }

    private int threadComments() {
        // Reads under the Store's monitor, the same lock the timeline test holds while it seeds a
        // thread.
        synchronized (server.store()) {
            return server.store().threadComments.size();
        }
    }

    @Test
    public void tab4ListsTheForumsAndAForumOpensWithItsThreads() throws Exception {
        HomeActivity home = tab4();
        // Waits for the square's title first; the text snapshot below must then contain every
        // Store forum's title wrapped in '#', for example "#辅食交流#".
        assertTrue(AppHost.await(() -> AppHost.texts(home).contains("话题广场：晒出宝宝的辅食")));
        List<String> square = AppHost.texts(home);
        for (Map<String, Object> f : server.store().forums) {
            assertTrue(square.contains("#" + f.get("title") + "#"));
        }
        // openFirstForum taps the first Forum row. The checks below expect it to be forum 1: its
        // title, its topic count and the content of every Store thread of forum 1.
        List<String> shown = AppHost.texts(openFirstForum(home));
        assertTrue(shown.contains("#辅食交流#"));
        assertTrue(shown.contains("2个话题"));
        for (Map<String, Object> t : server.store().threadsOf("forum", 1)) {
            assertTrue(shown.contains(t.get("content")));
        }
    }

    @Test
    public void threadWithAPhotoIsPostedAndListedFirst() throws Exception {
        HomeActivity home = tab4();
        signInWithSina();
        ForumActivity forum = openFirstForum(home);
        EditActivity edit = openEditor(forum);

        // Writes a real 40x30 PNG into the cache dir, so the Uri handed back as the gallery's
        // result points at a readable image.
        File picture = new File(edit.getCacheDir(), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        edit.findViewById(R.id.ib_insert_library).performClick();
        // Robolectric does not run the ACTION_GET_CONTENT picker, so the test reads the started
        // intent and feeds its result back with receiveResult.
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Returning a picture opens PictureEffectActivity. After rightBtn and finishBtn, its
        // result code and intent are passed back to the editor by hand, and the insert preview
        // must then be visible.
        PictureEffectActivity effect = (PictureEffectActivity) AppHost.follow();
        effect.findViewById(R.id.rightBtn).performClick();
        effect.findViewById(R.id.finishBtn).performClick();
        shadowOf(edit).receiveResult(effect.getIntent(), shadowOf(effect).getResultCode(), shadowOf(effect).getResultIntent());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.iv_insertpic).getVisibility());

        type(edit, R.id.et_mblog, "第一次做南瓜泥");
        edit.findViewById(R.id.header_btn_second).performClick();
        // header_btn_second sends the post. The editor finishing marks success; the toast and the
        // Store are read only after that.
        assertTrue(AppHost.await(edit::isFinishing));
        assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> posted = server.store().threadsOf("forum", 1).get(0);
        // The stored content carries the forum's "#title#" prefix in front of the typed text.
        assertEquals("#辅食交流#第一次做南瓜泥", posted.get("content"));
        String key = String.valueOf(posted.get("img")).replaceFirst("^http://[^/]+/", "");
        assertTrue(server.store().uploads.get(key).length > 0);

        // Forwarding the editor's result to the forum makes it reload. The wait then holds until
        // the first Tweet row's id equals the id of the newly stored thread.
        shadowOf(forum).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        ListView list = (ListView) forum.findViewById(R.id.home_content_listview);
        assertTrue(AppHost.await(() -> list.getCount() > 0
                && ((Tweet) list.getAdapter().getItem(AppHost.row(list, Tweet.class::isInstance))).getId() == id(posted)));
        Tweet top = (Tweet) list.getAdapter().getItem(AppHost.row(list, Tweet.class::isInstance));
        assertEquals("#辅食交流#第一次做南瓜泥", top.getContent());
        assertEquals(posted.get("img"), top.getImg());

        // The last StatusesAPI post carries the same text, and the weiboSyncs record arrives
        // asynchronously, hence the wait before its thread_id is checked.
        assertEquals("#辅食交流#第一次做南瓜泥", StatusesAPI.POSTED.get(StatusesAPI.POSTED.size() - 1).getString("text"));
        assertTrue(AppHost.await(() -> !server.store().weiboSyncs.isEmpty()));
        assertEquals(id(posted), server.store().weiboSyncs.get(0).get("thread_id"));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void timelineListsEntriesRepliesAndDeletes() throws Exception {
        HomeActivity home = tab4();
        Map<String, Object> mine;
        // Seeds, under the Store's lock, a thread in forum 2 owned by this device's account and
        // stamped now, then records its timeline event, so it becomes the top timeline entry.
        synchronized (server.store()) {
            Store s = server.store();
            mine = s.thread(s.next(), "forum", 2, s.userOf(Preferences.getKey()), "小雨妈妈", "#睡眠困扰#终于睡整觉了",
                    s.img("mine"), Store.now());
            s.threads.add(mine);
            s.threadEvent(mine);
        }
        List<View> actions = timelineActions(home);
        List<String> shown = AppHost.texts(home);
        assertTrue(shown.contains("#睡眠困扰#终于睡整觉了"));
        assertTrue(shown.contains("问题已转给王医生，周五统一解答。"));
        View list = home.findViewById(R.id.home_content_listview);
        // ll_template2 is one of the timeline row layouts; a later tap on ll_template1 opens
        // StatusActivity.
        assertFalse(AppHost.views(list, v -> v.getId() == R.id.ll_template2).isEmpty());

        // The action button depends on ownership: the second row's entry is someone else's, so its
        // button opens ReplyActivity, while the top row holds the seeded own entry, whose button
        // deletes.
        actions.get(1).performClick();
        ReplyActivity reply = (ReplyActivity) AppHost.follow();
        assertTrue(AppHost.texts(reply).contains("回复:妈妈圈小助手"));
        type(reply, R.id.et_comment, "谢谢分享");
        reply.findViewById(R.id.header_btn_second).performClick();
        assertTrue(AppHost.await(reply::isFinishing));
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> comments = server.store().threadComments;
        // The stored reply is "回复  @" with two spaces, then the author's name, a colon and the
        // typed text.
        assertEquals("回复  @妈妈圈小助手:谢谢分享", comments.get(comments.size() - 1).get("content"));

        actions.get(0).performClick();
        assertTrue(AppHost.await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
        // mine is the Store's own map, so the server's removal flag is visible on it directly.
        assertEquals(true, mine.get("isremoved"));
        // Switching to the right sub-tab and back through timelineActions reloads the timeline,
        // which must no longer show the deleted entry but must still show the reply.
        home.findViewById(R.id.header_btn_mamaquan_right).performClick();
        timelineActions(home);
        assertTrue(AppHost.await(() -> !AppHost.texts(home).contains("#睡眠困扰#终于睡整觉了")));
        assertTrue(AppHost.texts(home).contains("回复  @妈妈圈小助手:谢谢分享"));

        AppHost.views(list, v -> v.getId() == R.id.ll_template1).get(0).performClick();
        assertTrue(AppHost.follow() instanceof StatusActivity);
    }

    @Test
    public void postChecksEmptyOverLongAndOffline() throws Exception {
        // Covers the editor's three refusals in order: empty text, one character too many, and no
        // network. None of them posts a thread or closes the editor.
        HomeActivity home = tab4();
        signInWithSina();
        EditActivity edit = openEditor(openFirstForum(home));
        // Thread count taken before any attempt, to prove at the end that nothing reached the
        // Store.
        int threads = server.store().threads.size();

        edit.findViewById(R.id.header_btn_second).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

        // "#辅食交流#" counts 5 of the 140
        type(edit, R.id.et_mblog, "好".repeat(136));
        // Advances the looper so the typed text has been handled before sending. The forum prefix
        // counts 5, so 136 characters make 141 and the editor reports one too many.
        AppHost.run(1100);
        edit.findViewById(R.id.header_btn_second).performClick();
        assertEquals("已超出1个字，请删减后再发送", ShadowToast.getTextOfLatestToast());

        // 135 characters plus 5 is exactly 140, which passes the length check, so the send fails
        // only on the offline check.
        type(edit, R.id.et_mblog, "好".repeat(135));
        AppHost.offline();
        AppHost.run(1100);
        edit.findViewById(R.id.header_btn_second).performClick();
        assertEquals("无网络，请检查网络后重试！", ShadowToast.getTextOfLatestToast());

        AppHost.run(500);
        // Advancing the looper another 500ms first shows that no late send closes the editor.
        assertFalse(edit.isFinishing());
        assertEquals(threads, server.store().threads.size());
    }

    @Test
    public void timelineReplyChecksEmptyAndOverLong() throws Exception {
        HomeActivity home = tab4();
        // With no own entry seeded here, the top row's button opens ReplyActivity rather than
        // deleting.
        timelineActions(home).get(0).performClick();
        ReplyActivity reply = (ReplyActivity) AppHost.follow();
        int before = threadComments();

        reply.findViewById(R.id.header_btn_second).performClick();
        assertEquals("请输入文字！", ShadowToast.getTextOfLatestToast());

        // An 81-character reply is refused as too long.
        type(reply, R.id.et_comment, "好".repeat(81));
        reply.findViewById(R.id.header_btn_second).performClick();
        assertEquals("输入的文字太长!", ShadowToast.getTextOfLatestToast());

        AppHost.run(500);
        assertFalse(reply.isFinishing());
        // Counted under the Store's lock; unchanged means neither refusal sent a comment.
        assertEquals(before, threadComments());
    }
}
