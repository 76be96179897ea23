/*
 * Full-screen in-app browser overlay with its close button hidden. The only exit wired here is the
 * web view's own close listener, which pops the overlay and notifies the optional callback.
 * OpenWebView configures the embedded SDKWebView, exposes two JavaScript bridges, and keeps
 * navigation on the starting URL's host while other hosts go to the system browser. Because this
 * object is registered as the "Android" bridge, page script can call OpenWebView again, and those
 * calls are reposted to the main thread.
 */
package com.meltafen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltafen.GMInterface;
import com.meltafen.JavaScriptManage;
import com.meltafen.Res;
import com.meltafen.utils.module.SDKWebView;

public class SDKBrowserView extends SDKBaseView {

    private SDKWebView _webView;
    private GMInterface.SDKBrowserCallback _cb;

    public SDKBrowserView(Context context, String url) {
        this(context, url,null);
    }

    public SDKBrowserView(Context context, String url,GMInterface.SDKBrowserCallback cb) {
        // canBack and canClose are both false, so the layout's close button is hidden and
        // outside-touch closing stays off.
        super(context, "sdk_browser", false, false);
        super.show();

        _cb = cb;
        OpenWebView(url);
    }

    @JavascriptInterface
    public void OpenWebView(String url) {
        if (postIfNotMainThread(() -> OpenWebView(url))) return;
        // Each call reuses the same web view from this layout, reapplies the settings and
        // registers both bridges again before loading the new url.
        _webView = _view.findViewById(Res.Id(mContext, "webView"));
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.requestFocusFromTouch();
        _webView.getSettings().setDefaultTextEncodingName("utf-8");
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//支持内容重新布局

        webSettings.setAllowFileAccess(false); //不允许访问文件
        webSettings.setSupportZoom(false); //不支持缩放
        webSettings.setLoadWithOverviewMode(true);//缩放至屏幕的大小

        _webView.getSettings().setJavaScriptEnabled(true);
        JavaScriptManage javaScriptManage = new JavaScriptManage(mContext, _webView );
        _webView.addJavascriptInterface(javaScriptManage, "Android_JSM");
        _webView.addJavascriptInterface(this, "Android");

        _webView.getSettings().setDomStorageEnabled(true);

        // 开启 Application Caches 功能
        _webView.getSettings().setAppCacheMaxSize(8*1024*1024);
        // The cache limit set above is 8 * 1024 * 1024 = 8,388,608 bytes, stored under the app's
        // cache directory.
        String cacheDirPath = mContext.getCacheDir().getAbsolutePath();
        _webView.getSettings().setAppCachePath(cacheDirPath);
        _webView.getSettings().setAllowFileAccess(true);
        _webView.getSettings().setAppCacheEnabled(true);
        _webView.loadUrl(url);

        _webView.setWebViewClient(new WebViewClient() {
            // Returns true for every link, so the web view never navigates on its own. A link on
            // the same host as this call's url argument is loaded here, and any other host opens
            // in the system browser.
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                if (!openOtherSite(url, link)) view.loadUrl(link);
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("OpenWebView","web onPageStarted");
                super.onPageStarted(view, url, favicon);
            }


            public void onPageFinished(WebView view, String url) {
                Log.e("OpenWebView","web onPageFinished");
                super.onPageFinished(view, url);
            }
        });

        Log.i("OpenWebView","GMLog: " + url );
        _webView.setCloseListener(new SDKWebView.GMWebBtnCloseListener() {
            @Override
            public void onClick() {
                // The overlay is removed before the callback runs; the callback is null when the
                // two-argument constructor was used.
                close();
                if(_cb !=null){
                    _cb.onClose();
                }
            }
        });
    }
}
