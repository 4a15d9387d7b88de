// Stand-in for the analytics service the screens report to: it only logs each event.
package com.mivorio.dev396765.app377067;

import android.util.Log;

/**
 * Stand-in for the analytics service the screens report to: it only writes each event to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void logDetail(String category, String action, String detail) {
        Log.i(TAG, "detail " + category + " / " + action + " / " + detail);
    }
}
