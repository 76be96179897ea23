package com.torbedor.fknnh;

import com.meltafen.AppConfig;
import com.meltafen.AppData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        // Sends the app's log to stdout, so the run prints it.
        ShadowLog.stream = System.out;
        AppRun.startServer();
    }

    @Test
    public void start() throws Exception {
        AppRun.launch();
        // The start-up job ends with the forced-update check, 3 s after the config has loaded.
        AppRun.idleUntil(() -> !ShadowLog.getLogsForTag("GMStaticConfig").isEmpty(), 20000);
        AppRun.idle(3000);
        // New instances on the application context read back what the start-up stored.
        AppConfig config = new AppConfig(RuntimeEnvironment.getApplication());
        System.out.println("Config version " + config.getVersion() + " loaded from " + config.getConfigURI()
                + "; Analy_Activate=" + new AppData(RuntimeEnvironment.getApplication()).get("Analy_Activate")
                + "; stored keys:\n" + config.printConfig());
        // Taken after the waits so windows the start-up shows are in the picture.
        File png = AppRun.screenshot("start");
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
