// Stand-in for the AppsFlyer SDK 5.x (outside code that can't be had here): keeps and logs what it is given;
// nothing is sent and no conversion data ever arrives.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The setters only keep values to print in the startTracking and trackEvent log lines, and the
 * conversion listener kept by init is never called.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private String mImei;
    private String mAndroidId;
    private String mDevKey;
    private AppsFlyerConversionListener mConversionListener;
    private String mCustomerUserId;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public void setImeiData(String imei) {
        mImei = imei;
        Log.i(TAG, "setImeiData " + imei);
    }

    public void setAndroidIdData(String androidId) {
        mAndroidId = androidId;
        Log.i(TAG, "setAndroidIdData " + androidId);
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        mDevKey = devKey;
        mConversionListener = listener;
        Log.i(TAG, "init devKey=" + devKey);
    }

    public void startTracking(Context context) {
        Log.i(TAG, "startTracking devKey=" + mDevKey + " imei=" + mImei + " androidId=" + mAndroidId);
    }

    public void setCustomerUserId(String id) {
        mCustomerUserId = id;
        Log.i(TAG, "setCustomerUserId " + id);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues + " customerUserId=" + mCustomerUserId);
    }
}
