/*
 * Application class: runs the SDK application's start-up, then initialises CommonFunction with the
 * launcher icon resource.
 */
package org.selsarex.java;

import com.meltafen.SDKApp;
import com.torbedor.fknnh.R;
import com.tornetia.res.CommonFunction;

public class RescueGirlApp extends SDKApp {
    @Override
    public void onCreate() {
        super.onCreate();
        CommonFunction.InitOnApplication(this, R.drawable.ic_launcher);
    }
}
