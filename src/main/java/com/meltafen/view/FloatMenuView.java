/*
 * Fills the floating menu panel with up to five entries (web page, user management, payment,
 * customer service, a group link). Each entry is shown only when its AppConfig switch equals 1 and
 * is hidden otherwise. The constructor shows the view first, then reads AppConfig and AppData,
 * then binds the listeners. Most entries build a URL from the configured address plus the current
 * login's RegType and UserKey, the game and system ids, the language and the channel, and open it
 * with comm.OpenMethodBrowser; user management opens its URL in SDKBrowserView instead. Closing
 * the panel brings the floating button back.
 */
package com.meltafen.view;

import android.content.Context;
import android.view.View;

import com.meltafen.AppConfig;
import com.meltafen.AppData;
import com.meltafen.comm;
import com.meltafen.utils.PlatformAPI;
import com.meltafen.utils.Users;
import com.meltafen.utils.module.FloatMenuButton;

import java.util.Map;

public class FloatMenuView extends SDKBaseView {
    private AppConfig _appConfig;
    private AppData _appData;
    public FloatMenuView(final Context context) {
        super(context,"sdk_floatmenuview",false,false,true);
        // The view is shown before the fields below are assigned and before any click listener is
        // bound.
        super.show();
        _appConfig = new AppConfig(context);
        _appData = new AppData(context);
        BtnEvent();
    }

    private void BtnEvent() {
        // A value other than 1 hides the whole layout_Home row instead of leaving the button
        // without a listener.
        if (_appConfig.getOpenFloatMenu_Web() == 1) {
            setOnClick("btnWeb", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final String inputURL = _appConfig.getOpenFloatMenu_WebURL();

                    // An empty configured address makes the button do nothing.
                    if (inputURL.length() == 0)
                        return;

                    // A key missing from this map is appended as the text "null" by string
                    // concatenation.
                    final Map<String, String> keys = Users.init().getCurrentLogin("");
                    final String Lang;
                    // Falls back to "en" only when getLanguage() returns null; an empty language
                    // code is passed through as it is.
                    String GetLang = mContext.getResources().getConfiguration().locale.getLanguage();
                    if (GetLang == null) {
                        Lang = "en";
                    } else {
                        Lang = GetLang;
                    }

                    // A '?' is added only when none is present, and every parameter starts with
                    // '&'. An address "Help" therefore becomes "Help?&TypeId=...&GameId=...",
                    // while an address that already has a query keeps it and gains the parameters
                    // after it. The final _t is the current time in milliseconds, so each click
                    // gives a different URL.
                    String URL = inputURL.indexOf("?") == -1 ? inputURL + "?" : inputURL;
                    URL += "&TypeId=" + keys.get("RegType");
                    URL += "&GameId=" + _appConfig.getGameId();
                    URL += "&SystemId=" + _appConfig.getSystemId();
                    URL += "&UserKey=" + keys.get("UserKey");
                    URL += "&Lang=" + Lang;
                    URL += "&ChannelId=" + _appConfig.get("ChannelId");
                    URL += "&isHeader=0";
                    URL += "&_t=" + System.currentTimeMillis();
                    comm.OpenMethodBrowser(mContext, URL);
                }
            });
        } else {
            getLinearLayout("layout_Home").setVisibility(View.GONE);
        }

        if (_appConfig.getOpenFloatMenu_User() == 1) {
            setOnClick("btnUserManage", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String Lang;
                    String GetLang = mContext.getResources().getConfiguration().locale.getLanguage();
                    if (GetLang == null) {
                        Lang = "en";
                    } else {
                        Lang = GetLang;
                    }

                    // The address is the configured user domain followed by /Main. Unlike the web
                    // entry, it adds AdsId=0 and opens in SDKBrowserView rather than through
                    // comm.OpenMethodBrowser.
                    String inputURL = String.format("%s/Main",
                            _appConfig.getAppUserDomain());

                    final Map<String, String> keys = Users.init().getCurrentLogin("");
                    String URL = inputURL.indexOf("?") == -1 ? inputURL + "?" : inputURL;
                    URL += "&TypeId=" + keys.get("RegType");
                    URL += "&GameId=" + _appConfig.getGameId();
                    URL += "&SystemId=" + _appConfig.getSystemId();
                    URL += "&AdsId=" + 0;
                    URL += "&UserKey=" + keys.get("UserKey");
                    URL += "&Lang=" + Lang;
                    URL += "&ChannelId=" + _appConfig.get("ChannelId");
                    URL += "&isHeader=0";
                    URL += "&_t=" + System.currentTimeMillis();
                    inputURL = URL;

                    if (inputURL.length() == 0)
                        return;

                    new SDKBrowserView(mContext, inputURL);
                }
            });
        } else {
            getLinearLayout("layout_User").setVisibility(View.GONE);
        }

        if (_appConfig.getOpenFloatMenu_Payment() == 1) {
            setOnClick("btnPayment", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PlatformAPI builds the complete payment URL; an empty result means nothing
                    // opens.
                    final String Url = new PlatformAPI(mContext).BuildPayUrl_FloatMenuCall();
                    if (Url.length() == 0)
                        return;
                    comm.OpenMethodBrowser(mContext, Url);
                }
            });
        } else {
            getLinearLayout("layout_Payment").setVisibility(View.GONE);
        }

        if (_appConfig.getOpenFloatMenu_CustomerService() == 1) {
            setOnClick("btnCustomerService", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String Url = _appConfig.getOpenFloatMenu_CustomerServiceURL();
                    if (Url.length() == 0)
                        return;

                    // Addresses containing facebook.com are opened unchanged; any other address
                    // gets the same login, game and language parameters as the web entry.
                    if (!Url.contains("facebook.com")) {
                        final Map<String, String> keys = Users.init().getCurrentLogin("");
                        final String Lang;
                        String GetLang = mContext.getResources().getConfiguration().locale.getLanguage();
                        if (GetLang == null) {
                            Lang = "en";
                        } else {
                            Lang = GetLang;
                        }
                        Url = Url.indexOf("?") == -1 ? Url + "?" : Url;
                        Url += "&TypeId=" + keys.get("RegType");
                        Url += "&GameId=" + _appConfig.getGameId();
                        Url += "&SystemId=" + _appConfig.getSystemId();
                        Url += "&UserKey=" + keys.get("UserKey");
                        Url += "&Lang=" + Lang;
                        Url += "&ChannelId=" + _appConfig.get("ChannelId");
                        Url += "&isHeader=0";
                        Url += "&_t=" + System.currentTimeMillis();
                    }
                    comm.OpenMethodBrowser(mContext, Url);
                }
            });
        } else {
            getLinearLayout("layout_CSC").setVisibility(View.GONE);
        }

        if (_appConfig.getOpenFloatMenu_FBGroup() == 1) {
            setOnClick("btnFacebookGroups", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The group link is opened exactly as configured, with no parameters added.
                    String Url = _appConfig.getOpenFloatMenu_FBGroupURL();
                    if (Url.length() == 0)
                        return;
                    comm.OpenMethodBrowser(mContext, Url);
                }
            });
        } else {
            getLinearLayout("layout_FBGroups").setVisibility(View.GONE);
        }
    }

    @Override
    protected void close() {
        // Both close paths bring the floating button back before the base class closes this view.
        FloatMenuButton.init(mContext).show();
        super.close();
    }

    @Override
    protected void closeAll() {
        FloatMenuButton.init(mContext).show();
        super.closeAll();
    }
}
