// Stand-in for the XM log SDK's manager (outside code that can't be had here): there is no log server, so
// each activity log is written to android.util.Log with the common params.
package com.xm.xmlog;

import android.util.Log;

import com.xm.xmcommon.XMParam;
import com.xm.xmcommon.base.XMGlobal;
import com.xm.xmlog.base.XMLogFlavorShade;
import com.xm.xmlog.bean.XMActivityBean;

public class XMLogManager {
    private static final String TAG = "XMLogManager";
    private static final XMLogManager mInstance = new XMLogManager();

    public static XMLogManager getInstance() {
        return mInstance;
    }

    public void init() {
        XMLogFlavorShade.getInstance().init();
        Log.i(TAG, "init");
    }

    // The IMEI is read afresh for every report, so later reports carry it.
    public void onReadPhoneStatePermissionGranted() {
        Log.i(TAG, "READ_PHONE_STATE granted, sdk init: " + XMGlobal.isSdkInit());
    }

    public void reportActivityLog(XMActivityBean bean) {
        Log.i(TAG, "activity log: " + bean + " common=" + XMParam.getAppCommonParamMap());
    }
}
