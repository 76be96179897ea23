/*
 * Tests the SDK's side jobs (analytics reports, heartbeat, share, store review, group page, XM
 * parameters) by calling the game's static entry points and checking views, started intents, logs
 * and what the local test server received. The server is started once for the class. Before each
 * test, boot() clears the SDK's static singletons and then launches a new app, so no earlier app's
 * context or heartbeat carries over. The helpers find views topmost first, log a registered
 * account in as the game does, and poll the server's report log. config() writes both the config
 * store and any same-named static String, because some values are cached in statics.
 */
package com.torbedor.fknnh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.Res;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.Users;
import com.meltafen.utils.module.FloatMenuButton;
import com.meltafen.view.SDKBaseView;
import com.xm.xmcommon.XMParam;
import com.xm.xmcommon.base.XMGlobal;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.selsarex.java.RescueGirl;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's other jobs from their starts: reports, heartbeat, share, store review, FB group, XM parameters. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    /**
     * The activity launched for the current test; started() falls back to it when the application
     * context started nothing.
     */
    RescueGirl game;

    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    @Before
    public void start() throws Exception {
        // A new launch before every test, so each test starts from a configured app with the SDK's
        // statics reset.
        game = boot();
    }

    /** Launches the app and waits for the end of its config run, OnSuccess included. */
    static RescueGirl boot() throws Exception {
        // Must run before launch: the new app's singletons are only created if the old ones are
        // gone.
        fresh();
        RescueGirl game = AppRun.launch();
        assertTrue(AppRun.configured());
        return game;
    }

    /** Singletons made by an earlier test's app hold its context; a fresh process has none. */
    static void fresh() throws Exception {
        // The heartbeat is stopped through the singleton before its static is nulled below; once
        // the reference is cleared, that instance can no longer be reached to stop it.
        AnalyUtil.init(null).StopHeartbeat();
        // Each pair is a class and the name of one of its static fields; set(null, null) works
        // because the fields are static.
        for (Object[] f : new Object[][]{{AnalyUtil.class, "_AnalyUtil"}, {AppConfig.class, "instance"}, {Users.class, "instance"},
                {FloatMenuButton.class, "_this"}, {FloatMenuButton.class, "mWindowManager"}, {SDKBaseView.class, "_viewList"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    // ---- helpers: server, windows, a plain account login ----
    /** The analytics reports the server has received whose text holds mark. */
    static List<String> reports(String mark) throws Exception {
        List<String> out = new ArrayList<>();
        // The server returns every report it has received, one per line, so each call rescans the
        // whole log and filters by substring.
        for (String line : AppRun.http("/test/analysis", null).split("\n")) if (line.contains(mark)) out.add(line);
        return out;
    }

    /**
     * Walks window roots from last (topmost) to first and resolves the id against each root's own
     * context; a match in a root that isn't shown is skipped. Returns null if no shown root has
     * the view.
     */
    static View find(String id) {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i).findViewById(Res.Id(views.get(i).getContext(), id));
            if (v != null && views.get(i).isShown()) return v;
        }
        return null;
    }

    static void click(String id) {
        // Waits up to 10 s for the view; on timeout the assertion fails with the id as its
        // message.
        assertTrue(id, AppRun.idleUntil(() -> find(id) != null, 10000));
        find(id).performClick();
    }

    /** Registers name on the server, then logs in as the game does (CallLogin, privacy, account login). */
    static void login(String name) throws Exception {
        AppRun.http("/api/User/Register", "UserName=" + name + "&Password=secret1");
        RescueGirl.CallLogin(false);
        // The privacy dialog must be agreed to before the account fields appear.
        click("btnAgree");
        assertTrue(AppRun.idleUntil(() -> find("txtusername") != null, 10000));
        ((TextView) find("txtusername")).setText(name);
        ((TextView) find("txtpassword")).setText("secret1");
        click("btnUserLogin");
        assertTrue(AppRun.game().toString(), AppRun.idleUntil(() -> AppRun.gameSaid("OnLoginEnd"), 10000));
    }
    static void upload(int type, String roleId, String roleName) {
        // Only the type, role id and role name vary; the server id is fixed at 7, which the
        // report-parameter test checks. The short idle lets the report be sent.
        RescueGirl.UploadInfo(type, "0", roleId, "12", roleName, "3", "0", "1", "7", "S7", "0", "", "");
        AppRun.idle(200);
    }

    static boolean reported(String mark) {
        // Polls for up to 10 s; a failed fetch counts as no report yet, not as an error.
        return AppRun.idleUntil(() -> {
            try { return !reports(mark).isEmpty(); } catch (Exception e) { return false; }
        }, 10000);
    }

    /** A config value as a new download would leave it (AppConfig also caches some in statics). */
    static void config(String key, String value) throws Exception {
        AppConfig.init().set(key, value);
        try {
            Field f = AppConfig.class.getDeclaredField(key);
            f.setAccessible(true);
            // Only String statics are overwritten; fields of other types are left alone, and keys
            // without a static field reach only the store.
            if (f.getType() == String.class) f.set(null, value);
        } catch (NoSuchFieldException e) {
        }
    }

    Intent started() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An intent may be started from the application context or from the activity, so both are
        // checked, application first.
        return i != null ? i : shadowOf(game).getNextStartedActivity();
    }

    /** The URL a browser chooser (or a plain view intent) was started with. */
    String startedUrl() {
        Intent i = started();
        if (i == null) return null;
        // A chooser wraps the real view intent in EXTRA_INTENT; a plain view intent carries the
        // URL itself.
        Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
        return (inner != null ? inner : i).getDataString();
    }

    @Test
    public void roleReportReachesTheServerAndTheEventStandIns() throws Exception {
        // The nanoTime suffix keeps account names unique on the server, which outlives each test.
        login("role" + System.nanoTime() % 100000000);
        upload(1, "r1001", "Ann B");
        assertTrue(reported("RoleId=r1001"));
        assertTrue(AppRun.logged("AppEventsLogger", "logEvent In_Game"));
        assertTrue(AppRun.logged("AppsFlyerLib", "trackEvent InGame"));
    }

    @Test
    public void reportTypesAndTheReportsParameters() throws Exception {
        String name = "type" + System.nanoTime() % 100000000;
        login(name);
        upload(3, "r3003", "Lv Up");
        assertEquals("r3003", AppData.init().get("RoleId"));
        assertTrue(AppRun.logged("AppEventsLogger", "fb_mobile_level_achieved"));
        // Type 3 stored its role id, but type 2 leaves the stored role unchanged, as the next
        // assertion shows.
        upload(2, "r2002", "Dropped");
        assertEquals("r3003", AppData.init().get("RoleId"));
        upload(1, "r1003", "Ann B");
        assertTrue(reported("RoleId=r1003"));
        // Only the type 1 upload reached the server; types 3 and 2 send no report.
        assertTrue(reports("RoleId=r3003").isEmpty());
        assertTrue(reports("RoleId=r2002").isEmpty());
        // Placeholders filled from the action, the stored role, the login and the config; empty and repeated dropped.
        String r = "&" + reports("RoleId=r1003").get(0) + "&";
        assertTrue(r, r.contains("&Action=InGame&") && r.contains("&UserName=" + name + "&") && r.contains("&RoleName=Ann+B&")
                && r.contains("&ServerId=7&") && r.contains("&UserKey=" + AppData.init().get("UserKey") + "&"));
        assertTrue(r, r.contains("&GameId=1001&") && !r.contains("[") && !r.contains("=&") && !r.contains("Extra"));
        // Equal first and last index means GameId appears once, so the repeated placeholder was
        // dropped.
        assertEquals(r, r.indexOf("GameId="), r.lastIndexOf("GameId="));
    }

    @Test
    public void heartbeatRunsAfterLoginUntilTheNextLoginAndNotAtZero() throws Exception {
        // A short interval, so several beats arrive within the wait.
        config("AnalyHeartbeatTimeInterval", "200");
        String name = "beat" + System.nanoTime() % 100000000;
        login(name);
        assertTrue(reported("Heartbeat&UserId=") && AppRun.idleUntil(() -> count(name) >= 2, 10000));
        // A new login call shows the play screen and stops the running heartbeat.
        RescueGirl.CallLogin(false);
        assertTrue(AppRun.idleUntil(() -> find("btnPlay") != null, 10000));
        // Each beat logs its run, then reports: wait until every beat before the stop has reached the server.
        assertTrue(AppRun.idleUntil(() -> count(name) == ShadowLog.getLogsForTag("SDK AnalyHeartbeat").stream()
                .filter(l -> l.msg.contains("运行次数")).count(), 10000));
        // Once logged beats and server reports agree, a count that stays the same after a further
        // second shows the heartbeat stopped.
        int stopped = count(name);
        AppRun.idle(1000);
        assertEquals(stopped, count(name));
        // With an interval of 0, pressing play must start no heartbeat, so the count stays at the
        // stopped value.
        config("AnalyHeartbeatTimeInterval", "0");
        click("btnPlay");
        AppRun.idle(1000);
        assertEquals(stopped, count(name));
    }

    static int count(String name) {
        // Returns -1 when the fetch fails, so equality checks fail rather than throw.
        try { return reports("Action=Heartbeat").stream().filter(r -> r.contains("UserName=" + name + "&")).toArray().length; }
        catch (Exception e) { return -1; }
    }

    @Test
    public void shareShowsTheEventImageSharesAndSaves() throws Exception {
        RescueGirl.ShareGame();
        assertTrue(AppRun.idleUntil(() -> find("imgMain") != null
                && ((ImageView) find("imgMain")).getDrawable() != null, 10000));
        click("btnFacebookShareImg");
        assertTrue(AppRun.logged("ShareDialog", "1 photo(s) [240x120]"));
        assertTrue(AppRun.idleUntil(() -> AppRun.gameSaid("SetValueByName name=ShareGameEnd value=shareok"), 5000));
        click("btnSaveImg");
        // The save asks for storage permissions under request code 15862. Robolectric doesn't
        // answer permission requests, so the test grants them and delivers the result itself.
        assertEquals(15862, shadowOf(game).getLastRequestedPermission().requestCode);
        String[] perms = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        game.onRequestPermissionsResult(15862, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(AppRun.idleUntil(() -> tipSays(Res.getString(game, "sdk_tip_savesuccess")), 5000));
        // A successful save leaves at least one file in the ksgt folder of external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "ksgt").listFiles();
        assertTrue(saved != null && saved.length > 0);
    }

    static boolean tipSays(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Checks only the latest dialog, and only while it is still showing.
        if (d == null || !d.isShowing()) return false;
        TextView t = d.findViewById(Res.Id(d.getContext(), "txtmessage"));
        return t != null && text.equals(t.getText().toString());
    }

    @Test
    public void shareWithoutAnEventOpensNothingAndAFailedFetchSaysSo() throws Exception {
        // An unknown event id makes the fetch fail with an "event error" tip and no share view. An
        // id of 0 opens nothing at all.
        config("Task_ShareEventId", "9999");
        RescueGirl.ShareGame();
        assertTrue(AppRun.idleUntil(() -> tipSays("event error"), 10000));
        assertEquals(null, find("imgMain"));
        config("Task_ShareEventId", "0");
        RescueGirl.ShareGame();
        AppRun.idle(1000);
        assertEquals(null, find("imgMain"));
        // Restores the event id, because config statics outlive this test.
        config("Task_ShareEventId", "5001");
    }

    static void press(int button) {
        // Clicks a button on the latest alert dialog, then idles briefly so its handler's work
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppRun.idle(200);
    }

    @Test
    public void storeReviewOpensThePlayStoreAndTellsTheGame() {
        RescueGirl.ShowStoreReview();
        assertTrue(AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent i = started();
        assertEquals("com.android.vending", i.getPackage());
        // Points at the Play Store details page for the app's own package.
        assertEquals("market://details?id=com.torbedor.fknnh", i.getDataString());
        assertTrue(AppRun.idleUntil(() -> AppRun.gameSaid("SetValueByName name=showStoreReviewEnd"), 5000));
    }

    @Test
    public void storeReviewKeepsItsIntervalAndSwitchAndFallsBackToTheWeb() throws Exception {
        RescueGirl.ShowStoreReview();
        assertTrue(AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppRun.logged("GMLog", "取消"));
        RescueGirl.ShowStoreReview();
        AppRun.idle(500);
        // The same dialog instance means no new prompt was shown within the interval.
        assertTrue(first == ShadowAlertDialog.getLatestAlertDialog());
        // An hour (StoreReviewTimeInterval) later it may ask again, unless it is switched off.
        AppData.init().set("StoreReviewTime", String.valueOf(System.currentTimeMillis() / 1000 - 3600));
        config("isOpenStoreReview", "0");
        RescueGirl.ShowStoreReview();
        AppRun.idle(500);
        assertTrue(first == ShadowAlertDialog.getLatestAlertDialog());
        config("isOpenStoreReview", "1");
        RescueGirl.ShowStoreReview();
        assertTrue(AppRun.idleUntil(() -> first != ShadowAlertDialog.getLatestAlertDialog(), 5000));
        // No Play Store app: the web page opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + AppRun.PORT + "/web/review"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(web, browser);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getDataString(), started().getDataString());
    }

    @Test
    public void fbGroupOpensTheGroupPageAndTellsTheGame() throws Exception {
        RescueGirl.doShowGameBBS();
        assertTrue(AppRun.idleUntil(() -> AppRun.gameSaid("SetValueByName name=ShowGameBBSEnd"), 5000));
        assertEquals("http://127.0.0.1:" + AppRun.PORT + "/web/group", startedUrl());
        // With an empty group URL nothing is started; the URL is restored afterwards for later
        // tests.
        config("OpenFloatMenu_FBGroupURL", "");
        RescueGirl.doShowGameBBS();
        AppRun.idle(500);
        assertEquals(null, started());
        config("OpenFloatMenu_FBGroupURL", "http://127.0.0.1:" + AppRun.PORT + "/web/group");
    }

    @Test
    public void xmParamsAreEmptyBeforeInitAndFilledAfterAndRegistrationIsLogged() throws Exception {
        // As in a fresh process: the XM SDK not yet initialised (statics outlive test methods here).
        Field init = XMGlobal.class.getDeclaredField("sSdkInit");
        init.setAccessible(true);
        init.set(null, false);
        // The app type id is available before init, but the common parameter map is still empty.
        assertEquals("100", XMGlobal.getAppTypeId());
        assertTrue(XMParam.getAppCommonParamMap().isEmpty());
        // An ANDROID_ID unique to this run.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "xm" + System.nanoTime());
        RescueGirl.CallLogin(false);
        click("btnAgree");
        // By the time privacy is agreed the map is filled; appver and network are checked only for
        // being non-empty.
        Map<String, String> p = XMParam.getAppCommonParamMap();
        assertEquals("100", p.get("apptypeid"));
        assertEquals("1", p.get("appqid"));
        assertFalse(p.get("appver").isEmpty());
        assertEquals("Android", p.get("os"));
        assertFalse(p.get("network").isEmpty());
        click("btnGuestLogin");
        // The guest login is what produces the logged registration entry, tagged with the same app
        // type id.
        assertTrue(AppRun.idleUntil(() -> AppRun.logged("XMLogManager", "actentryid=reg entrytype=entry actid=0"), 10000));
        assertTrue(AppRun.logged("XMLogManager", "apptypeid=100"));
    }
}
