/*
 * Wraps android.util.Log under one tag with two independent switches, both off at start: d, e and
 * w print only after enableLogging turned them on, while the internal variants follow
 * enableInternalLogging. Messages sent while a switch is off are dropped, not buffered.
 */
package eu.pellavio.sdk.utils;

import android.util.Log;

public class SBLogger {

    private static final String LOG_TAG = "PellaVioSDK";

    /**
     * Static, so one call changes logging for the whole process.
     */
    private static boolean ENABLE_DEBUG = false;
    private static boolean ENABLE_INTERNAL_DEBUG = false;

    public static void enableLogging(boolean shouldEnableLogging) {
        ENABLE_DEBUG = shouldEnableLogging;
    }

    public static void enableInternalLogging(boolean shouldEnableLogging) {
        ENABLE_INTERNAL_DEBUG = shouldEnableLogging;
    }

    public static void d(String message) {
        if(ENABLE_DEBUG) {
            Log.d(LOG_TAG, message);
        }
    }

    public static void internalD(String message) {
        if(ENABLE_INTERNAL_DEBUG) {
            Log.d(LOG_TAG, message);
        }
    }

    public static void e(String message) {
        if(ENABLE_DEBUG) {
            Log.e(LOG_TAG, message);
        }
    }

    public static void internalE(String message) {
        if(ENABLE_INTERNAL_DEBUG) {
            Log.e(LOG_TAG, message);
        }
    }

    public static void w(String message) {
        if(ENABLE_DEBUG) {
            Log.w(LOG_TAG, message);
        }
    }

    public static void internalW(String message) {
        if(ENABLE_INTERNAL_DEBUG) {
            Log.w(LOG_TAG, message);
        }
    }

}
