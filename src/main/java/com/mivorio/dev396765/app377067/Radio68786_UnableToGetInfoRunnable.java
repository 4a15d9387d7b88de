package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68786_UnableToGetInfoRunnable implements Runnable {
    final Radio68786 this$0;

    Radio68786_UnableToGetInfoRunnable(Radio68786 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
