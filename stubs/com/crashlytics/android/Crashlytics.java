/*
 * Stand-in for the crash-reporting SDK (an outside service, not rebuilt here): it logs what the
 * app would report.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "Reported exception", throwable);
    }
}
