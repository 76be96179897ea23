package org.selsarex.java;

/**
 * Expansion (OBB) files of this build: it ships none.
 */
public class ObbConstant {
    public static class XAPKFile {
        public int mFileVersion;
    }

    /**
     * Empty array: code looping over expansion files finds nothing.
     */
    public static final XAPKFile[] SGAPKS = {};
}
