/*
 * Removes the activity's dialog 3, then shows unable_to_get_track_info as a long toast; run it on
 * a thread with a Looper.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Radio68794 radio;

    ToastErrorRunnable(Radio68794 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
