/*
 * Checks that the splash screen consumes Back without leaving, and that it starts RescueGirl and
 * finishes only once 2000 ms of main-looper time have passed. It then checks that the game
 * receives its SDK values, its performance level and SDKInitOK, and that a second launch reports
 * the same uuid as the first. The helper said scans the lines returned by AppRun.game() and
 * returns the text after a given prefix.
 */
package com.torbedor.fknnh;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.selsarex.java.RescueGirl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    @Test
    public void launcherBootsTheGameAndTellsItTheSdkIsReady() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 3072L << 20 is 3072 × 1048576 bytes (3 GiB total) and 100L << 20 is 100 MiB free; both
        // are set before the splash is built, so every later step runs with these figures.
        mi.totalMem = 3072L << 20;
        mi.availMem = 100L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back must return true yet neither finish the splash nor start anything, as the check
        // after 1900 ms shows.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The 1900 ms and 100 ms idles bracket the delay: nothing has started at 1900 ms, and the
        // game has been started by 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(RescueGirl.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        RescueGirl game = AppRun.launch();
        assertTrue(game.isResumed());
        // The values below are read only once the subChannelID line has appeared, within a 5000
        // limit.
        AppRun.idleUntil(() -> AppRun.gameSaid("SetValueByName name=subChannelID"), 5000);
        String uuid = said("SetValueByName name=uuid value=");
        assertTrue(uuid.length() > 0);
        assertEquals("1.0.0", said("SetValueByName name=version value="));
        assertEquals("0", said("SetValueByName name=platformID value="));
        assertEquals("0", said("SetValueByName name=subChannelID value="));
        assertEquals("0", said("SetPerformanceLevel level="));
        assertTrue(AppRun.game().toString(), AppRun.gameSaid("SDKInitOK"));

        org.robolectric.shadows.ShadowLog.clear();
        // The relaunch must hand the game the uuid stored by the first launch, not a newly made
        // one.
        AppRun.launch();
        AppRun.idleUntil(() -> AppRun.gameSaid("SetValueByName name=uuid"), 5000);
        assertEquals(uuid, said("SetValueByName name=uuid value="));
    }

    /** What the game was told after the given start of a line (the last such line). */
    static String said(String start) {
        String found = null;
        // Later matches overwrite found, so the last matching line wins; with no match null is
        // returned. For example, start "SetPerformanceLevel level=" and line "SetPerformanceLevel
        // level=0" give "0".
        for (String line : AppRun.game()) if (line.startsWith(start)) found = line.substring(start.length());
        return found;
    }
}
