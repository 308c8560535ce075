/*
 * Drives the app under Robolectric's paused main looper. startServer wipes storage and points the
 * app's static request URLs at a local stub server. run and await spin or advance the looper while
 * waiting for background AsyncTask threads. followController turns the next started-activity
 * intent into a created activity. Tests call startServer in setup, then use the view helpers to
 * find and read what screens show.
 */
package com.dravivex.mamaweibao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dravivex.mamaweibao.common.HttpRequestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.ApiServer;

/**
 * Plays the Android host's part for tests and the start command: starts the API server, points the
 * app at it, runs the main looper while background tasks finish, follows started activities and
 * reports what a screen shows.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Starts the API server, points the app at it, and gives the device mounted, empty storage. A
     * background task that an earlier test left running is let finish first, so that what it
     * posts back (a cached page, say) does not land in this test's storage.
     */
    public static ApiServer startServer() throws Exception {
        // Settling comes before idling because an earlier task's result is posted to the main
        // looper, and the idle below delivers it before storage is wiped, not after.
        settleTasks(5000);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        delete(Environment.getExternalStorageDirectory());
        ApiServer server = ApiServer.start();
        // These fields are static, so each test's server replaces the previous one's; requests
        // built from them afterwards go to this server.
        HttpRequestHelper.BASE_URL = server.baseUrl();
        HttpRequestHelper.READ_URL = server.readUrl();
        HttpRequestHelper.UPLOAD_URL = server.uploadUrl();
        return server;
    }

    /** Takes the start ad out of the server, so that the launch screen goes straight home. */
    public static void withoutStartAd(ApiServer server) {
        // Holds the store's monitor while removing, so the edit cannot interleave with other code
        // synchronizing on the same store; only ads with position id 1 go.
        synchronized (server.store()) {
            server.store().ads.removeIf(ad -> ((Number) ad.get("positionid")).longValue() == 1);
        }
    }

    /**
     * Runs the main looper for the given stretch of its clock, giving background threads real time:
     * each step lets a running background task finish (up to a second) before the clock moves on.
     */
    public static void run(long millis) {
        // Each 50 ms step drains due messages, gives background threads a moment, waits for a
        // running task, then moves the clock. The last step is shortened so the total is exact,
        // e.g. 120 gives steps of 50, 50 and 20.
        long step = 50;
        for (long t = 0; t < millis; t += step) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
            settleTasks(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - t)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper without moving its clock until the condition holds (at most 10 s). */
    public static boolean await(BooleanSupplier condition) {
        // Ten seconds of real time, not looper time: the clock is never advanced here, so a
        // condition that needs delayed messages to run will not become true.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs the main looper (at most 30 s of its clock) until an activity is started, then creates
     * that activity as the system would; null when none is started.
     */
    public static Activity follow() throws Exception {
        ActivityController<? extends Activity> next = followController();
        return next == null ? null : next.get();
    }

    /** Like follow, but hands back the controller so the screen can be paused and resumed. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> followController() throws Exception {
        Intent next = nextStarted();
        // Up to 300 rounds of 100 ms of looper time, 30 s in all, before giving up with null.
        for (int i = 0; i < 300 && next == null; i++) {
            run(100);
            next = nextStarted();
        }
        if (next == null) {
            return null;
        }
        // The intent must name an explicit component; its class is loaded by name and set up
        // through to the resumed state.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** Taps a view and creates the screen it starts. */
    public static Activity open(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return follow();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Takes the device off the network; returns the network it had, to hand back to go online. */
    public static NetworkInfo offline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is what the app sees as offline; passing the returned info back to
        // the shadow restores the network.
        shadowOf(cm).setActiveNetworkInfo(null);
        return online;
    }

    /** The page at the URL, as text. */
    public static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The texts that the activity's window shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        // Only non-empty texts are kept, and hidden subtrees are skipped, so views that are not
        // shown add nothing.
        for (View v : views(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().length() > 0)) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** The position of the first item of the list that passes the test, or -1. */
    public static int row(AdapterView<?> list, Predicate<Object> item) {
        for (int i = 0; i < list.getCount(); i++) {
            if (item.test(list.getItemAtPosition(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The views under root (root included) that match, in view order; hidden subtrees are skipped. */
    public static List<View> views(View root, Predicate<View> match) {
        List<View> out = new ArrayList<View>();
        collect(root, match, out);
        return out;
    }

    private static void collect(View view, Predicate<View> match, List<View> out) {
        // A view that is not VISIBLE is skipped together with all its children, even a child that
        // is itself visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (match.test(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), match, out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File snapshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size; 480x800 is used then so the bitmap can still be
        // created.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Waits (at most the given real time) while a background task is running. */
    private static void settleTasks(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (busyTaskThread() && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    /**
     * A thread counts as busy when its name starts with AsyncTask and its stack does not show it
     * waiting in the pool for its next task, so idle pool threads are ignored.
     */
    private static boolean busyTaskThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = e.getValue();
            if (e.getKey().getName().startsWith("AsyncTask") && stack.length > 0
                    && !java.util.Arrays.toString(stack).contains("ThreadPoolExecutor.getTask")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes depth first, children before their parent, but keeps the directory passed in.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
                child.delete();
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
