/*
 * Robolectric tests that drive the SDK's screens the way a player would. The local HTTP server is
 * started once per class in server(), and start() then gives each test a fresh game activity from
 * SdkJobsTest.boot. Each test finds views by resource name, sends clicks or raw touch events, and
 * lets the main looper run through AppRun. It then checks window layout, view visibility, the
 * intents started, the URLs loaded into WebViews, and the dialogs and toasts shown. Several URL
 * checks use the UserKey that login stores in AppData, so they must run after login.
 */
package com.torbedor.fknnh;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.Res;
import com.meltafen.utils.module.dialog.GMDialog;
import com.meltafen.utils.module.dialog.Notice;
import com.meltafen.utils.module.dialog.Tip;
import com.meltafen.view.ControlActivity;
import com.meltafen.view.FloatMenuView;
import com.meltafen.view.PrivacyView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selsarex.java.RescueGirl;

import static com.torbedor.fknnh.SdkJobsTest.click;
import static com.torbedor.fknnh.SdkJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's screens from their starts: float menu, control panel, dialogs, privacy view. */
@RunWith(RobolectricTestRunner.class)
public class SdkViewsTest {
    RescueGirl game;
    /**
     * Every expected URL is built from this local server address, so the SDK must be configured to
     * point at it.
     */
    final String base = "http://127.0.0.1:" + AppRun.PORT;

    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    @Before
    public void start() throws Exception {
        // A new activity for each test, so a view or intent left queued by one test is not read by
        // the next.
        game = SdkJobsTest.boot();
    }

