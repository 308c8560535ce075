/*
 * Each test gets a fresh API server in setUp and stops it in tearDown. Tests read the server's
 * store to see which devices registered. launch() builds SplashActivity and returns whatever
 * activity it started. AppHost.withoutStartAd decides whether that is home or
 * FullScreenAdActivity, and AppHost.run advances the clock past the ad's and exit ad's timers.
 */
package com.dravivex.mamaweibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.dravivex.mamaweibao.common.Preferences;
import com.dravivex.mamaweibao.ui.ExitAdActivity;
import com.dravivex.mamaweibao.ui.FullScreenAdActivity;
import com.dravivex.mamaweibao.ui.HomeActivity;
import com.dravivex.mamaweibao.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/** Jobs 1, 2 and 45: the launch screen, the start ad, the home screen and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A new server for every test, so device counts in one test never include registrations from
     * another.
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

    /**
     * Returns the splash screen's successor. That is HomeActivity when the start ad is off,
     * FullScreenAdActivity otherwise.
     */
    private Activity launch() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return AppHost.follow();
    }

    private static void back(Activity activity) {
        // Calls onKeyDown directly, so only the activity's own key handling runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void splashSignsUpAndOpensHome() throws Exception {
        AppHost.withoutStartAd(server);
        Activity home = launch();
        assertTrue(home instanceof HomeActivity);
        // The keys the splash screen saved must name a device the server has registered.
        String keys = Preferences.getKey();
        assertNotNull(server.store().device(keys));
        assertTrue(AppHost.texts(home).size() > 0);
    }

    @Test
    public void startAdShowsThenHome() throws Exception {
        Activity ad = launch();
        assertTrue(ad instanceof FullScreenAdActivity);
        // 5.5 s of looper time is enough for the ad to finish itself and start home, as the next
        // two assertions check.
        AppHost.run(5500);
        assertTrue(AppHost.follow() instanceof HomeActivity);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void backTwiceLeavesThroughTheExitAd() throws Exception {
        launch();
        AppHost.run(5500);
        Activity home = AppHost.follow();
        back(home);
        // The first back press only shows this toast and leaves home open; the second one finishes
        // it.
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());
        // With the start ad served, leaving goes through ExitAdActivity, which finishes itself
        // within 3.5 s.
        Activity exitAd = AppHost.follow();
        assertTrue(exitAd instanceof ExitAdActivity);
        AppHost.run(3500);
        assertTrue(exitAd.isFinishing());
    }

    @Test
    public void backTwiceWithoutSavedAdJustFinishes() throws Exception {
        AppHost.withoutStartAd(server);
        Activity home = launch();
        back(home);
        back(home);
        assertTrue(home.isFinishing());
        // Without the ad, finishing home starts nothing after it.
        assertNull(AppHost.nextStarted());
    }

    @Test
    public void storedKeysLogInWithoutRegistering() throws Exception {
        AppHost.withoutStartAd(server);
        launch();
        String keys = Preferences.getKey();
        // Devices are counted between the two launches. An unchanged count shows the second launch
        // logged in with the stored keys instead of registering.
        int devices = server.store().devices.size();
        launch();
        assertEquals(keys, Preferences.getKey());
        assertEquals(devices, server.store().devices.size());
    }

    @Test
    public void unknownKeysRegisterAgain() throws Exception {
        AppHost.withoutStartAd(server);
        // Writes a key the server does not know under "keys", the value Preferences.getKey
        // returns, as the assertions below rely on.
        WeibaoApplication.mDefaultPref.edit().putString("keys", "stale-key").commit();
        assertTrue(launch() instanceof HomeActivity);
        assertNotEquals("stale-key", Preferences.getKey());
        assertNotNull(server.store().device(Preferences.getKey()));
    }

    @Test
    public void offlineStartOpensHomeWithoutLogin() throws Exception {
        // With the network off, the splash screen still reaches home after about three seconds. An
        // empty device list shows no registration got through.
        AppHost.offline();
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppHost.run(3100);
        assertTrue(AppHost.follow() instanceof HomeActivity);
        assertTrue(server.store().devices.isEmpty());
    }
}
