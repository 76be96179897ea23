// Stand-in for the XM common SDK's global state (outside code that can't be had here): the app, its
// type id and qid, and version and install times read from the PackageManager.
package com.xm.xmcommon.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XMGlobal {
    private static Application sApplication;
    private static String sAppTypeId = "";
    private static String sAppQid = "";
    private static volatile boolean sSdkInit = false;

    public static void preInit(Application application, String appTypeId, String appQid) {
        sApplication = application;
        sAppTypeId = appTypeId;
        sAppQid = appQid;
    }

    public static void setSdkInit() {
        sSdkInit = true;
    }

    public static boolean isSdkInit() {
        return sSdkInit;
    }

    public static Context getContext() {
        return sApplication;
    }

    public static String getAppTypeId() {
        return sAppTypeId;
    }

    public static String getAppQid() {
        return sAppQid;
    }

    // Only one qid is configured here, so the clean qid is the qid itself.
    public static String getCleanAppQid() {
        return sAppQid;
    }

    public static String getAppVer() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getAppVerInt() {
        PackageInfo info = packageInfo();
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    // The app has a single version; the "small" version is the same versionName/versionCode.
    public static String getAppSmallVer() {
        return getAppVer();
    }

    public static String getAppSmallVerInt() {
        return getAppVerInt();
    }

    public static String getInstallDate() {
        PackageInfo info = packageInfo();
        return info == null ? "" : new SimpleDateFormat("yyMMdd").format(new Date(info.firstInstallTime));
    }

    public static long getAppLastInstallTime() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.lastUpdateTime;
    }

    private static PackageInfo packageInfo() {
        try {
            return sApplication.getPackageManager().getPackageInfo(sApplication.getPackageName(), 0);
        } catch (Exception e) {
            Log.w("XMGlobal", "package info: " + e);
            return null;
        }
    }
}
