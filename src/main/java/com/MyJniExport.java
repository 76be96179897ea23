/*
 * Static holders for an application context and the current activity, assigned and read by other
 * code.
 */
package com;

import android.app.Activity;
import android.content.Context;

public class MyJniExport {
    public static Context s_context;
    public static Activity s_currentActivity;
}
