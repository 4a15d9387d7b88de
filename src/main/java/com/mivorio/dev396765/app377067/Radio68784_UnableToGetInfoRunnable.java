package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68784_UnableToGetInfoRunnable implements Runnable {
    final Radio68784 radio;

    Radio68784_UnableToGetInfoRunnable(Radio68784 main) {
        radio = main;
    }

    @Override
    public final void run() {
        // 3: progress dialog
        radio.removeDialog(3);
        // No track info dialog is shown on this path.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
