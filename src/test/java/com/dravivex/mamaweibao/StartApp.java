/*
 * Drives the app by hand and asserts nothing. AppHost supplies the server, the activity the
 * current screen started, looper time, snapshots and each screen's texts. The screen count n
 * orders both the printed screens and the image files, so each file on disk matches its block in
 * the output.
 */
package com.dravivex.mamaweibao;

import android.app.Activity;
import android.content.Intent;

import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.ApiServer;

/**
 * The start command (see README): launches the manifest's launcher activity against the API
 * server, follows the activities it starts until the home screen shows, and prints each screen;
 * then it taps tab 1's article header and prints home again with the article list.
 * Its name keeps it out of the test run; it runs with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = AppHost.startServer();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() takes the splash screen through create, start and resume. The MAIN/LAUNCHER
            // intent is the one a home-screen launch would carry.
            Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            int n = 1;
            show(screen, n++);
            while (!(screen instanceof HomeActivity)) {
                Activity next = AppHost.follow();
                // A null from follow() means the chain stopped before HomeActivity. Without this
                // throw, the next show() would fail on a null screen instead of naming the screen
                // that stalled.
                if (next == null) {
                    throw new IllegalStateException(screen.getClass().getSimpleName() + " started nothing");
                }
                screen = next;
                // Lets a second of looper time pass, so the new screen's loads settle before it is
                // printed.
                AppHost.run(1000);
                show(screen, n++);
            }
            // tab 1's other list: its 文章 header swaps the feed for the article list
            screen.findViewById(R.id.header_btn_three).performClick();
            AppHost.run(1000);
            // n is not incremented here: this is the last screen printed.
            show(screen, n);
        } finally {
            // The server is stopped even when a screen throws, so a later run does not find it
            // still running.
            server.stop();
        }
    }

    private static void show(Activity screen, int n) throws Exception {
        String name = screen.getClass().getSimpleName();
        // Files are named by order and class, so the first is target/screens/1-SplashActivity.png.
        // The printed path is whatever snapshot returns.
        File png = AppHost.snapshot(screen, new File("target/screens/" + n + "-" + name + ".png"));
        System.out.println("== screen " + n + ": " + screen.getClass().getName());
        for (String text : AppHost.texts(screen)) {
            System.out.println("   " + text);
        }
        System.out.println("   [" + png.getPath() + "]");
    }
}
