// Stand-in for the XM common SDK's custom-param access (outside code that can't be had here).
package com.xm.xmcommon.base;

public class XMParamFade {
    private static final XMCustomParams sCustomParams = new XMCustomParams();

    public static XMCustomParams getCustomParams() {
        return sCustomParams;
    }
}