    String opened(Activity a) {
        // Each call takes the next intent off the shadow's queue, so calls must follow the clicks
        // in the same order. The intent that was started must carry the target intent under
        // EXTRA_INTENT, because the data URI is read from that inner intent.
        android.content.Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : ((android.content.Intent) i.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getDataString();
    }

    /**
     * The down time and event time are both now, and the meta state is 0. Dispatching straight to
     * the view runs its touch handling without a real window.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void floatMenuShowsAfterLoginDragsOpensItsItemsAndComesBack() throws Exception {
        // nanoTime modulo 100000000 gives a user name with a suffix of at most eight digits, which
        // changes from run to run.
        SdkJobsTest.login("float" + System.nanoTime() % 100000000);
        // The float button appears only some time after login, so the test waits up to 5 s for it.
        assertTrue(AppRun.idleUntil(() -> find("btnMain") != null, 5000));
        View button = find("btnMain");
        // The float button's root view is the window that holds it, and its layout params are
        // WindowManager params.
        View window = button.getRootView();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 200, 300);
        touch(button, MotionEvent.ACTION_UP, 200, 300);
        // The drag ends at y 300, and the window is placed so that the button is centred there.
        // For example, a measured height of 100 gives y = 300 - 50 = 250.
        assertEquals(300 - button.getMeasuredHeight() / 2, ((WindowManager.LayoutParams) window.getLayoutParams()).y);
        // A click after the drag opens the menu, and the float button's own window is then hidden.
        button.performClick();
        assertEquals(View.GONE, window.getVisibility());
        String key = AppData.init().get("UserKey");
        click("btnWeb");
        // The URLs carry "?&" and then the parameters, so the expected prefix keeps that form and
        // ends with "&" after UserKey.
        assertTrue(opened(game).startsWith(base + "/web/home?&TypeId=1&GameId=1001&SystemId=1&UserKey=" + key + "&"));
        click("btnPayment");
        assertTrue(opened(game).startsWith(base + "/pay?&UserKey=" + key + "&GameId=1001"));
        click("btnCustomerService");
        assertTrue(opened(game).startsWith(base + "/web/service?&TypeId=1&GameId=1001&SystemId=1&UserKey=" + key + "&"));
        click("btnFacebookGroups");
        // The group link is compared exactly, so it carries no user parameters.
        assertEquals(base + "/web/group", opened(game));
        click("btnUserManage");
        // User management opens inside the SDK in a WebView instead of through a started intent,
        // so the test waits for that view.
        assertTrue(AppRun.idleUntil(() -> find("webView") != null, 5000));
        assertTrue(shadowOf((WebView) find("webView")).getLastLoadedUrl().startsWith(base + "/user/Main?&TypeId=1&GameId=1001"));
    }

    @Test
    public void floatMenuItemsFollowTheirSwitchesAndClosingShowsTheButton() throws Exception {
        // The switches are set before login. With OpenFloatMenu at "0", login shows no float
        // button, and the other two switches hide their menu items.
        AppConfig.init().set("OpenFloatMenu", "0");
        AppConfig.init().set("OpenFloatMenu_Payment", "0");
        AppConfig.init().set("OpenFloatMenu_FBGroup", "0");
        SdkJobsTest.login("switch" + System.nanoTime() % 100000000);
        // Gives the float button 500 ms to appear if the switch failed to hold it back.
        AppRun.idle(500);
        assertNull(find("btnMain"));
        // Building the view directly opens the menu panel without going through the float button.
        new FloatMenuView(game);
        assertTrue(AppRun.idleUntil(() -> find("btnWeb") != null, 5000));
        // No switch is set for these three items in this test, so they stay visible.
        assertEquals(View.VISIBLE, find("layout_Home").getVisibility());
        assertEquals(View.VISIBLE, find("layout_User").getVisibility());
        assertEquals(View.VISIBLE, find("layout_CSC").getVisibility());
        assertEquals(View.GONE, find("layout_Payment").getVisibility());
        assertEquals(View.GONE, find("layout_FBGroups").getVisibility());
        // A touch outside the panel closes it and brings the float button back.
        View root = find("btnWeb").getRootView();
        touch(root, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(AppRun.idleUntil(() -> find("btnWeb") == null && find("btnMain") != null, 5000));
    }

    @Test
    public void controlPanelShowsTheSetupAndRunsEachCall() {
        // setup() takes the activity through create, start and resume.
        ControlActivity panel = Robolectric.buildActivity(ControlActivity.class).setup().get();
        AppRun.idle(300);
        String text = ((TextView) panel.findViewById(Res.Id(panel, "Content"))).getText().toString();
        // The text is passed as the assertion message, so a failure shows what the panel printed.
        assertTrue(text, text.contains("PackName=com.torbedor.fknnh") && text.contains("versionCode=")
                && text.contains("GameId=1001") && text.contains("UserKey="));
        panel.findViewById(Res.Id(panel, "btnDialog")).performClick();
        // The panel's dialog button shows a tip with this fixed text.
        assertTrue(AppRun.idleUntil(() -> SdkJobsTest.tipSays("測試2"), 5000));
        panel.findViewById(Res.Id(panel, "btnFloat")).performClick();
        assertTrue(AppRun.idleUntil(() -> find("btnMain") != null, 5000));
        panel.findViewById(Res.Id(panel, "btnOpenStoreReview")).performClick();
        // Waits for any alert dialog shown in response to the review button.
        assertTrue(AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        panel.findViewById(Res.Id(panel, "GMShare")).performClick();
        assertTrue(AppRun.idleUntil(() -> find("btnSaveImg") != null, 5000));
        panel.findViewById(Res.Id(panel, "GMLogin")).performClick();
        assertTrue(AppRun.idleUntil(() -> find("btnAgree") != null, 5000));
        panel.findViewById(Res.Id(panel, "btnSDKBrowser")).performClick();
        assertTrue(AppRun.idleUntil(() -> find("btnGO") != null, 5000));
        ((TextView) find("edit_URL")).setText(base + "/web/home");
        click("btnGO");
        WebView web = (WebView) find("webView");
        assertEquals(base + "/web/home", shadowOf(web).getLastLoadedUrl());
        // A link under the local server must be followed inside the SDK browser.
        assertTrue(AppRun.followed(panel, web, base + "/web/service"));
        assertFalse(AppRun.followed(panel, web, "https://example.org/x"));
        assertEquals("https://example.org/x", shadowOf(panel).getNextStartedActivity().getDataString());
    }

    @Test
    public void dialogsShowAndClose() {
        GMDialog d = GMDialog.init(game);
        // A tip of type Success shows the icon view with a background drawable set.
        d.tip("saved", Tip.TipType.Success);
        assertTrue(AppRun.idleUntil(() -> SdkJobsTest.tipSays("saved"), 5000));
        View icon = ShadowDialog.getLatestDialog().findViewById(Res.Id(game, "tipIcon"));
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getBackground());
        // A tip without a type hides the icon.
        d.tip("plain");
        assertTrue(AppRun.idleUntil(() -> SdkJobsTest.tipSays("plain"), 5000));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(Res.Id(game, "tipIcon")).getVisibility());
        d.toast("a toast");
        // Lets the main looper post the toast before its text is read.
        AppRun.idle(100);
        assertEquals("a toast", ShadowToast.getTextOfLatestToast());
        d.alert("Title", "Message");
        assertTrue(AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        d.loading("wait");
        assertTrue(AppRun.idleUntil(() -> SdkJobsTest.tipSays("wait"), 5000));
        // The dialog is saved here because a later dialog would replace the "latest" one.
        Dialog loading = ShadowDialog.getLatestDialog();
        d.loadingClose();
        AppRun.idle(100);
        assertFalse(loading.isShowing());
        Notice.show(game, "notice");
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(SdkJobsTest.tipSays("notice"));
        Notice.close();
        assertFalse(notice.isShowing());
    }

    @Test
    public void privacyViewShowsTheTextWithTheAppNameAndAgreeCloses() {
        // An array lets the lambda set the flag, since a local boolean captured by a lambda must
        // stay effectively final.
        boolean[] agreed = {false};
        new PrivacyView(game, () -> agreed[0] = true);
        assertTrue(AppRun.idleUntil(() -> find("txtPrivacy") != null, 5000));
        String text = ((TextView) find("txtPrivacy")).getText().toString();
        String name = game.getApplicationInfo().loadLabel(game.getPackageManager()).toString();
        // The privacy text must have its {TITLE} placeholder replaced by the app's label.
        assertTrue(text, text.contains(name) && !text.contains("{TITLE}"));
        click("btnAgree");
        // The callback must run during the click itself, because the looper is not run before this
        // check.
        assertTrue(agreed[0]);
        assertTrue(AppRun.idleUntil(() -> find("txtPrivacy") == null, 5000));
    }
}
