// Stand-in for the game engine's file helper (outside code that can't be had here): copies a file and
// removes a file or folder tree; failures are logged, never thrown.
package org.cocos2dx.lib;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static void copyTo(File dest, File src) {
        try {
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.e(TAG, "copyTo " + src + " -> " + dest + " failed: " + e.getMessage());
        }
    }

    public static void removeDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                removeDir(child);
            }
        }
        if (!dir.delete()) {
            Log.e(TAG, "removeDir could not delete " + dir);
        }
    }
}
