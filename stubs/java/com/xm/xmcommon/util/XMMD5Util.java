// Stand-in for the XM common SDK's MD5 util (outside code that can't be had here).
package com.xm.xmcommon.util;

import java.security.MessageDigest;

public class XMMD5Util {
    // The middle 16 characters of the lower-case MD5 hex.
    public static String parseStrToMd5L16(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(8, 24);
        } catch (Exception e) {
            return "";
        }
    }
}
