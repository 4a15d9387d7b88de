package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68790_UnableToGetInfoRunnable implements Runnable {
    final Radio68790 radio;
    
    Radio68790_UnableToGetInfoRunnable(Radio68790 radio)
    {
        this.radio = radio;
    }
    
    /**
     * Only the message is shown; no track info is set.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
