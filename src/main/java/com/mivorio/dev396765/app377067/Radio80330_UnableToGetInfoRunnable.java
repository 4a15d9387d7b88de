/*
 * Closes dialog 3 on Radio80330 and shows a long toast saying the track info could not be got;
 * dialog 2 is not opened.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio80330_UnableToGetInfoRunnable implements Runnable {

    final Radio80330 radio;

    Radio80330_UnableToGetInfoRunnable(Radio80330 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
