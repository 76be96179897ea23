// Stand-in for the cocos2d-x engine's helper (outside code that can't be had here): the OBB version fields
// and runOnGLThread, which queues on the current GL surface view's thread (a shared "GL" thread before one exists).
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;

public class Cocos2dxHelper {
    public static int sObbMainVersion = 0;
    public static int sObbPatchVersion = 0;

    private static ExecutorService sSharedGLThread = null;

    public static void runOnGLThread(Runnable r) {
        Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.sInstance;
        if (view != null) {
            view.queueEvent(r);
            return;
        }
        synchronized (Cocos2dxHelper.class) {
            if (sSharedGLThread == null) {
                sSharedGLThread = Cocos2dxGLSurfaceView.newGLThread();
            }
        }
        sSharedGLThread.execute(r);
    }
}
