/*
 * Failure path for a track-info look-up: it removes the activity's dialog 3 and shows a long
 * toast, and it leaves every stored track-info field unchanged.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Shoutcastradio_1602625758_067fc2a1e0_UnableToGetInfoRunnable implements Runnable {

    final Shoutcastradio_1602625758_067fc2a1e0 radio;

    Shoutcastradio_1602625758_067fc2a1e0_UnableToGetInfoRunnable(Shoutcastradio_1602625758_067fc2a1e0 shoutcastradio_1602625758_067fc2a1e0) {
        radio = shoutcastradio_1602625758_067fc2a1e0;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
