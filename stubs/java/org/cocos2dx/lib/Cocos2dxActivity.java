// Stand-in for the cocos2d-x engine's activity (outside code that can't be had here): loads the game's
// native library named by meta-data android.app.lib_name and shows a plain view where the GL surface would be.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String libName = info.metaData.getString("android.app.lib_name");
            Log.i(TAG, "loadLibrary " + libName);
            System.loadLibrary(libName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Error getting application info", e);
        }
        sContext = this;
        setContentView(onCreateView());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }
}
