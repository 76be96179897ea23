// Stand-in for the XM common SDK's manager (outside code that can't be had here): preInit keeps the app and
// config in XMGlobal, init marks the SDK initialised and starts the Google advertising id look-up.
package com.xm.xmcommon;

import android.app.Application;
import android.util.Log;

import com.xm.xmcommon.base.XMFlavorShade;
import com.xm.xmcommon.base.XMGlobal;

public class XMCommonManager {
    private static final String TAG = "XMCommonManager";
    private static final XMCommonManager mInstance = new XMCommonManager();

    public static XMCommonManager getInstance() {
        return mInstance;
    }

    public void preInit(Application application, XMCommonConfig config) {
        XMGlobal.preInit(application, config.getAppTypeId(), config.getAppQid());
        Log.i(TAG, "preInit apptypeid=" + config.getAppTypeId() + " appqid=" + config.getAppQid());
    }

    public void init() {
        XMGlobal.setSdkInit();
        XMFlavorShade.getInstance().initGoogleId(XMGlobal.getContext());
        Log.i(TAG, "init");
    }
}
