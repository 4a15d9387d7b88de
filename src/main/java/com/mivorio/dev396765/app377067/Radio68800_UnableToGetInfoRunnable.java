/*
 * Closes dialog 3 on the owning Radio68800 and shows a long toast saying that the track info could
 * not be fetched.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68800_UnableToGetInfoRunnable implements Runnable {
    private final Radio68800 radio;
    Radio68800_UnableToGetInfoRunnable(Radio68800 radio) {
        this.radio = radio;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
