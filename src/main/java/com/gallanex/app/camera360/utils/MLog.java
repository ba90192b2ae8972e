/*
 * Sends error and debug messages to the Android log, always under one shared tag.
 */
package com.gallanex.app.camera360.utils;

import android.util.Log;

public class MLog {
    public static final String THETA_TRACE = "RICO_THETA_TRACE";

    public static void e(String msg) {
        Log.e(THETA_TRACE, msg);
    }

    public static void d(String msg) {
        Log.d(THETA_TRACE, msg);
    }
}
