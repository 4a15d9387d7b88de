package com.mivorio.dev396765.app377067;

import android.widget.Toast;

/**
 * Used when no track info can be shown at all.
 */
final class UnableToGetInfoRunnable implements Runnable {
    final Radio87039 radio;
    UnableToGetInfoRunnable(Radio87039 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
