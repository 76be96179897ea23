/*
 * Checks runtime permissions and, when any is missing, asks for the whole list and later reports
 * one yes/no to a single pending listener. The activity must pass its permission results on to
 * onRequestPermissionsResult, or the listener is never called.
 */
package com.meltafen.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks for runtime permissions with request code 15862 and reports whether all were granted.
 */
public class PermissionUtils {
    public static final int REQUEST_CODE = 15862;

    private static OnPermissionListener mListener;

    public static void check(Activity activity, String[] permissions, OnPermissionListener listener) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Only one request can be pending; a second check made before the result arrives
                // replaces this listener.
                mListener = listener;
                activity.requestPermissions(permissions, REQUEST_CODE);
                return;
            }
        }
        listener.run(true);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || mListener == null) return;
        OnPermissionListener listener = mListener;
        mListener = null;
        // An empty result array, as a cancelled request gives, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        listener.run(granted);
    }

    public interface OnPermissionListener {
        void run(boolean granted);
    }
}
