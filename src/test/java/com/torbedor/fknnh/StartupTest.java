/*
 * Robolectric tests of the app's startup job, run against the local server. Robolectric calls the
 * test Application's onCreate before each test, and that call starts a config version check across
 * the '|'-separated ConfigURL addresses. The tests wait until the ProcessMonitor tag has logged an
 * end (finish or timeout). They then read the stored AppConfig and AppData values and check the
 * log lines of the other tags. fresh() clears static singletons first, and start() and
 * forcedUpdate() run onCreate again after changing manifest meta-data or stored config. Each of
 * these clears the log first, so ended() counts only the new run.
 */
package com.torbedor.fknnh;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.Comm_Bugly;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start-up job (SDKApp.onCreate: config version check, download, OnSuccess) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Port 9 on the loopback address is expected to give no answer, so requests to DEAD fail.
     */
    static final String LIVE = "http://127.0.0.1:" + AppRun.PORT, DEAD = "http://127.0.0.1:9";
    Application app;

    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    @Before
    public void fresh() throws Exception {
        // Robolectric's Application for this test, whose onCreate has already started the startup
        // job that each test first waits for.
        app = RuntimeEnvironment.getApplication();
        // Singletons and caches of earlier test methods' Applications (one process per app on Android).
        setStatic(AppConfig.class, "instance", null);
        // Clears the cached instance, so code reached from this test's Application builds a new
        // one.
        setStatic(AnalyUtil.class, "_AnalyUtil", null);
        // Reset to "" rather than null, matching the empty value that forcedUpdate also sets.
        setStatic(AppConfig.class, "ForcedUpdateInfo", "");
        // Lets crash reporting set itself up again, so its init line is logged in this test.
        Comm_Bugly.isConfig = false;
    }

    @Test
    public void firstStartFallsOverToTheLiveAddressStoresTheConfigAndRunsOnSuccess() {
        // Exactly one end entry from the start that Robolectric made.
        assertTrue(AppRun.idleUntil(() -> ended() == 1, 30000));
        AppConfig config = new AppConfig(app);
        // ConfigURI holds the address that answered, and APIDomain comes from the config
        // downloaded from it.
        assertEquals(LIVE, config.get("ConfigURI"));
        assertEquals(LIVE + "/api", config.get("APIDomain"));
        assertFalse(config.get("Version").isEmpty());
        // The first start marks activation in AppData.
        assertEquals("1", new AppData(app).get("Analy_Activate"));
        // These init lines carry keys taken from the downloaded config.
        assertTrue(AppRun.logged("AppsFlyerLib", "init devKey=local-af-dev-key"));
        assertTrue(AppRun.logged("XMCommonManager", "preInit apptypeid=100"));
        assertTrue(AppRun.logged("CrashReport", "initCrashReport appId=local-bugly-app"));

        // A second start with the same version keeps what is stored and downloads nothing.
        config.set("APIDomain", "kept");
        // Clearing the log sets ended() back to 0, so the wait below sees only the new start.
        ShadowLog.clear();
        app.onCreate();
        assertTrue(AppRun.idleUntil(() -> ended() == 1, 30000));
        assertTrue(AppRun.logged("ProcessMonitor", "finish"));
        // No config path was logged, so nothing was downloaded for an unchanged version.
        assertFalse(AppRun.logged("AppConfig", "/Android/Config/"));
        assertEquals("kept", config.get("APIDomain"));
    }

    @Test
    public void deadAddressesAreSkippedAndAllDeadEndsInOnError() throws Exception {
        // Waits out the start Robolectric made, so its entries are cleared by start() and not
        // counted.
        assertTrue(AppRun.idleUntil(() -> ended() == 1, 30000));
        // An address answering 200 with an "<Error" body counts as dead: no config is fetched from it.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port.
        HttpServer error = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        error.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            byte[] body = "<Error><Code>BlobNotFound</Code></Error>".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        error.start();
        try {
            String errorUrl = "http://127.0.0.1:" + error.getAddress().getPort();
            start(errorUrl + "|" + LIVE);
            assertTrue(AppRun.idleUntil(() -> ended() == 1, 30000));
            // Two attempts: the error address and then LIVE.
            assertTrue(AppRun.logged("ProcessMonitor", "finish, attempts=2"));
            // Only the version file, for game 1001 and the googleplay channel, was asked for at
            // the error address.
            assertEquals(List.of("/Android/Version/1001/googleplay.txt"), asked);
            assertFalse(AppRun.logged("AppConfig", errorUrl));
            assertEquals(LIVE, new AppConfig(app).get("ConfigURI"));
        } finally {
            // stop(0) closes at once, without waiting for open exchanges.
            error.stop(0);
        }

        start(DEAD + "|" + DEAD);
        // Idling the main looper moves Robolectric's clock forward 500 ms at a time, so the
        // monitor's timeout can fire. The short sleep gives background network threads real time
        // to run.
        long end = System.currentTimeMillis() + 30000;
        while (ended() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        assertTrue(AppRun.logged("ProcessMonitor", "timeout"));
        // With every address dead, the startup must end in OnError and skip the later SDK inits.
        assertTrue(AppRun.logged("AppConfig.OnError", ""));
        assertFalse(AppRun.logged("AppsFlyerLib", "init devKey"));
    }

    @Test
    public void forcedUpdateOpensTheUpdateUrlAndEndsTheProcessOnlyUpToTheTargetVersion() throws Exception {
        assertTrue(AppRun.idleUntil(() -> ended() == 1, 30000));
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;

        // A target below the installed version, for example 4 against versionCode 5, gives no
        // exit, no started activity and no kill.
        assertEquals(0, forcedUpdate(version - 1).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // A target equal to the version gives exit status 1, a view intent for the update URL, and
        // a killed process.
        assertEquals(List.of(1), forcedUpdate(version));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(LIVE + "/update", open.getDataString());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Starts again (same config version) with a stored ForcedUpdateInfo; answers the exit codes the check asked for. */
    private List<Integer> forcedUpdate(int target) throws Exception {
        // Runs the main-looper tasks due within 3.5 s, left by the previous start, before the
        // stored info is replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        new AppConfig(app).set("ForcedUpdateInfo", "{\"isUpdateClient\":1,\"UpdateMiniTargetVersion\":" + target
                + ",\"UpdateClientUrl\":\"" + LIVE + "/update\"}");
        // Clears the static copy, so onCreate reads the newly stored value.
        setStatic(AppConfig.class, "ForcedUpdateInfo", "");
        ShadowLog.clear();
        app.onCreate();
        assertTrue(AppRun.idleUntil(() -> ended() == 1, 30000));
        List<Integer> exits = new CopyOnWriteArrayList<>();
        // System.exit must not end the test JVM: refuse it and note the status (Java 17 allows this).
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exits are refused.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { exits.add(status); throw new SecurityException("exit " + status); }
        });
        try {
            // The update check runs in main-looper work due within these 3.5 s after the start
            // ends, so exits are recorded only here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        } finally {
            // Removed in finally, so a failure still does not leave exits blocked for later tests.
            System.setSecurityManager(null);
        }
        // The log must show the stored target, which proves this run read the new info.
        assertTrue(AppRun.logged("GMStaticConfig", "UpdateMiniTargetVersion\":" + target));
        return exits;
    }

    /** A start with another ConfigURL list: sdk_gmkey in the manifest's meta-data comes before the resource. */
    private void start(String configUrls) throws Exception {
        // ConfigURL holds the addresses separated by '|' and tried in order.
        String json = "{\"GameId\":\"1001\",\"ConfigURL\":\"" + configUrls + "\"}";
        // NO_WRAP keeps the Base64 value on one line. The value is written into the package info's
        // meta-data, so the next onCreate reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("sdk_gmkey", Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
        ShadowLog.clear();
        app.onCreate();
    }

    /** Runs of the config monitor that have ended (finish or timeout) since the log was last cleared. */
    private static int ended() {
        // Each end of a run logs exactly one ProcessMonitor entry, so the size of this list is the
        // number of runs that have ended.
        return ShadowLog.getLogsForTag("ProcessMonitor").size();
    }
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField reaches private fields, and setAccessible lets them be written; the
        // null target in f.set is allowed because the fields are static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
