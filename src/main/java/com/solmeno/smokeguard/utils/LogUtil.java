/*
 * Sends every app log line at debug level under one tag, so the app's output can be filtered
 * together.
 */
package com.solmeno.smokeguard.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "SmokeGuard";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
