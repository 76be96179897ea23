// Stand-in for the XM common SDK's user custom params (outside code that can't be had here): nothing in the
// app sets them, so every value is empty.
package com.xm.xmcommon.base;

import java.util.HashMap;
import java.util.Map;

public class XMCustomParams {
    public String getLoginToken() {
        return "";
    }

    public String getAccid() {
        return "";
    }

    public String getMuid() {
        return "";
    }

    public boolean isVisitor() {
        return false;
    }

    public String getMobile() {
        return "";
    }

    public String getSex() {
        return "";
    }

    public String getBirthday() {
        return "";
    }

    public String getRegisterTime() {
        return "";
    }

    public String getUserType() {
        return "";
    }

    public Map<String, String> getExtraUserInfoMap() {
        return new HashMap<>();
    }
}
