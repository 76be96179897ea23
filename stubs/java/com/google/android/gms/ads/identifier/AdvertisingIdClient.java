// Stand-in for Google Play services' AdvertisingIdClient (outside code that can't be had here): there are no
// Play services here, so asking for the advertising id always throws GooglePlayServicesNotAvailableException.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException("Google Play services are not available");
    }

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
