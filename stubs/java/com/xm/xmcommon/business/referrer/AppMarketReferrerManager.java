// Stand-in for the XM common SDK's market referrer manager (outside code that can't be had here): nothing here collects
// this data, so every value is empty.
package com.xm.xmcommon.business.referrer;

public class AppMarketReferrerManager {
    private static final AppMarketReferrerManager mInstance = new AppMarketReferrerManager();

    public static AppMarketReferrerManager getInstance() {
        return mInstance;
    }

    public String getRefQidInfo() {
        return "";
    }
}
