/*
 * Shows the privacy-consent screen: the constructor displays the base view, keeps the callback and
 * loads the configured privacy page, with a language parameter, into the layout's WebView.
 * OpenWebView is also exposed to page scripts as "Android". It runs on the main thread and loads
 * only http(s) URLs whose host matches the configured privacy URL; any other URL goes to an
 * external viewer. Tapping the agree button initializes the two logging managers, records a flag,
 * calls the callback's Agree and closes the view.
 */
package com.meltafen.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.GMInterface;
import com.meltafen.JavaScriptManage;
import com.meltafen.Res;
import com.xm.xmcommon.XMCommonManager;
import com.xm.xmlog.XMLogManager;

import java.util.Locale;

public class PrivacyWebView extends SDKBaseView {

    private GMInterface.PrivacyCallback _cb;
    private WebView _webView;

    public PrivacyWebView(Context context, GMInterface.PrivacyCallback cb) {
        super(context, "activity_privacy_web_view", false, false, false);
        show();
        // The callback must be stored before the click listener is registered, because that
        // listener calls it.
        _cb = cb;
        InitControl();
    }

    private void InitControl() {
        String country = Locale.getDefault().getCountry();
        // "CN" becomes zh_cn, and "TW" or "HK" becomes zh_tw. Any other code, such as "US", keeps
        // its original case, because only the switch key is lowercased.
        switch (country.toLowerCase()) {
            case "cn":
                country = "zh_cn";
                break;
            case "tw":
            case "hk":
                country = "zh_tw";
                break;
        }
        String url = AppConfig.init().getPrivacyURL();
        // With no query, "…/p" becomes "…/p?&lang=zh_cn". An existing query "…/p?x=1" becomes
        // "…/p?x=1&lang=zh_cn".
        if (url.indexOf("?") < 0) {
            url += "?";
        }
        url += "&lang=" + country;
        OpenWebView(url);

        setOnClick("btnAgree",  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Init failures are logged and swallowed, so Agree and close still run.
                try {
                    Log.i("SDK.AppConfigCallback", "==== SDK Log ==== : XMLogManager 初始化");
                    XMCommonManager.getInstance().init();
                    XMLogManager.getInstance().init();
                    Log.i("SDK.AppConfigCallback", "==== SDK Log ==== : XMLogManager 初始化完毕");
                    // The flag is written only when both inits finish without throwing.
                    AppData.init().set("XMCommonManager.init", "1");
                } catch(Exception ex) {
                    Log.e("PrivacyWebView", "=== SDK Log ===:" + ex.getMessage());
                }
                _cb.Agree();
                close();
            }
        });
    }
    /**
     * Returns false for a null URL, a scheme other than http or https, or a missing host on either
     * side. Otherwise it compares hosts case-insensitively against the configured privacy URL.
     */
    private boolean isPrivacyHost(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))) {
            return false;
        }
        String host = uri.getHost();
        String baseHost = Uri.parse(AppConfig.init().getPrivacyURL()).getHost();
        return host != null && baseHost != null && host.equalsIgnoreCase(baseHost);
    }

    /**
     * The NEW_TASK flag lets the activity start from a non-Activity context. Failures, such as no
     * handler for the URL, are logged rather than thrown.
     */
    private void openExternal(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception ex) {
            Log.e("PrivacyWebView", "=== SDK Log ===:" + ex.getMessage());
        }
    }

    @JavascriptInterface
    public void OpenWebView(String url) {
        // When postIfNotMainThread returns true, it has been handed a lambda that re-invokes this
        // method, so this call stops here.
        if (postIfNotMainThread(() -> OpenWebView(url))) return;
        // Off-host URLs never touch the WebView.
        if (!isPrivacyHost(url)) {
            openExternal(url);
            return;
        }
        _webView = _view.findViewById(Res.Id(mContext, "webView"));
        _webView.requestFocusFromTouch();
        //设置编码
        WebSettings webViewSettings = _webView.getSettings();
        webViewSettings.setDefaultTextEncodingName("utf-8");
        WebSettings settings = _webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 支持内容重新布局
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(false); // 不支持缩放
        settings.setLoadWithOverviewMode(true);
        //启用JavaScript
        _webView.getSettings().setJavaScriptEnabled(true);
        //添加js交互接口类
        JavaScriptManage mJSM = new JavaScriptManage(mContext, _webView);
        // Page scripts get two bridges: JavaScriptManage as "Android_JSM" and this view as
        // "Android", which lets them call OpenWebView.
        _webView.addJavascriptInterface(mJSM, "Android_JSM");
        _webView.addJavascriptInterface(this, "Android");
        //开启DOM storage API 功能
        _webView.getSettings().setDomStorageEnabled(true);
        //开启application Cache功能
        String cacheDirPath = mContext.getCacheDir().getAbsolutePath();
        _webView.getSettings().setAppCachePath(cacheDirPath);
        _webView.getSettings().setAppCacheEnabled(true);
        _webView.loadUrl(url);

        //设置WebViewClient
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isPrivacyHost(url)) {
                    view.loadUrl(url);
                } else {
                    openExternal(url);
                }
                // Returning true in both branches stops the WebView's own navigation. Matching
                // hosts are reloaded explicitly, and every other URL leaves the app.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("OpenWebView", "web onPageStarted");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("OpenWebView", "web onPageFinished");
                super.onPageFinished(view, url);
            }
        });
    }
}
