// Stand-in for the XM common SDK's location manager (outside code that can't be had here): nothing here collects
// this data, so every value is empty.
package com.xm.xmcommon.business.location;

public class XMLocationManager {
    private static final XMLocationManager mInstance = new XMLocationManager();

    public static XMLocationManager getInstance() {
        return mInstance;
    }

    public String getLng() {
        return "";
    }

    public String getLat() {
        return "";
    }

    public String getProvince() {
        return "";
    }

    public String getCity() {
        return "";
    }

    public String getDistrict() {
        return "";
    }
}
