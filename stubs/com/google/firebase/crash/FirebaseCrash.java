/*
 * Stand-in for Firebase Crash Reporting (com.google.firebase:firebase-crash), which no registry
 * serves and whose servers cannot be had: it writes what the app reports to the log.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "reported", throwable);
    }
}
