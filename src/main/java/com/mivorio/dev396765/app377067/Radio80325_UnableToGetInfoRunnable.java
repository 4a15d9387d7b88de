/*
 * Removes dialog 3 and reports by a long toast that track info could not be got.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio80325_UnableToGetInfoRunnable implements Runnable {
    final Radio80325 radio;

    Radio80325_UnableToGetInfoRunnable(final Radio80325 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The activity serves as the toast's Context.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
