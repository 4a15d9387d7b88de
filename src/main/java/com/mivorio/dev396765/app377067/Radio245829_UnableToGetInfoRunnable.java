/*
 * Ends a failed track info lookup for Radio245829 by removing dialog 3 and showing a long toast.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio245829_UnableToGetInfoRunnable implements Runnable {
	final Radio245829 radio;
	
	Radio245829_UnableToGetInfoRunnable(Radio245829 r) {
		radio = r;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 without showing the track info dialog.
		radio.removeDialog(3);
		// The activity itself is the toast's Context.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
