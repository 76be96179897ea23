// Stand-in for the XM common SDK's security-info delegate (outside code that can't be had here): no security
// SDK runs here, so every value is empty.
package com.xm.xmcommon.business.security;

public class SecurityInfoManagerDelegate {
    public static String isRoot() {
        return "";
    }

    public static String getLastGyroXYZ() {
        return "";
    }

    public static String getThisGyroXYZ() {
        return "";
    }

    public static String getAppInfo() {
        return "";
    }

    public static String getDeviceRestartTime() {
        return "";
    }

    public static String openPassword() {
        return "";
    }

    public static String getBaseStation() {
        return "";
    }
}
