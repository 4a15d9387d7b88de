// Stand-in for the ad service: it loads no ads.
package com.mivorio.dev396765.app377067;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ads and leaves the ad area empty.
 */
public final class AdManager {
    private static final String TAG = "AdManager";

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        Log.i(TAG, "no ad loaded for " + activity.getClass().getSimpleName());
    }

    public static void reset() {
        Log.i(TAG, "reset");
    }
}
