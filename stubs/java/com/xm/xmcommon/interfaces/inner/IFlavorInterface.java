// Stand-in for the XM common SDK's flavour interface (outside code that can't be had here).
package com.xm.xmcommon.interfaces.inner;

import android.content.Context;

public interface IFlavorInterface {
    void initGoogleId(Context context);

    String getGoogleId();

    String getAAID();

    String getSdkType();

    String getSmDeviceId();

    String getOAID();

    String getStartingProgram();

    String getAppInfoList();

    void initMdidSdk(Context context);

    void initShumeiSdk(Context context);

    void initAppList(Context context);

    void initSecuritySdk(Context context);
}
