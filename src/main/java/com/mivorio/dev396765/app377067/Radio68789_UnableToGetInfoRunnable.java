/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast. This runnable sets no track info field.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68789_UnableToGetInfoRunnable implements java.lang.Runnable
{
    final Radio68789 radio;

    Radio68789_UnableToGetInfoRunnable(final Radio68789 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
