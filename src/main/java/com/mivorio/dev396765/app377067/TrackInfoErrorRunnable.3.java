package com.mivorio.dev396765.app377067;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Radio68791 owner;

    TrackInfoErrorRunnable(Radio68791 owner) {
        this.owner = owner;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
	
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
