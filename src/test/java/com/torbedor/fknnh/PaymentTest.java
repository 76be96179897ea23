package com.torbedor.fknnh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.GMInterface;
import com.meltafen.Res;
import com.meltafen.SDKApp;
import com.meltafen.utils.Comm_Order;
import com.meltafen.utils.DownloadFile;
import com.meltafen.view.PaymentView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.selsarex.java.RescueGirl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payment: every path from the game's CallPay / SDKApp.Payment against the server and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    static final String GEM = "com.goddessc.gem60";
    static String result;
    RescueGirl game;

    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    /** Static views, dialogs and billing of earlier tests' apps stay in the SDK's statics: drop them. */
    @Before
    public void fresh() throws Exception {
        result = null;
        SdkJobsTest.fresh(); // the SDK's singletons, the analytics one holding the last app's data among them
        // Every row with an ID above 0 goes, so orders() starts empty in each test.
        Comm_Order.init().getDB().Delete("ID>?", new String[]{"0"}); // its shared instance keeps the first test's database
        // With these five statics nulled, Payment builds its dialog, billing and pages anew on
        // this test's activity instead of reusing an earlier one.
        for (String f : new String[]{"_dialog", "_platformAPI", "_Billing", "_PaymentView", "_PurchaseView"}) set(SDKApp.class, f, null);
    }

    /**
     * Writes a static field only, as the receiver is null; a wrong name throws
     * NoSuchFieldException.
     */
    static void set(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static String s(String name) {
        return Res.getString(ctx(), name);
    }

    static String api(String call, String params) throws Exception {
        // UserKey is read at call time, so this must follow login; params must start with "&".
        return AppRun.http("/api/" + call + "?UserKey=" + AppData.init().get("UserKey") + params, null);
    }

    /** Launches the game and logs a fresh account in through the login page (the plainest login). */
    void login(String paymentMode, String ruleStatus) throws Exception {
        // The nanoTime remainder gives up to nine digits, so each test registers a new account.
        String name = "payer" + System.nanoTime() % 1000000000L;
        AppRun.http("/api/User/Register?UserName=" + name + "&Password=secret1", null);
        game = AppRun.launch();
        assertTrue(AppRun.configured());
        // With privacy already agreed, CallLogin reaches the login page without the agree step.
        AppData.init().set("privacyStatus", "agree");
        config("OpenFloatMenu", "0"); // no float button over the payment screens
        config("PaymentMode", paymentMode);
        config("PaymentModeRuleStatus", ruleStatus);
        RescueGirl.CallLogin(false);
        assertTrue(AppRun.idleUntil(() -> view("btnUserLogin") != null, 10000));
        ((TextView) view("txtusername")).setText(name);
        ((TextView) view("txtpassword")).setText("secret1");
        view("btnUserLogin").performClick();
        assertTrue(AppRun.game().toString(), AppRun.idleUntil(() -> AppRun.gameSaid("OnLoginEnd"), 10000));
        // Waits for the login page to close; the outcome is not asserted.
        AppRun.idleUntil(() -> view("btnUserLogin") == null, 5000);
    }

    /** Sets a config value in this app's store and in the shared instance. */
    static void config(String key, String value) {
        // Both stores are set; a key set in only one leaves the other reading the old value.
        new AppConfig(ctx()).set(key, value);
        AppConfig.init().set(key, value);
    }

    void pay(String vipLv) {
        // The game order is "G" plus nanoTime, unique per call; vipLv is what the payment-mode
        // rule reads.
        SDKApp.Payment(game, "G" + System.nanoTime(), GEM, "S1", "R1", "Hero", "3", "x", new GMInterface.PayCallback() {
            @Override public void onSuccess(String orderSN) { result = "ok " + orderSN; }
            @Override public void onError(String e) { result = "error " + e; }
        }, vipLv, "0", "0");
    }

    static void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(ctx().getPackageManager()).installPackage(p);
    }

    static void playStore() {
        install("com.android.vending");
    }

    /** Opens the payment page (mode 0) and answers its JS bridge object. */
    PaymentView page() {
        pay("0");
        assertTrue(AppRun.idleUntil(() -> view("webView") != null, 10000));
        // The object registered under "Android"; calling it does what the page's JavaScript would.
        return (PaymentView) shadowOf((WebView) view("webView")).getJavascriptInterface("Android");
    }

    /** The token app as started for result 1234 answers paid with a channel order; answers the platform order it was given. */
    String tokenAppPays() {
        // A one-element array so the lambda can keep what it found; activities started with other
        // request codes are taken and passed over.
        ShadowActivity.IntentForResult[] got = new ShadowActivity.IntentForResult[1];
        assertTrue(AppRun.idleUntil(() -> {
            if (got[0] == null || got[0].requestCode != 1234) got[0] = shadowOf(game).getNextStartedActivityForResult();
            return got[0] != null && got[0].requestCode == 1234;
        }, 10000));
        assertEquals("com.meltafen.tokenapp", got[0].intent.getComponent().getPackageName());
        String sn = got[0].intent.getStringExtra("OrderSN");
        // Answers paid with channel order "TOKEN-" plus the given order, e.g. "GM1" gives
        // "TOKEN-GM1".
        shadowOf(game).receiveResult(got[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("OrderSN", sn).putExtra("ChannelOrderSN", "TOKEN-" + sn).putExtra("OriginalJson", "{}"));
        return sn;
    }

    /** The view of that name in the SDK's windows, topmost first; null if none shows one. */
    static View view(String name) {
        // Walks from the last window added, so a dialog over a page wins; hidden windows count
        // too.
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(Res.Id(ctx(), name));
            if (v != null) return v;
        }
        return null;
    }

    /** Every tip shown so far, in order. */
    static List<String> tips() {
        List<String> out = new ArrayList<>();
        // Only dialogs holding a txtmessage view count, dismissed ones included, so a tip shown
        // twice counts twice.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(Res.Id(ctx(), "txtmessage"));
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /** The local Google Play orders as "OrderSN Status handleCount". */
    static List<String> orders() {
        List<String> out = new ArrayList<>();
        // Ordered by ID, that is in the order the orders were logged.
        for (Map<String, String> m : Comm_Order.init().getDB().getList("OrderSN,Status,handleCount", "", null, "ID", null)) {
            out.add(m.get("OrderSN") + " " + m.get("Status") + " " + m.get("handleCount"));
        }
        return out;
    }
    /**
     * Only fields declared on the object's own class, not inherited ones.
     */
    static Object get(Object o, String field) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    static boolean paid(String orderSN) throws Exception {
        // Code 1 in the server's answer means the order is paid.
        return new JSONObject(api("Pay/Result", "&OrderSN=" + orderSN)).getInt("Code") == 1;
    }

    /** Path 1 and its rules: abnormal orders are closed out one by one, by ID, before any payment opens. */
    @Test
    public void abnormalOrdersAreClosedOutInsteadOfPaying() throws Exception {
        login("2", "0");
        // A real platform order, so its close-out can succeed; the GM- orders are unknown to the
        // server.
        String real = new JSONObject(api("Pay/CreateOrder", "&PayTypeId=Googleplay&ItemCode=" + GEM)).getString("Data");
        Comm_Order o = Comm_Order.init();
        for (String sn : new String[]{"GM-UNKNOWN", "GM-TRIED5", real, "GM-STARTED"}) {
            o.startListener("1", GEM, sn, "g-" + sn, "S1", "R1", "Hero", 3);
            // GM-STARTED is never marked purchased, so it stays unpaid and is cleared rather than
            // re-sent.
            if (!sn.equals("GM-STARTED")) o.PurchaseSuccess(sn, "GPA." + sn, "{\"productId\":\"" + GEM + "\"}", "tok-" + sn);
        }
        // Puts GM-TRIED5 at five attempts; the close-out then drops it and shows the count-excess
        // tip.
        o.AddhandleCount("GM-TRIED5", 5);
        pay("0");
        assertTrue(tips().toString(), AppRun.idleUntil(() -> tips().contains(s("sdk_purchase_Re_PaymentComplete")), 20000));
        List<String> t = tips();
        // The re-payment tip comes before the count-excess tip.
        assertTrue(t.toString(), t.indexOf(s("sdk_purchase_Re_Payment")) < t.indexOf(s("sdk_purchase_Re_PaymentCountExcess")));
        // the unknown order failed and stays with one more attempt; the fifth attempt dropped; the paid one closed; unpaid cleared
        assertEquals("[GM-UNKNOWN 1 1]", orders().toString());
        assertTrue(paid(real));
        // Mode 2 is configured, yet no callback, purchase page or payment page follows: this
        // Payment only closes out old orders.
        assertNull(result);
        assertNull(view("txtBalance"));
        assertNull(view("webView"));
    }

    /** Path 2: with the rule on, the server's mode wins; 99, the rule off or an error keep config's PaymentMode. */
    @Test
    public void paymentModeRuleChoosesTheMode() throws Exception {
        login("0", "1");
        playStore();
        pay("0"); // server: 99 -> config's 0, the payment page
        assertTrue(AppRun.idleUntil(() -> view("webView") != null, 10000));
        ((PaymentView) shadowOf((WebView) view("webView")).getJavascriptInterface("Android")).ClosePay(1, "");
        assertEquals("error payment cancelled", result);
        assertTrue(AppRun.idleUntil(() -> view("webView") == null, 5000));
        pay("5"); // server: rule VipLv>=5 gives 1, Google Play (unpaid here)
        assertTrue(tips().toString(), AppRun.idleUntil(() -> tips().contains(s("sdk_GPPurchase4")), 10000));
        // The unpaid Google Play attempt still leaves one logged order.
        assertEquals(1, orders().size());
        assertNull(view("webView"));
        config("PaymentModeRuleStatus", "0");
        config("PaymentMode", "2");
        pay("5"); // rule off: config's 2, the purchase page
        assertTrue(AppRun.idleUntil(() -> view("txtBalance") != null, 10000));
        view("btnClose").performClick();
        assertTrue(AppRun.idleUntil(() -> view("txtBalance") == null, 5000));
        config("PaymentModeRuleStatus", "1");
        set(AppConfig.class, "PaymentModeRuleUrl", "http://127.0.0.1:" + AppRun.PORT + "/no-such-rule");
        try {
            pay("5"); // rule call fails: config's 2
            assertTrue(AppRun.idleUntil(() -> view("txtBalance") != null, 10000));
        } finally {
            set(AppConfig.class, "PaymentModeRuleUrl", "");
        }
    }
    /** Path 3: mode 0, the payment page with the order in its address; its JS bridge ends in the pay callback. */
    @Test
    public void paymentPageBridgeEndsInPayCallback() throws Exception {
        login("0", "0");
        PaymentView page = page();
        // The order travels in the page address: item, game order SN and user key.
        String url = shadowOf((WebView) view("webView")).getLastLoadedUrl();
        assertTrue(url, url.contains("ItemCode=" + GEM) && url.contains("GameOrderSN=G") && url.contains("UserKey=" + AppData.init().get("UserKey")));
        page.OpenGooglePlay(GEM); // no Play Store app: its tip again, no order
        AppRun.idle(1000);
        // Two tips: one when the page opened without a Play Store app, one from OpenGooglePlay.
        assertEquals(2, java.util.Collections.frequency(tips(), s("sdk_purchase_nobillig")));
        // setPaymentSuccess keeps the order; ClosePay(0, "") then reports it as success.
        page.setPaymentSuccess("GM-WEB");
        page.ClosePay(0, "");
        assertEquals("ok GM-WEB", result);
        assertTrue(AppRun.idleUntil(() -> view("webView") == null, 5000));

        page = page();
        WebView web = (WebView) view("webView");
        String payUrl = shadowOf(web).getLastLoadedUrl();
        // A further step of the pay address stays in the page; an outside address is not followed
        // and opens an activity with that address.
        assertTrue(AppRun.followed(game, web, payUrl + "&step=2"));
        assertFalse(AppRun.followed(game, web, "https://example.org/pay"));
        assertEquals("https://example.org/pay", shadowOf(game).getNextStartedActivity().getDataString());
        page.OpenView("http://127.0.0.1/help");
        assertEquals("http://127.0.0.1/help", shadowOf(game).getNextStartedActivity().getDataString());
        ((View) get(view("webView"), "btnClose")).performClick();
        assertEquals("error payment cancelled", result);
        assertTrue(AppRun.idleUntil(() -> view("webView") == null, 5000));

        playStore();
        page = page();
        // Queues one purchase of GEM for billing to deliver.
        BillingClient.queuePurchaseForTest(GEM);
        page.OpenGooglePlay(GEM);
        assertTrue(AppRun.idleUntil(() -> result.startsWith("ok GM"), 10000));
        // substring(3) strips "ok " to leave the order SN.
        assertTrue(paid(result.substring(3)));
        assertTrue(AppRun.idleUntil(() -> view("webView") == null, 5000));
    }

    /** Path 3, token app from the page: a platform order, the token app for result, its answer closes the order out. */
    @Test
    public void paymentPageTokenAppPayClosesOutAPlatformOrder() throws Exception {
        login("0", "0");
        install("com.meltafen.tokenapp");
        page().OpenTokeAppPay(GEM);
        String sn = tokenAppPays();
        assertTrue(AppRun.idleUntil(() -> ("ok " + sn).equals(result), 10000));
        assertTrue(paid(sn));
    }

    /** Path 4: mode 1; no Play Store: a tip; the stand-in's unpaid answer: its tip; a delivered purchase: closed out and reported. */
    @Test
    public void googlePlayPaysOnlyWhatTheStoreDelivers() throws Exception {
        login("1", "0");
        pay("0");
        assertTrue(AppRun.idleUntil(() -> tips().contains(s("sdk_purchase_nobillig")), 10000));
        // Lets the first attempt settle before the Play Store app appears.
        AppRun.idle(2000);
        playStore();
        pay("0");
        assertTrue(tips().toString(), AppRun.idleUntil(() -> tips().contains(s("sdk_GPPurchase4")), 10000));
        assertNull(result);
        BillingClient.queuePurchaseForTest(GEM);
        pay("0");
        assertTrue(AppRun.idleUntil(() -> result != null, 10000));
        assertTrue(result, result.startsWith("ok GM"));
        assertTrue(paid(result.substring(3)));
        // An order closed out is removed from the local store.
        assertEquals("[]", orders().toString());
        // 0.99 USD is GEM's price as the purchase event logs it.
        assertTrue(AppRun.idleUntil(() -> AppRun.logged("AppEventsLogger", "logPurchase 0.99 USD"), 5000));
    }

    /** Rule: a close-out the platform refuses keeps the purchased order, and the next Payment re-sends it. */
    @Test
    public void refusedCloseOutKeepsTheOrderForTheNextPayment() throws Exception {
        login("1", "0");
        playStore();
        BillingClient.queuePurchaseForTest(GEM);
        pay("0");
        // step the looper until the platform order is logged; then that order is closed elsewhere first
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (orders().isEmpty() && System.currentTimeMillis() < end) {
            if (main.getNextScheduledTaskTime().toMillis() != 0) main.runOneTask(); else Thread.sleep(10);
        }
        String sn = orders().get(0).split(" ")[0];
        // The server closes the order first with another channel order, so the SDK's own close-out
        // is refused.
        api("Pay/Callback", "&PayTypeId=Googleplay&OrderSN=" + sn + "&ChannelOrderSN=ELSEWHERE");
        assertTrue(AppRun.idleUntil(() -> result != null, 10000));
        assertEquals("error The order is already closed", result);
        AppRun.idle(500);
        // Status 2 with handleCount 0: the refused order is kept, not dropped.
        assertEquals("[" + sn + " 2 0]", orders().toString());
        result = null;
        pay("0");
        assertTrue(AppRun.idleUntil(() -> tips().contains(s("sdk_purchase_Re_PaymentComplete")), 10000));
        // The next Payment re-sends it and counts one attempt, e.g. "[GM1 2 0]" becomes "[GM1 2
        // 1]"; no pay callback follows.
        assertEquals("[" + sn + " 2 1]", orders().toString());
        assertNull(result);
    }

    /** Path 5: the game's CallPay in mode 2 opens the purchase page: user, balance, balance pay, Google Play, retry, cut image. */
    @Test
    public void purchasePageFromCallPay() throws Exception {
        login("2", "1");
        RescueGirl.CallPay(99, "cp-1", "x", "gem60", "gem60", "");
        // A new account shows balance "0".
        assertTrue(AppRun.idleUntil(() -> view("txtBalance") != null && "0".equals(((TextView) view("txtBalance")).getText().toString()), 10000));
        view("btnGoogleplay").performClick(); // no Play Store app: its tip, no order
        AppRun.idle(1000);
        assertEquals(2, java.util.Collections.frequency(tips(), s("sdk_purchase_nobillig")));
        view("btnClose").performClick();
        assertTrue(AppRun.idleUntil(() -> view("txtBalance") == null, 5000));
        playStore();
        RescueGirl.CallPay(99, "cp-1", "x", "gem60", "gem60", "");
        assertTrue(AppRun.idleUntil(() -> view("txtBalance") != null && "0".equals(((TextView) view("txtBalance")).getText().toString()), 10000));
        String uid = ((TextView) view("txtUserId")).getText().toString();
        assertTrue(((TextView) view("txtUserName")).getText().toString().startsWith("payer"));
        view("btnBalancePay").performClick();
        // A new account has balance 0, below the 0.99 price.
        assertTrue(AppRun.idleUntil(() -> "Balance too low: 0 < 0.99".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        view("btnPaymentfailed").performClick();
        assertTrue(AppRun.idleUntil(() -> tips().contains(s("sdk_purchase_Re_NotPayment")), 5000));
        view("btnCutImg").performClick();
        assertTrue(AppRun.idleUntil(() -> s("sdk_btn_cutimgSuccess").equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(AppRun.logged("Comm_CutImage", "=== SDK Log ===: image saved"));
        BillingClient.queuePurchaseForTest(GEM);
        view("btnGoogleplay").performClick();
        assertTrue(AppRun.idleUntil(() -> view("txtBalance") == null, 10000));
        assertEquals("[]", orders().toString());

        // Adds 5 to the balance of the user id read from the page.
        AppRun.http("/test/topup?UserId=" + uid + "&Amount=5", null);
        RescueGirl.CallPay(99, "cp-2", "x", "gem60", "gem60", "");
        assertTrue(AppRun.idleUntil(() -> view("txtBalance") != null && "5".equals(((TextView) view("txtBalance")).getText().toString()), 10000));
        view("btnBalancePay").performClick();
        assertTrue(AppRun.idleUntil(() -> view("txtBalance") == null, 10000));
        // The top-up of 5 less the 0.99 price: 5 - 0.99 = 4.01.
        assertEquals("4.01", new JSONObject(api("User/Balance", "")).getString("Data"));
    }

    /** A download that can't be written (a folder where the apk goes) hands onEnd no file, so no installer opens. */
    @Test
    public void failedDownloadHandsOnNoFile() throws Exception {
        java.io.File apk = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "tokenapp.apk");
        // A folder at the apk's path makes the write fail; got starts non-null, so null proves
        // onEnd was handed null.
        assertTrue(apk.mkdirs());
        java.io.File[] got = {apk};
        boolean[] ended = {false};
        new DownloadFile(new android.app.ProgressDialog(ctx()), f -> { got[0] = f; ended[0] = true; })
                .execute("http://127.0.0.1:" + AppRun.PORT + "/download/tokenapp.apk");
        assertTrue(AppRun.idleUntil(() -> ended[0], 20000));
        assertNull(got[0]);
    }

    /** Path 6: mode 3, token app not installed: the question, the order, the download and install intent; once installed, the token app pays. */
    @Test
    public void tokenAppIsDownloadedThenPays() throws Exception {
        login("3", "0");
        pay("0");
        assertTrue(AppRun.idleUntil(() -> view("btnGoogleplay") != null, 10000));
        view("btnGoogleplay").performClick();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s("installtokenq"), shadowOf(ask).getTitle().toString());
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] got = new Intent[1];
        // The assignment in the condition keeps the first intent found; || skips it once set.
        assertTrue(AppRun.idleUntil(() -> got[0] != null || (got[0] = shadowOf(game).getNextStartedActivity()) != null, 20000));
        assertEquals("application/vnd.android.package-archive", got[0].getType());
        assertEquals("content", got[0].getData().getScheme()); // a file:// address throws on Android 7 and later
        assertTrue((got[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream apk = ctx().getContentResolver().openInputStream(got[0].getData())) {
            // Read back through the content address, so the read grant and the provider serve the
            // whole 65536-byte download.
            assertEquals(65536, apk.readAllBytes().length);
        }
        assertEquals(s("installtoken"), ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.logged("DownloadAPK", "=== SDK Log ===:  下载中...进度...100%"));
        install("com.meltafen.tokenapp");
        String sn = tokenAppPays();
        assertTrue(AppRun.idleUntil(() -> ("ok " + sn).equals(result), 10000));
        assertTrue(paid(sn));
        assertTrue(AppRun.idleUntil(() -> view("txtBalance") == null, 5000));
    }
}
