package com.torbedor.fknnh;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start (not a test): starts the server stand-in, boots the app as Android does (its Application, then the
 * launcher), runs past the splash into RescueGirl, prints the app's log and saves a screenshot under target/.
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @BeforeClass
    public static void server() throws Exception {
        ShadowLog.stream = System.out;
        AppRun.startServer();
    }

    @Test
    public void start() throws Exception {
        AppRun.launch();
        AppRun.idle(3000);
        File png = AppRun.screenshot("start");
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
