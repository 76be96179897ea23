// Stand-in for the XM common SDK's config (outside code that can't be had here): holds the app type id and qid.
package com.xm.xmcommon;

public class XMCommonConfig {
    private String appTypeId = "";
    private String appQid = "";

    public String getAppTypeId() {
        return appTypeId;
    }

    public String getAppQid() {
        return appQid;
    }

    public static class Builder {
        private final XMCommonConfig config = new XMCommonConfig();

        public Builder setAppTypeId(String appTypeId) {
            config.appTypeId = appTypeId;
            return this;
        }

        public Builder setAppQid(String appQid) {
            config.appQid = appQid;
            return this;
        }

        public XMCommonConfig build() {
            return config;
        }
    }
}
