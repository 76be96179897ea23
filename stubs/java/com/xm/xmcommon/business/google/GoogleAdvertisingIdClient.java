// Stand-in for the XM common SDK's Google advertising id client (outside code that can't be had here): asks
// Play services' AdvertisingIdClient on a background thread and keeps "" when that fails.
package com.xm.xmcommon.business.google;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GoogleAdvertisingIdClient {
    private static volatile String sGoogleAdId = "";

    public static void init(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info != null && info.getId() != null) {
                        sGoogleAdId = info.getId();
                    }
                } catch (Exception e) {
                    Log.w("GoogleAdvertisingId", "no advertising id: " + e);
                }
            }
        }).start();
    }

    public static String getGoogleAdID() {
        return sGoogleAdId;
    }
}
