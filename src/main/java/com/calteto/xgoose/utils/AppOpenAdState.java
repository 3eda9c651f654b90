/*
 * Records, for the whole process, when an app-open ad was last shown, as
 * SystemClock.elapsedRealtime milliseconds; 0 means none yet.
 */
package com.calteto.xgoose.utils;

import android.os.SystemClock;

public final class AppOpenAdState {
    private static volatile long lastShownAtElapsedRealtime = 0L;

    private AppOpenAdState() {
    }

    public static void markShown() {
        lastShownAtElapsedRealtime = SystemClock.elapsedRealtime();
    }

    public static long getLastShownAtElapsedRealtime() {
        return lastShownAtElapsedRealtime;
    }
}
