/*
 * Starts the crash-report library and records that it has been started.
 */
package com.meltafen.utils;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

public class Comm_Bugly {
    /**
     * Set once the crash report has been initialised.
     */
    public static boolean isConfig = false;

    public static void initCrashReport(Context context, String appId, CrashReport.UserStrategy strategy) {
        // The false argument turns off the library's debug mode.
        CrashReport.initCrashReport(context, appId, false, strategy);
        // Set only after the init call returns, so a throwing init leaves it false.
        isConfig = true;
    }
}
