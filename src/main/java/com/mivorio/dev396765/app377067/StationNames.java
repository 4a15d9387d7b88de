package com.mivorio.dev396765.app377067;

import android.app.Activity;
import android.content.Context;

/**
 * The station name a screen shows and shares when it has nothing more specific.
 */
public final class StationNames {
    private StationNames() {
    }

    /**
     * The station's name: the screen's title, or the app's name outside a screen.
     */
    public static String getName(Context context, int index) {
        if (context instanceof Activity && ((Activity)context).getTitle() != null) {
            return ((Activity)context).getTitle().toString();
        }
        return context.getString(R.string.app_name);
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }
}
