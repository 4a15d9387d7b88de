/*
 * Closes dialog 3 on Shoutcastradio_1602625826_6757cf9b5f and shows a long toast with the
 * unable-to-get-track-info message; no track-info field changes and dialog 2 is not opened.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Shoutcastradio_1602625826_6757cf9b5f_UnableToGetInfoRunnable implements Runnable {
    final Shoutcastradio_1602625826_6757cf9b5f activity;

    Shoutcastradio_1602625826_6757cf9b5f_UnableToGetInfoRunnable(Shoutcastradio_1602625826_6757cf9b5f shoutcastradio_1602625826_6757cf9b5f) {
        this.activity = shoutcastradio_1602625826_6757cf9b5f;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
