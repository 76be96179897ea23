// Stand-in for the XM common SDK's source-qid manager (outside code that can't be had here): nothing here collects
// this data, so every value is empty.
package com.xm.xmcommon.business.manager;

public class AppSrcqidManager {
    private static final AppSrcqidManager mInstance = new AppSrcqidManager();

    public static AppSrcqidManager getInstance() {
        return mInstance;
    }

    public String getSrcQid() {
        return "";
    }

    public String getSrcPlat() {
        return "";
    }
}
