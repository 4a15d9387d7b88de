/*
 * Closes dialog 3 and shows a long toast with unable_to_get_track_info when no track info could be
 * fetched.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio80329_UnableToGetInfoRunnable implements Runnable {
    final Radio80329 radio;

    Radio80329_UnableToGetInfoRunnable(Radio80329 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The radio is the toast's Context.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
