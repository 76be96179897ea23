package com.torbedor.fknnh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.selsarex.java.RescueGirl;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Plays the user's and the native game's parts in runs and tests: the server stand-in, the launch, the looper, the log. */
public class AppRun {
    /**
     * Set by the system property stub.port, 18090 when unset. The server and the test calls share
     * it.
     */
    public static final int PORT = Integer.getInteger("stub.port", 18090);
    private static Process server;

    /** Starts the platform server stand-in once for this JVM (java stubs/server/PlatformServer.java). */
    public static synchronized void startServer() throws Exception {
        // One server per JVM; later calls return at once.
        if (server != null) return;
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/server/PlatformServer.java", String.valueOf(PORT)).redirectErrorStream(true).start();
        // Merged child output is copied to stdout on a daemon thread so a full pipe can't block
        // the server.
        Thread out = new Thread(() -> new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).lines().forEach(System.out::println));
        out.setDaemon(true);
        out.start();
        // Stops the child and waits for it when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.destroy();
            try { server.waitFor(); } catch (InterruptedException e) { }
        }));
        // Up to 300 tries 100 ms apart, about 30 s, until a TCP connect succeeds.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", PORT)) { return; } catch (Exception e) { Thread.sleep(100); }
        }
        throw new IllegalStateException("server stand-in did not start");
    }

    /** Runs the main looper for at least ms milliseconds of real and of looper time (a busy machine slows only the first), letting background HTTP land. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Both clocks must reach ms. Each turn moves looper time 20 ms and sleeps 20 ms real time
        // for background threads, so ms 100 gives at least 5 turns.
        for (long ran = 0; ran < ms || System.currentTimeMillis() < end; ran += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        // Runs whatever is due now without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds or ms run out; answers the condition. */
    public static boolean idleUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) idle(50);
        return done.getAsBoolean();
    }

    /** Idles until the start-up's config run has ended: ProcessMonitor logs its finish or time-out, then runs OnSuccess or OnError in the same task. */
    public static boolean configured() {
        // The first ProcessMonitor line means the run ended, since it logs only on finish or
        // timeout.
        return idleUntil(() -> !ShadowLog.getLogsForTag("ProcessMonitor").isEmpty(), 30000);
    }

    /** The launcher as Android starts it: SplashActivity, 2 s, then the RescueGirl it opens. */
    public static RescueGirl launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time let the splash's delayed start fire.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        RescueGirl game = Robolectric.buildActivity(RescueGirl.class, next).setup().get();
        idleUntil(() -> gameSaid("SDKInitOK"), 5000);
        return game;
    }

    /** The game stand-in's lines (tag "game"). */
    public static List<String> game() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) out.add(item.msg);
        return out;
    }

    public static boolean gameSaid(String start) {
        for (String line : game()) if (line.startsWith(start)) return true;
        return false;
    }

    /** Whether a log line of that tag holds the text. */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) return true;
        return false;
    }

    /** A link the user follows in a page: whether it loaded in the same view (else it may have started an activity). */
    public static boolean followed(Activity activity, android.webkit.WebView web, String link) {
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        // True only when this exact link became the view's last loaded URL.
        return link.equals(shadowOf(web).getLastLoadedUrl());
    }

    /** A call on the server stand-in from outside the app (a test's own: register, top up, reports); answers the body. */
    public static String http(String path, String post) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + PORT + path).openConnection();
        // With no body this is a GET; setDoOutput turns it into a POST.
        if (post != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw, which fails the caller.
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Draws every window the app shows (the activity and the SDK's overlays) into one PNG. */
    public static File screenshot(String name) throws Exception {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        View first = views.get(0);
        // The first window sets the canvas size, at least 1x1 because a zero-sized bitmap can't be
        // made.
        Bitmap bmp = Bitmap.createBitmap(Math.max(first.getWidth(), 1), Math.max(first.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        for (View v : views) {
            if (v.getVisibility() != View.VISIBLE) continue;
            int[] at = new int[2];
            // Each window is drawn at its own screen position.
            v.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            v.draw(canvas);
            canvas.restore();
        }
        // Writing throws when target/ doesn't exist.
        File out = new File("target", name + ".png");
        try (FileOutputStream f = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, f); }
        Log.i("AppRun", "screenshot " + out.getAbsolutePath());
        return out;
    }
}
