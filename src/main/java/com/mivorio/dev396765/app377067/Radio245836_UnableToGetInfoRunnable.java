/*
 * Ends a failed track info lookup for Radio245836: removes dialog 3, then shows a long toast.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio245836_UnableToGetInfoRunnable implements Runnable {
	final Radio245836 owner;

	Radio245836_UnableToGetInfoRunnable(final Radio245836 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The owner activity is the toast's Context.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
