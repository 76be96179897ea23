// Stand-in for the XM common SDK's storage manager (outside code that can't be had here): reads the app's
// SharedPreferences file "xm_common".
package com.xm.xmcommon.business.storage;

import android.content.Context;

import com.xm.xmcommon.base.XMGlobal;

public class XMCommonSpManager {
    private static final XMCommonSpManager mInstance = new XMCommonSpManager();

    public static XMCommonSpManager getInstance() {
        return mInstance;
    }

    public String getString(String key, String def) {
        return XMGlobal.getContext().getSharedPreferences("xm_common", Context.MODE_PRIVATE).getString(key, def);
    }
}
