/*
 * Shared helpers: HTTP requests on a background thread, posting work to the main thread, and
 * opening URLs through intents. Others edit the query strings of URLs, look up package data such
 * as version code or signing-key hash, and read asset files. getSqliteDBName names the single
 * database file that SqliteBase tables use. Each HTTP call starts its own thread and reports back
 * once through HttpCallback on that thread; callers that touch UI hop through postMainThread.
 */
package com.meltafen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * <p>SDK公共函数</p>
 */
public class comm {
    private static final String TAG = "comm";

    public static String getSqliteDBName(Context ctx) {
        // One database per app, named after the package, for example com.example.game.db.
        return ctx.getPackageName() + ".db";
    }

    /**
     * UTC时间戳（秒）
     */
    public static long getUTCTimeStamp() {
        // Integer division drops the milliseconds, so 1999 ms past a second still counts as that
        // second.
        return System.currentTimeMillis() / 1000;
    }

    public static void Http_GET(final String url, final GMInterface.HttpCallback cb) {
        // A null body is what selects GET inside Http_Request.
        Http_Request(url, null, cb);
    }

    public static void Http_POST(final String url, final String postData, final GMInterface.HttpCallback cb) {
        Http_Request(url, postData, cb);
    }

    /**
     * 在后台线程请求；postData 为 null 时使用 GET。回调也在该线程执行
     */
    private static void Http_Request(final String url, final String postData, final GMInterface.HttpCallback cb) {
        // A new thread per request; there is no pool or queue, so simultaneous requests run in
        // parallel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String body;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // 10-second limits for both connecting and reading, so a stalled server ends
                    // in the catch branch.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // The body must be written before getResponseCode, which sends the request.
                    if (postData != null) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(postData.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    // Only 200 counts as success; a 204 or 302 still reads its body but reports
                    // false.
                    success = code == HttpURLConnection.HTTP_OK;
                    // Codes below 400 read the normal stream, and 400 or above read the error
                    // stream, which can be null, giving "".
                    InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
                    body = in == null ? "" : readText(in);
                } catch (Exception e) {
                    Log.i(TAG, "=== SDK Log ===: Http error " + url + " " + e.getMessage());
                    // On failure the callback gets the exception's text instead of a body.
                    body = e.toString();
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // Called exactly once per request, from this worker thread and outside the try.
                cb.Result(success, body);
            }
        }).start();
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // read returns -1 at end of stream; each pass copies only the len bytes actually read.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        // The body is decoded as UTF-8 whatever charset the server declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void postMainThread(final GMInterface.MainThreadCallback cb) {
        // Posts to the main looper, so cb runs later on the UI thread even when the caller is
        // already there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.run();
            }
        });
    }

    /**
     * 让用户选择打开方式（浏览器或可处理该链接的应用）
     */
    public static void OpenMethodBrowser(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A null title leaves the chooser with the system's default title.
        Intent chooser = Intent.createChooser(intent, null);
        // NEW_TASK lets ctx be a non-activity context, such as the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
    }

    /**
     * 直接交给系统默认的处理程序打开
     */
    public static void OpenDefaultBrowser(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * 去除值为空的参数
     */
    public static String removeNullParam(String url) {
        // Keeps only "name=value" pairs with a non-empty name and value; for "a?x=1&y=&z" the
        // result is "a?x=1". "y=" fails eq < length-1 (1 < 1), and "z" has no "=", so eq is -1.
        int index = url.indexOf("?");
        if (index == -1) return url;
        List<String> params = new ArrayList<>();
        for (String param : url.substring(index + 1).split("&")) {
            int eq = param.indexOf("=");
            if (eq > 0 && eq < param.length() - 1) {
                params.add(param);
            }
        }
        // If every parameter is dropped, the "?" goes too and only the base part is left.
        return joinParams(url.substring(0, index), params);
    }

    /**
     * 去除重复的参数，保留第一个
     */
    public static String removeRepeatParam(String url) {
        // Keeps the first occurrence of each parameter name; for example "a?x=1&x=2&y" becomes
        // "a?x=1&y".
        int index = url.indexOf("?");
        if (index == -1) return url;
        Set<String> names = new HashSet<>();
        List<String> params = new ArrayList<>();
        for (String param : url.substring(index + 1).split("&")) {
            // Skips empty pieces from doubled or trailing "&".
            if (param.length() == 0) continue;
            int eq = param.indexOf("=");
            String name = eq == -1 ? param : param.substring(0, eq);
            // Set.add returns false for a name already seen, which drops the repeat.
            if (names.add(name)) {
                params.add(param);
            }
        }
        return joinParams(url.substring(0, index), params);
    }

    private static String joinParams(String base, List<String> params) {
        // An empty list returns the base without a dangling "?".
        if (params.size() == 0) return base;
        return base + "?" + String.join("&", params);
    }

    public static boolean checkApk(Context ctx, String packageName) {
        try {
            // Throws NameNotFoundException when no package with that name is installed.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 签名证书的 SHA 摘要（Base64），即 Facebook 的 key hash
     */
    public static String getKeyHash(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // Returns on the first signature, so only one certificate is hashed; an empty array
            // falls through to "".
            for (Signature signature : info.signatures) {
                // The "SHA" algorithm name resolves to SHA-1 in the standard Java providers.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.i(TAG, "=== SDK Log ===: getKeyHash error " + e.getMessage());
        }
        return "";
    }

    public static String getAssetsFile(Context ctx, String assetPath) {
        try {
            // readText closes the asset stream once it has read it.
            return readText(ctx.getAssets().open(assetPath));
        } catch (IOException e) {
            Log.i(TAG, "=== SDK Log ===: getAssetsFile error " + assetPath);
            return "";
        }
    }

    public static String getAppName(Context ctx) {
        // The label as shown in the launcher, resolved from the label resource or the raw string.
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    public static String randomStr(int length, String alphabet) {
        // An empty alphabet makes nextInt(0) throw IllegalArgumentException unless length is 0.
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    public static int getAppVersionCode(Context ctx) {
        try {
            // Gives 0 if the lookup fails.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
