/*
 * Forwards a runnable to the Cocos2d-x helper so that it runs on the GL thread.
 */
package com;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MyUtility {
    public static void RunOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
}
