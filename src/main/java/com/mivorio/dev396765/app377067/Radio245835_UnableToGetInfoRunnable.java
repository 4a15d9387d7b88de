/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast. No track info field is touched.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio245835_UnableToGetInfoRunnable implements Runnable {
    final Radio245835 radio;

    Radio245835_UnableToGetInfoRunnable(Radio245835 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
