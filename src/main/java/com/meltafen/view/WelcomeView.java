/*
 * Welcome screen for a signed-in user: it shows the masked user name and wires three buttons to
 * the WelcomeCallback. Play closes all views and reports "InGame", while the sign-in-other button
 * reports "ReLogin" without closing anything. The account button builds a query URL from AppConfig
 * and the user map and opens it in SDKBrowserView.
 */
package com.meltafen.view;

import android.content.Context;
import android.view.View;

import com.meltafen.AppConfig;
import com.meltafen.GMInterface;

import java.util.Map;

public class WelcomeView extends SDKBaseView {
    private GMInterface.WelcomeCallback _cb;
    private Map<String, String> _user;
    public int TimeSecond = 4;

    public WelcomeView(Context context, Map<String, String> userinfo, GMInterface.WelcomeCallback cb) {
        super(context, "sdk_welcomeview", false, false, false, "tipdialog_anim");
        super.show();
        _cb = cb;
        _user = userinfo;
        BtnEvent();
    }

    private void BtnEvent() {
        String usernametxt = disUserName(_user.get("UserName"));
        this.getTextView("txtusername").setText(usernametxt);
        this.setOnClick("btnPlay", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelcomeView.this.closeAll();
                _cb.onAction("InGame");
            }
        });
        this.setOnClick("btnSiginOther", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _cb.onAction("ReLogin");
            }
        });
        this.setOnClick("btnUserManage", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device locale's language goes into the Lang parameter, with "en" used when
                // it is null.
                String language = mContext.getResources().getConfiguration().locale.getLanguage();
                if (language == null)
                    language = "en";
                // With domain D the base is D/Main, which has no "?", so one is appended; every
                // parameter then starts with "&", giving D/Main?&TypeId=...&GameId=....
                String url = String.format("%s/Main", AppConfig.init().getAppUserDomain());
                int pos = url.indexOf("?");
                if (pos == -1)
                    url += "?";
                // TypeId and UserKey are added only when the user map is non-empty and holds those
                // keys.
                if (_user != null && _user.size() > 0) {
                    if (_user.containsKey("RegType")) {
                        url += "&TypeId=" + _user.get("RegType");
                    }
                }
                url += "&GameId=" + AppConfig.init().getGameId();
                url += "&SystemId=" + AppConfig.init().getSystemId();
                url += "&AdsId=0";
                if (_user != null && _user.size() > 0) {
                    if (_user.containsKey("UserKey")) {
                        url += "&UserKey=" + _user.get("UserKey");
                    }
                }
                url += "&Lang=" + language;
                url += "&ChannelId=" + AppConfig.init().get("ChannelId");
                url += "&isHeader=0";
                // _t carries the current time in milliseconds, so each opened URL differs from the
                // previous one.
                url += "&_t=" + System.currentTimeMillis();
                if (url.length() == 0)
                    return;
                // Closing the browser triggers no action here.
                GMInterface.SDKBrowserCallback browserCallback = new GMInterface.SDKBrowserCallback() {
                    @Override
                    public void onClose() {
                    }
                };
                new SDKBrowserView(mContext, url, browserCallback);
            }
        });
    }

    /**
     * Keeps the first and last three characters around seven asterisks, so "player123" becomes
     * "pla*******123". The name needs at least three characters, and names of three to five
     * characters show overlapping letters: "abcd" becomes "abc*******bcd".
     */
    private String disUserName(String username) {
        String str = username;
        int len = str.length();
        str = str.substring(0, 3) + "*******" + str.substring(len - 3, len);
        return str;
    }
}
