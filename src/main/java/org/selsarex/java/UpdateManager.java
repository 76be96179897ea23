/*
 * Keeps the Context it is built with and does nothing more.
 */
package org.selsarex.java;

import android.content.Context;

public class UpdateManager {
    private Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
    }
}
