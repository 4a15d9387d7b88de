package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68790_UnableToGetInfoRunnable implements Runnable {
    final Radio68790 this$0;
    
    Radio68790_UnableToGetInfoRunnable(Radio68790 this$0)
    {
        this.this$0 = this$0;
    }
    
    /**
     * 1 is Toast.LENGTH_LONG. Only the message is shown; no track info is set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
