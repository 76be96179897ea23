package com.meltafen.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of UTF-8 text: decoding accepts wrapped or unwrapped input (the sdk_gmkey setting),
 * encoding gives one line with no line breaks (the Extra sent with a payment).
 */
public class SDKEncrypt1 {

    public static String Base64Decoding(String str) {
        // DEFAULT decoding skips line breaks, so wrapped input is accepted. Malformed input throws
        // IllegalArgumentException.
        return new String(Base64.decode(str, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public static String Base64Encoding(String str) {
        // NO_WRAP keeps the result on one line.
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
