// Stand-in for Tencent Bugly's CrashReport (outside code that can't be had here): keeps and logs the
// strategy it is given; no crash is reported anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * In this stub initCrashReport only logs its arguments and the strategy's toString and installs no
 * crash handler, unlike Bugly.
 */
public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        Log.i(TAG, "initCrashReport appId=" + appId + " debug=" + isDebug + " " + strategy);
    }

    public static class UserStrategy {
        private String mAppChannel;
        private String mAppVersion;
        private String mAppPackageName;
        private String mDeviceId;

        public UserStrategy(Context context) {
        }

        public void setAppChannel(String appChannel) {
            mAppChannel = appChannel;
        }

        public void setAppVersion(String appVersion) {
            mAppVersion = appVersion;
        }

        public void setAppPackageName(String appPackageName) {
            mAppPackageName = appPackageName;
        }

        public void setDeviceID(String deviceId) {
            mDeviceId = deviceId;
        }

        @Override
        public String toString() {
            return "channel=" + mAppChannel + " version=" + mAppVersion + " package=" + mAppPackageName
                    + " deviceId=" + mDeviceId;
        }
    }
}
