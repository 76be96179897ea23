/*
 * Drives the SDK's login pages under Robolectric. Each test launches RescueGirl through AppRun,
 * calls RescueGirl.CallLogin, and acts on views looked up by resource name in the topmost visible
 * window. It then checks tips, toasts, saved users, stored AppData values and the OnLoginEnd line
 * the game receives. Accounts are created by direct HTTP calls to the server that AppRun starts
 * once per class. Static singletons are cleared before each test and the heartbeat is stopped
 * after it, so nothing from one test's Application leaks into the next.
 */
package com.torbedor.fknnh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.EnumDT;
import com.meltafen.Res;
import com.meltafen.utils.AnalyUtil;
import com.meltafen.utils.Users;
import com.meltafen.view.ControlActivity;
import com.meltafen.view.PrivacyWebView;
import com.meltafen.view.SDKBrowserView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selsarex.java.RescueGirl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every login path from the game's RescueGirl.CallLogin to OnLoginEnd, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Holds the activity from the latest start(); the tests read its shadow for started
     * activities, activity results and application flags.
     */
    static RescueGirl game;

    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    /** Static holders outlive the test's Application: forget the last test's context and windows. */
    @Before
    public void fresh() throws Exception {
        set("com.meltafen.utils.Users", "instance", null);
        set("com.meltafen.AppConfig", "instance", null);
        set("com.meltafen.utils.AnalyUtil", "_AnalyUtil", null);
        set("com.meltafen.view.SDKBaseView", "_viewList", null);
        set("com.meltafen.utils.module.FloatMenuButton", "_this", null);
        set("com.meltafen.utils.module.FloatMenuButton", "mWindowManager", null);
    }

    @After
    public void stopHeartbeat() throws Exception {
        // Stops the heartbeat after every test so it cannot keep running into the next one.
        AnalyUtil.init(null).StopHeartbeat();
    }

    static void set(String cls, String field, Object value) throws Exception {
        // Only static fields can be set, because the receiver is null; a wrong class or field name
        // throws and fails the setup.
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Launches the game and waits for the remote config's callback. */
    static void start() {
        game = AppRun.launch();
        // The remote config must already be in place when launch returns, because later steps read
        // AppConfig values such as the privacy URL.
        assertTrue(AppRun.configured());
    }

    /** The view of that name in the topmost shown SDK window, or null. */
    static View view(String name) {
        // Res.Id turns the name into an id. Windows are searched from the last one added down, and
        // any window that is not VISIBLE is skipped, so a view with the same name on a hidden page
        // is never returned.
        int id = Res.Id(RuntimeEnvironment.getApplication(), name);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = windows.get(i).getVisibility() == View.VISIBLE ? windows.get(i).findViewById(id) : null;
            if (v != null) return v;
        }
        return null;
    }

    static boolean shown(String name) {
        return view(name) != null;
    }

    static void waitFor(String name) {
        // Fails with the view's name in the message if it does not appear within the 20000 limit.
        assertTrue(name + " not shown", AppRun.idleUntil(() -> shown(name), 20000));
    }

    static void click(String name) {
        waitFor(name);
        // The view is looked up again after waiting, and the idle lets the work posted by the
        // click run before the next step.
        view(name).performClick();
        AppRun.idle(100);
    }

    static void type(String name, String text) {
        waitFor(name);
        ((TextView) view(name)).setText(text);
    }

    /** The message of the last tip dialog shown ("" if none). */
    static String tip() {
        // Only dialogs that contain a txtmessage view count as tips, and the newest one is checked
        // first, so an older tip is never returned once a newer one is shown.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        int id = Res.Id(RuntimeEnvironment.getApplication(), "txtmessage");
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            TextView t = dialogs.get(i).findViewById(id);
            if (t != null) return t.getText().toString();
        }
        return "";
    }

    static String string(String name) {
        return Res.getString(RuntimeEnvironment.getApplication(), name);
    }

    static String loginEnd() {
        // Nothing is asserted here: if OnLoginEnd never arrives, "" is returned and the caller's
        // startsWith or matches check fails.
        AppRun.idleUntil(() -> AppRun.gameSaid("OnLoginEnd"), 20000);
        for (String line : AppRun.game()) if (line.startsWith("OnLoginEnd")) return line;
        return "";
    }

    /** Asks the server stand-in directly (setting up accounts); answers its JSON text. */
    static String api(String call, String form) throws Exception {
        return AppRun.http("/api/" + call, form);
    }

    static String unique(String prefix) {
        // nanoTime modulo 10^11 is written in base 36, so each call yields a short suffix that
        // differs from earlier runs against the same server; a remainder of 35, for example, gives
        // prefix + "z".
        return prefix + Long.toString(System.nanoTime() % 100000000000L, 36);
    }

    /** The game asks for a login; the privacy page is agreed to; the login page is shown. */
    static void loginPage() {
        start();
        RescueGirl.CallLogin(false);
        click("btnAgree");
        waitFor("btnUserLogin");
    }

    static void accountLogin(String name, String pw) {
        type("txtusername", name);
        type("txtpassword", pw);
        click("btnUserLogin");
    }

    static String newAccount(String pw) throws Exception {
        String name = unique("acc");
        // Registration succeeded only if the JSON reply contains "Code":1.
        assertTrue(api("User/Register", "UserName=" + name + "&Password=" + pw).contains("\"Code\":1"));
        return name;
    }

    static int windows() {
        // Counts every window, visible or not; tests compare the count before and after CallLogin
        // to see that a new page was added.
        return WindowManagerGlobal.getInstance().getWindowViews().size();
    }

    /** Path 1: the privacy page once, then the status check; with the page turned off the XM init runs at login. */
    @Test
    public void privacyPageOpensOnceThenTurnedOffRunsXmInit() throws Exception {
        start();
        RescueGirl.CallLogin(false);
        waitFor("btnAgree");
        String url = shadowOf((WebView) view("webView")).getLastLoadedUrl();
        // The privacy page must load the configured privacy URL followed by "?&lang=".
        assertTrue(url, url.startsWith(AppConfig.init().getPrivacyURL() + "?&lang="));
        WebView web = (WebView) view("webView");
        PrivacyWebView page = (PrivacyWebView) shadowOf(web).getJavascriptInterface("Android");
        // A call from the page's script must reach the WebView on the main thread; fromScript
        // checks this.
        fromScript(web, () -> page.OpenWebView(url + "&part=2"), url + "&part=2");
        click("btnAgree");
        waitFor("btnUserLogin");
        // Agreeing stores "agree" and records the XM init as "1".
        assertEquals("agree", AppData.init().get("privacyStatus"));
        assertEquals("1", AppData.init().get("XMCommonManager.init"));
        int before = windows();
        RescueGirl.CallLogin(false);
        // A second CallLogin adds a window but no btnAgree, so the privacy page is shown only
        // once.
        assertTrue(AppRun.idleUntil(() -> windows() > before, 20000));
        assertNull(view("btnAgree"));

        // With isShowPrivacy set to "0" and both stored flags cleared, the login skips the page
        // yet records the XM init again.
        AppConfig.init().set("isShowPrivacy", "0");
        AppData.init().set("privacyStatus", "");
        AppData.init().set("XMCommonManager.init", "");
        int again = windows();
        RescueGirl.CallLogin(false);
        assertTrue(AppRun.idleUntil(() -> windows() > again, 20000));
        assertNull(view("btnAgree"));
        assertEquals("1", AppData.init().get("XMCommonManager.init"));
    }

    /** Path 2: a saved account with a live UserKey gets the welcome page; entering ends the login, switching opens the login page. */
    @Test
    public void statusCheckWelcomesSavedAccount() throws Exception {
        String name = newAccount("secret1");
        loginPage();
        accountLogin(name, "secret1");
        String first = loginEnd();
        AppRun.idle(500);
        RescueGirl.CallLogin(false);
        waitFor("btnPlay");
        // The welcome page masks the name, leaving the first three and last three characters with
        // seven asterisks between; "acc1a2b3c" shows as "acc*******b3c".
        assertEquals(name.substring(0, 3) + "*******" + name.substring(name.length() - 3), ((TextView) view("txtusername")).getText().toString());
        click("btnSiginOther");
        waitFor("btnUserLogin");
        RescueGirl.CallLogin(false);
        waitFor("btnPlay");
        // The root of btnMain is the floating button's window; it is hidden here so the test can
        // see that Play shows it again.
        View floatButton = view("btnMain").getRootView();
        floatButton.setVisibility(View.GONE);
        click("btnPlay");
        assertEquals(View.VISIBLE, floatButton.getVisibility());
        // Entering through Play must send exactly the same OnLoginEnd line as the first login, so
        // that line occurs twice.
        assertTrue(AppRun.idleUntil(() -> AppRun.game().stream().filter(l -> l.equals(first)).count() == 2, 20000));
        assertTrue(AppRun.logged("SDK AnalyHeartbeat", "开始运行心跳"));
    }

    /** Path 3: a registered account logs in from the login page and the game gets its id and sign. */
    @Test
    public void accountLoginEndsInOnLoginEnd() throws Exception {
        String name = newAccount("secret1");
        loginPage();
        accountLogin(name, "secret1");
        String line = loginEnd();
        // The backreference \1 requires memberId to equal name: "OnLoginEnd name=42 token=ab
        // memberId=42 auto=false" matches, but memberId=43 would not.
        assertTrue(line, line.matches("OnLoginEnd name=(\\d+) token=\\w+ memberId=\\1 auto=false"));
        assertEquals(name, Users.init().getLoginUserName());
        assertTrue(AppRun.logged("AppEventsLogger", "Platform_Login"));
    }

    /** Path 4: guest login by ANDROID_ID saves the server's TypeId and reports a new guest's registration. */
    @Test
    public void guestLoginByAndroidId() {
        String device = unique("dev");
        // A fresh ANDROID_ID makes the server see a new device, so the guest is newly registered
        // and Guest_Register is logged.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        loginPage();
        click("btnGuestLogin");
        assertTrue(loginEnd().startsWith("OnLoginEnd name="));
        Map<String, String> saved = Users.init().getCurrentLogin("");
        assertEquals(device, saved.get("UserName"));
        // RegType is stored as the Guest enum index written as text.
        assertEquals(String.valueOf(EnumDT.ENUserType.Guest.index), saved.get("RegType"));
        assertTrue(AppRun.logged("AppEventsLogger", "Guest_Register"));
    }

    /** Path 5: the Facebook stand-in's result comes back through the activity; a cancel shows its tip, a sign-in ends the login. */
    @Test
    public void facebookLoginThroughActivityResult() {
        loginPage();
        click("btnFacebookLogin");
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        // The request code must be LoginManager.REQUEST_CODE for the result to reach the Facebook
        // login.
        assertEquals(LoginManager.REQUEST_CODE, asked.requestCode);
        // A cancel with no data shows only the sdk_FB_CancelLogin tip and starts no login.
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppRun.idleUntil(() -> tip().equals(string("sdk_FB_CancelLogin")), 20000));
        click("btnFacebookLogin");
        asked = shadowOf(game).getNextStartedActivityForResult();
        // The OK result carries a unique user id and a token in LoginManager's extras.
        Intent ok = new Intent().putExtra(LoginManager.EXTRA_USER_ID, unique("fb")).putExtra(LoginManager.EXTRA_TOKEN, "tok");
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, ok);
        assertTrue(loginEnd().startsWith("OnLoginEnd name="));
        assertEquals(String.valueOf(EnumDT.ENUserType.Facebook.index), Users.init().getCurrentLogin("").get("RegType"));
    }

    /** Path 6: register needs the agreement box; success fills the login page and logs in. */
    @Test
    public void registerThenLogin() {
        String name = unique("reg");
        loginPage();
        click("txtregister");
        type("txtusername", name);
        type("txtpassword", "secret1");
        type("txtpassword1", "secret1");
        click("btnUserLogin");
        // The first submit, without the agreement box checked, shows only the
        // sdk_pleaseagreeprivacy tip.
        assertTrue(AppRun.idleUntil(() -> tip().equals(string("sdk_pleaseagreeprivacy")), 20000));
        ((CheckBox) view("cbAgree")).setChecked(true);
        click("btnUserLogin");
        assertTrue(loginEnd().startsWith("OnLoginEnd name="));
        assertEquals(name, Users.init().getLoginUserName());
    }

    /** Path 7: the saved account logins are listed; picking fills the fields, delete removes from list and store. */
    @Test
    public void savedAccountsPickAndDelete() {
        start();
        // There are three saved logins; the type-2 entry with no password is left out of the list,
        // which therefore shows two rows.
        save("10", "keptacc1", "pw1111", 1);
        save("11", "goneacc2", "pw2222", 1);
        save("12", "guestdev", "", 2);
        RescueGirl.CallLogin(false);
        click("btnAgree");
        click("btnmoreuser");
        waitFor("listviewdata");
        ListView list = (ListView) view("listviewdata");
        assertEquals(2, list.getAdapter().getCount());
        // The list shows the most recently saved login first, so row 1 is keptacc1, and picking it
        // fills both fields.
        row(list, 1, "txtitemusername").performClick();
        AppRun.idle(200);
        assertEquals("keptacc1", ((TextView) view("txtusername")).getText().toString());
        assertEquals("pw1111", ((TextView) view("txtpassword")).getText().toString());
        click("btnmoreuser");
        waitFor("listviewdata");
        list = (ListView) view("listviewdata");
        // Deleting row 0 (goneacc2) must update the adapter that is already open and the saved
        // store, leaving only keptacc1.
        row(list, 0, "btnDel").performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, Users.init().getUserList(1, 10).size());
        assertEquals("keptacc1", Users.init().getUserList(1, 10).get(0).get("UserName"));
    }

    static void save(String id, String name, String pw, int type) {
        ContentValues v = new ContentValues();
        v.put("UserId", id);
        v.put("UserSign", "s" + id);
        v.put("UserKey", "k" + id);
        v.put("UserName", name);
        v.put("Password", pw);
        v.put("RegType", type);
        Users.init().Save(v);
    }

    static View row(ListView list, int position, String name) {
        // The row is built fresh from the adapter rather than recycled, so the click goes through
        // the adapter's own listeners.
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(Res.Id(RuntimeEnvironment.getApplication(), name));
    }

    /** Path 8: forgot password opens the user page FindPW; links to its site stay, others go to the browser; its script's calls run on the main thread; its close button closes it. */
    @Test
    public void forgotPasswordBrowserCloses() throws Exception {
        loginPage();
        click("txtre_password");
        waitFor("webView");
        WebView web = (WebView) view("webView");
        String url = shadowOf(web).getLastLoadedUrl();
        // Forgot-password must load the user domain's FindPW page.
        assertTrue(url, url.startsWith(AppConfig.init().getAppUserDomain() + "/FindPW?"));
        // followed is true when the WebView keeps a link on the same site; a link to another site
        // is refused and turns up as the data of the next started activity.
        assertTrue(AppRun.followed(game, web, url + "&step=2"));
        assertFalse(AppRun.followed(game, web, "https://example.org/help"));
        assertEquals("https://example.org/help", shadowOf(game).getNextStartedActivity().getDataString());
        SDKBrowserView page = (SDKBrowserView) shadowOf(web).getJavascriptInterface("Android");
        fromScript(web, () -> page.OpenWebView(url + "&step=3"), url + "&step=3");
        closeBrowser();
        waitFor("btnUserLogin");
    }

    /** Path 9: a release build sends the hidden test account to the server; a debuggable one opens ControlActivity, whose Login button runs the same login. */
    @Test
    public void hiddenTestAccountOpensControlActivity() throws Exception {
        String name = newAccount("secret1");
        loginPage();
        // On a non-debuggable build the hidden account goes to the server, which answers "No such
        // account", and no activity is started.
        accountLogin("gmtest789632145", "789632145");
        assertTrue(AppRun.idleUntil(() -> "No such account".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertNull(shadowOf(game).getNextStartedActivity());
        // Setting FLAG_DEBUGGABLE on the running app's info makes the same credentials open
        // ControlActivity instead.
        game.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        accountLogin("gmtest789632145", "789632145");
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, next).setup().get();
        // GMLogin returns to the login page, where a normal account login then ends with a toast
        // built from the user id.
        control.findViewById(Res.Id(control, "GMLogin")).performClick();
        AppRun.idle(200);
        accountLogin(name, "secret1");
        assertTrue(AppRun.idleUntil(() -> (Users.init().getLoginUserId() + "登錄成功").equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    /** Login page rules: 6-32 non-space characters, the network tip, the server's message for a wrong password. */
    @Test
    public void loginFieldRulesNetworkAndWrongPassword() throws Exception {
        String name = newAccount("secret1");
        loginPage();
        // "abc12" has only five characters and "abc 1234" contains a space; both give the
        // user-name tip.
        accountLogin("abc12", "secret1");
        assertEquals(string("sdk_tip_UserName"), tip());
        accountLogin("abc 1234", "secret1");
        assertEquals(string("sdk_tip_UserName"), tip());
        // A space in the password gives the password tip.
        accountLogin(name, "sec 12");
        assertEquals(string("sdk_tip_Password"), tip());
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo up = ((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the network-error tip is shown.
        net.setActiveNetworkInfo(null);
        accountLogin(name, "secret1");
        assertEquals(string("sdk_networkError"), tip());
        // The network is restored so the next attempt reaches the server.
        net.setActiveNetworkInfo(up);
        accountLogin(name, "secret2");
        assertTrue(AppRun.idleUntil(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // After a wrong password the login page stays open and the game is never told OnLoginEnd.
        assertTrue(shown("btnUserLogin"));
        assertFalse(AppRun.gameSaid("OnLoginEnd"));
    }

    /** Status check: a saved guest gets the upgrade alert (bind opens upgradeUser, whose close returns to the login page; cancel welcomes). */
    @Test
    public void statusCheckOffersGuestTheUpgrade() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, unique("dev"));
        loginPage();
        click("btnGuestLogin");
        loginEnd();
        RescueGirl.CallLogin(false);
        // After a guest login, the next CallLogin shows the upgrade alert.
        AlertDialog alert = upgradeAlert();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("webView");
        String url = shadowOf((WebView) view("webView")).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppConfig.init().getAppUserDomain() + "/upgradeUser?&TypeId=2&GameId=1001"));
        closeBrowser();
        waitFor("btnUserLogin");
        RescueGirl.CallLogin(false);
        alert = upgradeAlert();
        // Declining the upgrade goes to the welcome page instead.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("btnPlay");
    }

    static AlertDialog upgradeAlert() {
        // Waits until the latest alert both exists and is showing, then checks its title.
        assertTrue(AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("sdk_guestuptip_title"), shadowOf(alert).getTitle().toString());
        return alert;
    }

    /** The page's script calls the bridge on its own thread: the WebView is touched only on the main thread, where the call then runs. */
    static void fromScript(WebView web, Runnable call, String loads) throws Exception {
        // The call runs on a separate thread and is joined, so it has returned before the checks
        // below.
        Thread bridge = new Thread(call, "JavaBridge");
        bridge.start();
        bridge.join();
        // Straight after the join the URL must not be loaded yet, which shows the load was posted
        // to the main thread; idling then lets it run.
        assertFalse(loads.equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(AppRun.idleUntil(() -> loads.equals(shadowOf(web).getLastLoadedUrl()), 5000));
    }

    static void closeBrowser() {
        try {
            WebView web = (WebView) view("webView");
            // btnClose is looked up on the WebView's runtime class; if the field is missing, the
            // test fails with an AssertionError.
            Field close = web.getClass().getDeclaredField("btnClose");
            close.setAccessible(true);
            ((View) close.get(web)).performClick();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Closing counts only once no visible window holds a webView.
        assertTrue(AppRun.idleUntil(() -> !shown("webView"), 20000));
    }

    /** Status check: code 2 (stale UserKey) stores the server's key and opens the login page even with a saved account; an error opens it too. */
    @Test
    public void statusCheckStaleKeyAndErrorOpenLoginPage() throws Exception {
        start();
        AppData.init().set("privacyStatus", "agree");
        save("20", "savedacc1", "pw1111", 1);
        // After the check the stored UserKey is empty, and the login page is shown instead of the
        // welcome page even though an account is saved.
        AppData.init().set("UserKey", "stale");
        RescueGirl.CallLogin(false);
        waitFor("btnUserLogin");
        assertFalse(shown("btnPlay"));
        assertEquals("", AppData.init().get("UserKey"));
        Field api = AppConfig.class.getDeclaredField("APIDomain");
        api.setAccessible(true);
        Object was = api.get(null);
        // APIDomain is pointed at an address where the request fails, so the status check errors;
        // the finally block restores it for later tests.
        api.set(null, "http://127.0.0.1:9/api");
        try {
            int before = windows();
            RescueGirl.CallLogin(false);
            assertTrue(AppRun.idleUntil(() -> windows() > before, 20000));
            assertTrue(shown("btnUserLogin"));
        } finally {
            api.set(null, was);
        }
    }

    /** Register rules: a name starting with a letter, matching passwords, and the server's message for a taken name. */
    @Test
    public void registerRulesAndTakenName() throws Exception {
        String taken = newAccount("secret1");
        loginPage();
        click("txtregister");
        ((CheckBox) view("cbAgree")).setChecked(true);
        // The name starts with a digit, so the user-name tip is shown.
        type("txtusername", "1abcdefg");
        type("txtpassword", "secret1");
        type("txtpassword1", "secret1");
        click("btnUserLogin");
        assertEquals(string("sdk_tip_UserName"), tip());
        // With a taken name and a mismatched confirmation, the mismatch tip is what is shown.
        type("txtusername", taken);
        type("txtpassword1", "secret2");
        click("btnUserLogin");
        assertEquals(string("sdk_tip_PasswordVerify"), tip());
        type("txtpassword1", "secret1");
        click("btnUserLogin");
        // Once the passwords match, the server's taken-name message comes back as a toast.
        assertTrue(AppRun.idleUntil(() -> ("The user name " + taken + " is taken").equals(ShadowToast.getTextOfLatestToast()), 20000));
        // After the failed registration the register page, with its agreement box, stays open.
        assertTrue(shown("cbAgree"));
    }
}
