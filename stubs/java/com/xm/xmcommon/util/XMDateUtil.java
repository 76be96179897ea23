// Stand-in for the XM common SDK's date util (outside code that can't be had here).
package com.xm.xmcommon.util;

import java.util.TimeZone;

public class XMDateUtil {
    // The default zone's current offset, e.g. "GMT+08:00".
    public static String getCurrentTimeZone() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        int abs = Math.abs(minutes);
        return String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", abs / 60, abs % 60);
    }
}
