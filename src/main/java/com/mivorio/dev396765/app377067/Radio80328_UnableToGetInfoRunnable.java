/*
 * On failure to get track info, removes dialog 3 and shows a long toast; track info fields are
 * left as they were.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio80328_UnableToGetInfoRunnable
implements Runnable
{
    final Radio80328 radio;

    Radio80328_UnableToGetInfoRunnable(Radio80328 parent)
    {
        radio = parent;
    }


    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
