/*
 * Ends a failed track info lookup for Radio68786: removes dialog 3 and shows a long toast.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68786_UnableToGetInfoRunnable implements Runnable {
    final Radio68786 radio;

    Radio68786_UnableToGetInfoRunnable(Radio68786 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // No track info dialog is shown on this path.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
