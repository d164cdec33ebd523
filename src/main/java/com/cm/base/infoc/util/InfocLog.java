/*
 * Sends all library logging to android.util.Log under one tag, with the stack trace kept for
 * exceptions.
 */
package com.cm.base.infoc.util;

import android.util.Log;

public final class InfocLog {
    private static final String TAG = "infoc";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, t.toString(), t);
    }
}
