// Stand-in for the cocos2d-x engine's GL surface view (outside code that can't be had here): a plain view
// whose queued events run in order on one "GL" thread of its own; nothing is drawn.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends View {
    static volatile Cocos2dxGLSurfaceView sInstance = null;

    private final ExecutorService mGLThread = newGLThread();

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public void queueEvent(Runnable r) {
        mGLThread.execute(r);
    }

    static ExecutorService newGLThread() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "GL");
            t.setDaemon(true);
            return t;
        });
    }
}
