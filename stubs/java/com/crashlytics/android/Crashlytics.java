// Stand-in for the Crashlytics crash reporting SDK (not served by a registry): logs only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = Crashlytics.class.getSimpleName();

    /** Logs a message line. */
    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Exception", throwable);
    }
}
