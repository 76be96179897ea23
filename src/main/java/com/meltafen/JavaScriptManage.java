/*
 * Keeps the context and WebView passed in at construction, with no other state.
 */
package com.meltafen;

import android.content.Context;
import android.webkit.WebView;

/**
 * <p>网页 JS 交互对象，以 "Android_JSM" 注册到 WebView</p>
 */
public class JavaScriptManage {
    private Context mContext;
    private WebView mWebView;

    public JavaScriptManage(Context context, WebView webView) {
        mContext = context;
        mWebView = webView;
    }
}
