// Stand-in for the XM log SDK's activity-log bean (outside code that can't be had here).
package com.xm.xmlog.bean;

public class XMActivityBean {
    private String actentryid = "";
    private String entrytype = "";
    private String actid = "";
    private String subactid = "";
    private String materialid = "";
    private String type = "";

    @Override
    public String toString() {
        return "actentryid=" + actentryid + " entrytype=" + entrytype + " actid=" + actid
                + " subactid=" + subactid + " materialid=" + materialid + " type=" + type;
    }

    public static class Builder {
        private final XMActivityBean bean = new XMActivityBean();

        public Builder setActentryid(String actentryid) {
            bean.actentryid = actentryid;
            return this;
        }

        public Builder setEntrytype(String entrytype) {
            bean.entrytype = entrytype;
            return this;
        }

        public Builder setActid(String actid) {
            bean.actid = actid;
            return this;
        }

        public Builder setSubactid(String subactid) {
            bean.subactid = subactid;
            return this;
        }

        public Builder setMaterialid(String materialid) {
            bean.materialid = materialid;
            return this;
        }

        public Builder setType(String type) {
            bean.type = type;
            return this;
        }

        public XMActivityBean build() {
            return bean;
        }
    }
}
