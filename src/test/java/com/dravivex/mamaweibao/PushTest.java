/*
 * Runs the app against a local API server and a local MQTT broker, then checks the whole push
 * path. The server's push/send call publishes through the broker, and the PushService that home
 * asked to start turns the message into one notification. Tapping that notification goes through
 * Splash to the screen the message's fields choose. Every test gets a new server and broker in
 * setUp, which tearDown stops in reverse order. launchAndConnect must run before push, and tap
 * expects exactly one notification at a time. The last test instead checks the hours in which a
 * connectivity broadcast starts the service.
 */
package com.dravivex.mamaweibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.ui.ArticleActivity;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;
import com.dravivex.mamaweibao.ui.WeibaoWebBrowser;
import com.dravivex.push.PushPreferences;
import com.dravivex.push.PushService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.server.ApiServer;
import stubs.server.Json;

/** Job 41: a push sent by the server through the MQTT broker, its notification, and the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * New per test; its store is read back to see what the app reported, such as the device's
     * launch source.
     */
    private ApiServer server;
    /**
     * Started in setUp; tearDown destroys it and waits for exit so the next test can bind the same
     * port.
     */
    private Process broker;
    /**
     * Set only by launchAndConnect; tests that never connect leave it null, and tearDown then
     * skips the destroy and the wait.
     */
    private ServiceController<PushService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // No start ad: Splash goes straight on to home or to the push target.
        AppHost.withoutStartAd(server);
        broker = startBroker();
        // Points the push service at the local broker; commit writes synchronously, so the value
        // is stored before any screen reads it.
        WeibaoApplication.mPushPref.edit().putString(PushPreferences.PUSH_DOMAIN, "127.0.0.1").commit();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
            Thread.sleep(500); // the service's connection thread disconnects before the broker stops
        }
        // Destroying and reaping the broker before the server stops frees port 28283 for the next
        // test's startBroker.
        broker.destroy();
        broker.waitFor();
        server.stop();
    }

    /** Debian's mosquitto on 127.0.0.1:28283 (PushService's port), for this test only. */
    private static Process startBroker() throws Exception {
        // The config opens only an anonymous listener on loopback, written to a temp file because
        // mosquitto takes it by path.
        File conf = File.createTempFile("mosquitto", ".conf");
        Files.write(conf.toPath(), "listener 28283 127.0.0.1\nallow_anonymous true\n".getBytes(StandardCharsets.UTF_8));
        // Falls back to whichever mosquitto is on the PATH when the fixed path is not executable.
        String exe = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        // Broker output goes to target/mosquitto.log for reading after a failed start; start()
        // throws if that directory is missing.
        Process p = new ProcessBuilder(exe, "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(new File("target", "mosquitto.log")).start();
        try {
            // Tries up to 100 connects, 50 ms apart, about five seconds in all; the first connect
            // that succeeds proves the broker listens and returns it.
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("127.0.0.1", 28283)) {
                    return p;
                } catch (IOException e) {
                    Thread.sleep(50);
                }
            }
        } finally {
            // Runs on both the return and the timeout; once the port accepts, the broker has
            // already read its config, so the file is no longer needed.
            conf.delete();
        }
        // Reached only after every attempt failed; the process is killed before the error is
        // thrown.
        p.destroy();
        throw new IllegalStateException("mosquitto did not start on 127.0.0.1:28283");
    }

    /** Launches the app to home (it logs in and asks for the push service), then runs the service it asked for. */
    private void launchAndConnect() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(AppHost.follow() instanceof HomeActivity);
        // Robolectric records a service start without running it, so the request home made is
        // taken here, checked, and used to build the service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());
        // No flags and start id 1, as for a first start.
        service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Once connected and subscribed, the service schedules its keep-alive.
        assertTrue(AppHost.await(() -> shadowOf(alarms).getNextScheduledAlarm() != null));
    }

    /** The server publishes to this device's topic through the broker (POST /push/send). */
    private void push(String... kv) throws Exception {
        // Example: push("uxid", "1", "ref", "101") posts keys=<device key>&uxid=1&ref=101; names
        // go in as given, only values are URL-encoded, and an odd kv length overruns at kv[i + 1].
        StringBuilder body = new StringBuilder("keys=" + Preferences.getKey());
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.readUrl() + "push/send").openConnection();
        // setDoOutput turns the request into a POST carrying the form body.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            // The reply's result must be true, so a refused publish fails here instead of as a
            // missing notification later.
            assertEquals(true, Json.obj(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))).get("result"));
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Waits for the pushed notification, taps it (auto-cancel) and follows Splash to the screen it opens. */
    private Activity tap() throws Exception {
        // cancelAll below empties the list again, so a second push in the same test is also waited
        // for as exactly one.
        assertTrue(AppHost.await(() -> notifications().size() == 1));
        // Sending the content intent replays the user's tap; the first screen it opens must be
        // Splash, and the one after it is the target.
        notifications().get(0).contentIntent.send();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Activity splash = AppHost.follow();
        assertTrue(splash instanceof SplashActivity);
        return AppHost.follow();
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void pushedArticleShowsAsNotificationAndOpensTheArticle() throws Exception {
        launchAndConnect();
        // Article at index 1 of the server's list; its title goes into the message and its id into
        // ref, so the opened page can be matched to it.
        Map<String, Object> article = server.store().articles.get(1);
        push("message", "新文章：" + article.get("title"), "uxid", "1", "ref", String.valueOf(article.get("id")));
        // Both the short and the expanded notification text must equal the message.
        assertTrue(AppHost.await(() -> notifications().size() == 1));
        assertEquals("新文章：" + article.get("title"), notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("新文章：" + article.get("title"), notifications().get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Activity target = tap();
        assertTrue(target instanceof ArticleActivity);
        // The server must have stored push as this device's source once the app was opened from
        // the notification.
        assertEquals("push", server.store().device(Preferences.getKey()).info.get("source"));
        String url = loadedUrl(target);
        // Only the prefix up to the id's slash is fixed; the rest of the URL is not checked.
        assertTrue(url, url.startsWith(server.readUrl() + "read/article/" + article.get("id") + "/"));
        assertTrue(AppHost.fetch(url).contains((String) article.get("title")));
    }

    @Test
    public void messageWithoutTextIsDropped() throws Exception {
        launchAndConnect();
        // The first push carries no message field.
        push("uxid", "1", "ref", "101");
        push("message", "second", "uxid", "1", "ref", "101");
        // Once any notification shows, there must be just one, with the second push's text, so the
        // text-less push showed nothing.
        assertTrue(AppHost.await(() -> notifications().size() > 0));
        assertEquals(1, notifications().size());
        assertEquals("second", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void urlPushOpensBrowserAndUnknownKindOpensHome() throws Exception {
        launchAndConnect();
        String page = server.readUrl() + "page/about";
        // uxid 0 with a url opens the app's browser on that url under the push browser action.
        push("message", "关于我们", "uxid", "0", "url", page);
        Activity browser = tap();
        assertTrue(browser instanceof WeibaoWebBrowser);
        assertEquals("ACTION.MMQ.PUSH.BROWSER", browser.getIntent().getAction());
        assertEquals(page, loadedUrl(browser));
        // A uxid with no matching screen falls back to home.
        push("message", "其他", "uxid", "999");
        assertTrue(tap() instanceof HomeActivity);
        // A push to the home screen itself, and a url push without its url, open home with its tab shown.
        for (String[] kind : new String[][] {{"message", "首页", "uxid", "-1"}, {"message", "首页", "uxid", "0", "url", ""}}) {
            push(kind);
            Activity home = tap();
            assertTrue(home instanceof HomeActivity);
            // Children in the home container show the tab's content was built, not just an empty
            // screen.
            assertTrue(((ViewGroup) home.findViewById(R.id.home_ll_container)).getChildCount() > 0);
        }
    }

    @Test
    public void receiverStartsServiceOnlyFromEightToMidnight() {
        // The test changes the JVM default zone; finally puts the original back even when an
        // assertion fails.
        TimeZone was = TimeZone.getDefault();
        try {
            // Hours 0 and 7 start nothing while 8 and 23 start the service, checking both sides of
            // eight o'clock and the day's last hour.
            assertNull(connectivityChangeAt(0));
            assertNull(connectivityChangeAt(7));
            assertNotNull(connectivityChangeAt(8));
            assertNotNull(connectivityChangeAt(23));
        } finally {
            TimeZone.setDefault(was);
        }
    }

    /** Sets the device clock's zone so that it is hour:30 now, and broadcasts a connectivity change. */
    private Intent connectivityChangeAt(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes to add to UTC so local time is hour:30; the half hour leaves margin if the clock
        // moves before the receiver reads it. Example: 14:10 UTC and hour 8 give 510 - 840 - 10 =
        // -340, and floorMod makes that 1100.
        int minutes = Math.floorMod(hour * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE), 1440);
        // Offsets above 720 are folded negative, keeping them within -11:59 to +12:00; 1100
        // becomes -340, the zone GMT-05:40, and local time 08:30.
        minutes = minutes > 720 ? minutes - 1440 : minutes;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+",
                Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
        // Idling the main looper delivers the broadcast before the next started service is read;
        // null means the receiver started none.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
