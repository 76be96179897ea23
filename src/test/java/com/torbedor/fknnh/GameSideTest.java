/*
 * Robolectric tests that call the game-facing entry points of RescueGirl and CommonFunction as the
 * native game would. They check the effects through the game's log lines (tag "game", read through
 * AppRun), the newest dialog, started intents, alarms, notifications and the shadowed system
 * services. Before each test, open() clears recorded process kills and both reminder slots, then
 * builds a fresh RescueGirl and waits for it to report SDKInitOK. The platform server is started
 * once for the class, before any activity is built.
 */
package com.torbedor.fknnh;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrovel.project.permissiondialog.dialog.PermissionDialog;
import com.tornetia.res.CleanMemory;
import com.tornetia.res.CleanMemoryListener;
import com.tornetia.res.CommonFunction;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.selsarex.java.RescueGirl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The game side's jobs, each from its start: the game's call on RescueGirl or CommonFunction, a key. */
@RunWith(RobolectricTestRunner.class)
public class GameSideTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private Application app;
    /**
     * Kept so tests can drive the activity's pause, resume and destroy themselves.
     */
    private ActivityController<RescueGirl> ctl;
    private RescueGirl game;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once per JVM; later calls return at once.
        AppRun.startServer();
    }

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // Without this, kills recorded by earlier tests would make wasKilled true.
        ShadowProcess.clearKilledProcesses();
        // Both reminder slots are reset to no delay and no text, so tests that count alarms see
        // only the default reminder.
        CommonFunction.UpdateAlarmTime(1, 0, "");
        CommonFunction.UpdateAlarmTime(2, 0, "");
        ctl = Robolectric.buildActivity(RescueGirl.class).setup();
        game = ctl.get();
        // Idles the looper for up to 5 s until SDKInitOK is logged, so each test starts after the
        // SDK has initialised.
        AppRun.idleUntil(() -> AppRun.gameSaid("SDKInitOK"), 5000);
    }

    /**
     * Null when the newest dialog is of another kind or already closed, so assertNull(dialog())
     * means no such dialog is on screen.
     */
    private static PermissionDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof PermissionDialog && d.isShowing() ? (PermissionDialog) d : null;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Throws a NullPointerException when no dialog is showing; the 50 ms idle lets work posted by
     * the click run.
     */
    private static void click(int id) {
        dialog().findViewById(id).performClick();
        AppRun.idle(50);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private void memory(long availMb, long totalMb) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Megabytes to bytes: 1000 << 20 is 1,048,576,000.
        mi.availMem = availMb << 20;
        mi.totalMem = totalMb << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
    }

    /**
     * A handler the package manager returns for a matching intent; the store checks below register
     * one to decide which intent can be started.
     */
    private static ResolveInfo resolved(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        return ri;
    }

    @Test
    public void checkUpdateOpensTheStorePage() {
        // An argument that is not a URL, like "x", opens no dialog; a URL opens the update dialog.
        RescueGirl.CheckUpdate("x");
        AppRun.idle(50);
        assertNull(dialog());
        RescueGirl.CheckUpdate("https://example.org/new");
        AppRun.idle(50);
        assertEquals("前往更新", text(dialog(), R.id.dialog_confirm_btn));
        // With only a web handler registered, confirming opens the store's web page for this
        // package.
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, resolved("com.browser"));
        click(R.id.dialog_confirm_btn);
        assertEquals(web.getData(), shadowOf(game).getNextStartedActivity().getData());

        RescueGirl.CheckUpdate("https://example.org/new");
        AppRun.idle(50);
        Intent store = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + app.getPackageName()))
                .setPackage("com.android.vending");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, resolved("com.android.vending"));
        click(R.id.dialog_confirm_btn);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(store.getData(), started.getData());
        assertEquals("com.android.vending", started.getPackage());
    }

    @Test
    public void checkPermissionAsksWithTipsAndTellsTheGame() {
        // Empty permission arguments are skipped; each of the two real ones gets a tip row in the
        // dialog.
        RescueGirl.CheckPermission("evPhone", "tip", PHONE, STORAGE, "");
        PermissionDialog d = dialog();
        assertEquals("許可權缺失", text(d, R.id.permission_dialog_title));
        assertEquals(2, ((LinearLayout) d.findViewById(R.id.layout_list)).getChildCount()); // phone + storage tips
        click(R.id.dialog_confirm_btn);
        assertEquals(Arrays.asList(PHONE, STORAGE), Arrays.asList(shadowOf(game).getLastRequestedPermission().requestedPermissions));
        // Granted in the shadow before the result is delivered, so a later check finds both held.
        shadowOf(app).grantPermissions(PHONE, STORAGE);
        // The result is delivered directly, with request code 201965, as the system would after
        // the request.
        game.onRequestPermissionsResult(201965, new String[] {PHONE, STORAGE}, new int[] {0, 0});
        assertTrue(AppRun.idleUntil(() -> AppRun.gameSaid("SetValueByName name=onPermissionsOver value=evPhone"), 5000));

        // The non-permission "ab" is dropped and PHONE is already held, so the event is reported
        // with no dialog.
        RescueGirl.CheckPermission("evAgain", "tip", PHONE, "ab", "");  // already granted: no dialog
        assertNull(dialog());
        assertTrue(AppRun.idleUntil(() -> AppRun.gameSaid("SetValueByName name=onPermissionsOver value=evAgain"), 5000));
    }

    @Test
    public void checkPermissionFiltersArgumentsAndHandlesDenial() {
        // No argument is a permission, so nothing is asked.
        RescueGirl.CheckPermission("evNone", "tip", "", "ab", "xy");
        assertNull(dialog());
        RescueGirl.CheckPermission("evDeny", "need the phone", "ab", PHONE, "");
        click(R.id.dialog_confirm_btn);
        assertEquals(Arrays.asList(PHONE), Arrays.asList(shadowOf(game).getLastRequestedPermission().requestedPermissions));
        // denied, the system would ask again: the rationale comes back after 1 s
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        // At 50 ms the dialog is not back yet; it reappears only later, which is checked for up to
        // 5 s.
        game.onRequestPermissionsResult(201965, new String[] {PHONE}, new int[] {-1});
        AppRun.idle(50);
        assertNull(dialog());
        assertTrue(AppRun.idleUntil(() -> dialog() != null, 5000));
        assertEquals("許可權缺失", text(dialog(), R.id.permission_dialog_title));
        click(R.id.dialog_confirm_btn);
        // permanently denied: the settings dialog with the game's tip
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, false);
        game.onRequestPermissionsResult(201965, new String[] {PHONE}, new int[] {-1});
        // The game's tip becomes the message of the dialog that leads to the app's settings page.
        assertEquals("need the phone", text(dialog(), R.id.permission_dialog_message));
        click(R.id.dialog_confirm_btn);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
        // Neither denial reports onPermissionsOver to the game.
        assertFalse(AppRun.gameSaid("SetValueByName name=onPermissionsOver"));
    }

    @Test
    public void permissionTipsMapPermissionsToKinds() {
        // Kinds come out once each, in input order. Both storage permissions give 0 and PHONE
        // gives 3, so the result is {0, 3}. Location, camera and audio give 2, 1, 4. A permission
        // with no kind, like NFC, also gives 0.
        assertArrayEquals(new int[] {0, 3}, CommonFunction.GetPermissionTip(new String[] {STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, PHONE}));
        assertArrayEquals(new int[] {2, 1, 4}, CommonFunction.GetPermissionTip(new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}));
        assertArrayEquals(new int[] {0}, CommonFunction.GetPermissionTip(new String[] {"android.permission.NFC"}));
    }

    @Test
    public void checkNetworkTellsTheGameTheNetType() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The game receives these network types: Wi-Fi connected gives 1, mobile with Wi-Fi
        // disconnected gives 2, and nothing active gives 0.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // as the platform reports Wi-Fi that is on but not connected: available, disconnected
        NetworkInfo wifiOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        RescueGirl.CheckNetwork();
        AppRun.idle(50);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
        RescueGirl.CheckNetwork();
        AppRun.idle(50);
        shadowOf(cm).setActiveNetworkInfo(null);
        RescueGirl.CheckNetwork();
        // The type lines are awaited for up to 5 s rather than read at once, and they must come in
        // call order.
        assertTrue(AppRun.idleUntil(() -> AppRun.game().stream().filter(l -> l.startsWith("SetNetType")).count() == 3, 5000));
        List<String> types = new ArrayList<>();
        for (String l : AppRun.game()) if (l.startsWith("SetNetType")) types.add(l);
        assertEquals(Arrays.asList("SetNetType type=1", "SetNetType type=2", "SetNetType type=0"), types);
    }

    @Test
    public void backOffersExitAndExitEndsTheProcess() {
        // The back key is consumed and opens the exit dialog instead of leaving.
        assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("再玩一會", text(dialog(), R.id.dialog_cancel_btn));
        click(R.id.dialog_cancel_btn);
        assertNull(dialog());
        // Cancelling closes the dialog and leaves the activity running.
        assertFalse(game.isFinishing());

        game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("退出遊戲", text(dialog(), R.id.dialog_confirm_btn));
        click(R.id.dialog_confirm_btn);
        assertTrue(game.isFinishing());
        assertEquals(1, alarms().size());  // the default 12 h reminder
        // The process kill is checked only after the lifecycle has run to destroy.
        ctl.pause().stop().destroy();
        AppRun.idle(50);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void forceCloseRelaunchesTheAppAndEnds() throws Exception {
        CommonFunction.ForceClose("");  // SetCanSoUp(false) from onCreate: the default message
        AppRun.idle(50);
        assertTrue(text(dialog(), R.id.permission_dialog_title).startsWith("更新完畢"));
        // OK ends with System.exit(0), which can't run in a test: a security manager turns it into an exception.
        SecurityManager sm = new SecurityManager() {
            // Every other permission check passes, so installing the manager and the rest of the
            // click go through.
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(sm);
        try {
            dialog().findViewById(R.id.dialog_confirm_btn).performClick();
            fail("no System.exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so later tests run without it, whatever happened.
            System.setSecurityManager(null);
        }
        // Before reaching the exit call, the close had killed the process, finished the activity,
        // started SplashActivity with REBOOT set to "reboot", and left one alarm.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(game.isFinishing());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("reboot", relaunch.getStringExtra("REBOOT"));
        assertEquals(1, alarms().size());
    }

    @Test
    public void privateLibUpdatesCopyOrRemoveThenForceClose() throws Exception {
        File src = new File(app.getCacheDir(), "new.so");
        Files.write(src.toPath(), "lib".getBytes());
        // getDir gives the app's private "libs" folder, where the copy is expected.
        File dest = new File(app.getDir("libs", 0), "libgame2.so");
        CommonFunction.CopyFileToPrivateLib(src.getPath(), "libgame2.so");  // SetCanSoUp(false) from onCreate
        // Nothing is copied while library updates are off.
        assertFalse(dest.exists());
        CommonFunction.SetCanSoUp(true);
        // With updates on, ForceClose with a message opens no dialog, as checked below.
        CommonFunction.ForceClose("a");
        AppRun.idle(50);
        assertNull(dialog());
        CommonFunction.CopyFileToPrivateLib(src.getPath(), "libgame2.so");
        // The copy moves the file: the content is at the destination and the source is gone.
        assertEquals("lib", new String(Files.readAllBytes(dest.toPath())));
        assertFalse(src.exists());
        AppRun.idle(50);
        // Each change to the private libraries is followed by a dialog.
        assertNotNull(dialog());
        click(R.id.dialog_cancel_btn);  // hidden, but lets the next dialog be found
        CommonFunction.RemovePrivateLib("libgame2.so");
        assertFalse(dest.exists());
        AppRun.idle(50);
        assertNotNull(dialog());
    }

    @Test
    public void remindersAreScheduledOnPauseClearedOnResumeAndPostANotification() {
        // Slot 1 fires in 60 s with "first" and slot 2 in 120 s with "second"; both are set only
        // when the activity pauses.
        CommonFunction.UpdateAlarmTime(1, 60, "first");
        CommonFunction.UpdateAlarmTime(2, 120, "second");
        long now = System.currentTimeMillis();
        ctl.pause();
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms();
        assertEquals(2, set.size());
        for (ShadowAlarmManager.ScheduledAlarm a : set) {
            assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
            long delay = a.getTriggerAtMs() - now;
            // The 59–125 s range covers both delays, with room for the clock moving during the
            // test.
            assertTrue(delay >= 59000 && delay <= 125000);
        }
        ctl.resume();
        // Resuming cancels every pending reminder.
        assertEquals(0, alarms().size());

        // With slot 2 cleared, only slot 1's alarm is set, so firing it must post slot 1's text.
        CommonFunction.UpdateAlarmTime(2, 0, "");
        ctl.pause();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(1, alarms().size());
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        AppRun.idle(50);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Slot 1's reminder posts as notification id 1, with a channel, the launcher icon, and a
        // tap that opens RescueGirl.
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        assertEquals("first", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals(RescueGirl.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void commonHelpersAsTheGameCallsThem() {
        CommonFunction.ToastMessage("hello", true);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        CommonFunction.OpenWebURL("https://example.org/x");
        assertEquals("https://example.org/x", shadowOf(game).getNextStartedActivity().getDataString());
        CommonFunction.CopyStringToPasteBoard("code123");
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code123", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("1.0.0", CommonFunction.getAppVersionName());
        // 4000 MB in all and 1000 free; UpdateMemoryState records these as the base for the next
        // toast.
        memory(1000, 4000);
        assertEquals(1000, CommonFunction.GetMemoryState().getLeftMemory());
        CommonFunction.UpdateMemoryState();
        memory(900, 4000);
        CommonFunction.ToastMemoryState();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // With 900 MB free, usePer is (4000 − 900) / 4000 = 77.5%, shown as 77%. costMem is 1000 −
        // 900 = 100 MB since the last update.
        assertTrue(toast, toast.contains("availMem:900M") && toast.contains("usePer:77%") && toast.contains("costMem:100M"));
    }

    @Test
    public void performanceLevelThresholds() {
        // Each case is free MB, total MB and the expected level. The cases give level 1 for free
        // under 700 with total under 2048, and 0 at 700 free or at 2048 total.
        long[][] cases = {{0, 2048, 0}, {700, 2047, 0}, {699, 2047, 1}, {100, 1024, 1}};
        for (long[] c : cases) {
            memory(c[0], c[1]);
            CommonFunction.UpdateMemoryState();
            assertEquals(Arrays.toString(c), c[2], CommonFunction.GetPerformanceLevel());
        }
    }

    @Test
    public void accountFileHoldsNameThenPassword() throws Exception {
        // The external directory exists, so the absence check below is not caused by a missing
        // folder.
        Environment.getExternalStorageDirectory().mkdirs();
        assertEquals("", CommonFunction.GetAccountUsername());
        // Later calls replace the earlier name and password; the file keeps just one of each.
        CommonFunction.SetAccountUsername("old");
        CommonFunction.SetAccountPassword("oldpw");
        CommonFunction.SetAccountUsername("alice");
        CommonFunction.SetAccountPassword("pw1");
        assertEquals("alice", CommonFunction.GetAccountUsername());
        assertEquals("pw1", CommonFunction.GetAccountPassword());
        File f = new File(game.getFilesDir(), "girl_password.txt"); // the app's own folder, not shared storage
        assertEquals(Arrays.asList("alice", "pw1"), Files.readAllLines(f.toPath()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "girl_password.txt").exists());
    }

    @Test
    public void lowMemoryPurgesTheGameCache() {
        // The game should log purgeCachedData, which is awaited for up to 5 s.
        game.onLowMemory();
        assertTrue(AppRun.idleUntil(() -> AppRun.gameSaid("purgeCachedData"), 5000));
    }

    @Test
    public void cleanMemoryAsksWhenLowAndCleans() {
        final List<String> heard = new ArrayList<>();
        CleanMemoryListener l = new CleanMemoryListener() {
            public void onCheckCleanResult(int result) { heard.add("result " + result); }
            public void onEndClean() { heard.add("end"); }
            public void onStartClean() { heard.add("start"); }
        };
        // 3000 of 4000 MB free gives result 0 and no dialog.
        memory(3000, 4000);
        new CleanMemory().CheckClean(game, l);
        assertEquals(Arrays.asList("result 0"), heard);
        assertNull(dialog());

        memory(500, 2000);
        // A cached background process for the clean to target.
        ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo("com.other", 99, new String[] {"com.other"});
        bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(bg));
        new CleanMemory().CheckClean(game, l);
        click(R.id.dialog_confirm_btn);  // 清理記憶體
        // Confirming kills the other app's background processes.
        assertEquals("com.other", shadowOf(am).getBackgroundPackage());
        new CleanMemory().CheckClean(game, l);
        click(R.id.dialog_cancel_btn);   // 直接進入
        // Both choices report result 1 and then end; onStartClean is heard in neither.
        assertEquals(Arrays.asList("result 0", "result 1", "end", "result 1", "end"), heard);
    }
}
