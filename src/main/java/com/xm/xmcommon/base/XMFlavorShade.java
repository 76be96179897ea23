/*
 * Lazily created singleton that reports device identifiers for this build flavor. initGoogleId and
 * getGoogleId both delegate to the static GoogleAdvertisingIdClient, and getSdkType returns the
 * fixed tag "d". The other getters return null and the other init methods are empty, so callers
 * must treat those identifiers as absent.
 */
package com.xm.xmcommon.base;

import android.content.Context;

import com.xm.xmcommon.business.google.GoogleAdvertisingIdClient;
import com.xm.xmcommon.interfaces.inner.IFlavorInterface;

public class XMFlavorShade implements IFlavorInterface {
    private static XMFlavorShade mInstance;

    private XMFlavorShade() {
    }


    /**
     * Double-checked locking: the unlocked check skips synchronization once the instance exists,
     * and the check inside the lock stops two threads that both saw null from each creating one.
     */
    public static XMFlavorShade getInstance() {
        if (mInstance == null) {
            synchronized (XMFlavorShade.class) {
                if (mInstance == null) {
                    mInstance = new XMFlavorShade();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void initGoogleId(Context context) {
        GoogleAdvertisingIdClient.init(context);
    }

    @Override
    public String getGoogleId() {
        return GoogleAdvertisingIdClient.getGoogleAdID();
    }

    @Override
    public String getAAID() {
        return null;
    }

    @Override
    public String getSdkType() {
        return "d";
    }

    @Override
    public String getSmDeviceId() {
        return null;
    }

    @Override
    public String getOAID() {
        return null;
    }

    @Override
    public String getStartingProgram() {
        return null;
    }

    @Override
    public String getAppInfoList() {
        return null;
    }

    @Override
    public void initMdidSdk(Context context) {

    }

    @Override
    public void initShumeiSdk(Context context) {

    }

    @Override
    public void initAppList(Context context) {

    }

    @Override
    public void initSecuritySdk(Context context) {

    }


}
