// Stand-in for the Tencent voice SDK's game wrapper (outside code that can't be had here): keeps the
// activity and logs each call; there is no voice library to load.
package com.tencent.av.wrapper;

import android.app.Activity;
import android.util.Log;

public class OpensdkGameWrapper {
    private static final String TAG = "OpensdkGameWrapper";

    private final Activity mActivity;

    public static void loadSdkLibrary() {
        Log.i(TAG, "loadSdkLibrary");
    }

    public OpensdkGameWrapper(Activity activity) {
        mActivity = activity;
    }

    public void initOpensdk() {
        Log.i(TAG, "initOpensdk for " + mActivity.getClass().getSimpleName());
    }
}
