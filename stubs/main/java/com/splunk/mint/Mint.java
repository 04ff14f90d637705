// Stand-in for Splunk Mint crash reporting (a reporting service, not rebuilt): writes to the log.
package com.splunk.mint;

import android.util.Log;

public final class Mint {
    private static final String TAG = "Mint";

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
    }

    public static void logExceptionMessage(String key, String message, Exception e) {
        Log.e(TAG, key + ": " + message, e);
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
