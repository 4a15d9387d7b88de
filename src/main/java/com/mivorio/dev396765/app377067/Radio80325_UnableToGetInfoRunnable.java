package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio80325_UnableToGetInfoRunnable implements Runnable {
    final Radio80325 this$0;

    Radio80325_UnableToGetInfoRunnable(final Radio80325 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
