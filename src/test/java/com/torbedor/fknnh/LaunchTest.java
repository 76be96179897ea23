package com.torbedor.fknnh;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.selsarex.java.RescueGirl;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    @Test
    public void launcherBootsTheGameAndTellsItTheSdkIsReady() {
        RescueGirl game = AppRun.launch();
        assertTrue(game.isResumed());
        assertTrue(AppRun.game().toString(), AppRun.gameSaid("SDKInitOK"));
    }
}
