/*
 * Reports a failed track-info lookup: it closes dialog 3 on the owning Radio68797 and shows a long
 * toast. No track-info fields are changed.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68797_UnableToGetInfoRunnable implements Runnable {
    final Radio68797 radio;

    Radio68797_UnableToGetInfoRunnable(Radio68797 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
