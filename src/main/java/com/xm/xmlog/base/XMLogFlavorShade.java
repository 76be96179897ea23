/*
 * Lazily created singleton for the logging flavor; its init method is empty, so calling it has no
 * effect in this build.
 */
package com.xm.xmlog.base;

import com.xm.xmlog.interfaces.ILogFlavorInterface;

public class XMLogFlavorShade implements ILogFlavorInterface {
    private static XMLogFlavorShade mInstance;

    private XMLogFlavorShade() {
    }


    /**
     * The lock is taken only while no instance exists yet.
     */
    public static XMLogFlavorShade getInstance() {
        if (mInstance == null) {
            synchronized (XMLogFlavorShade.class) {
                if (mInstance == null) {
                    mInstance = new XMLogFlavorShade();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void init() {
    }
}
