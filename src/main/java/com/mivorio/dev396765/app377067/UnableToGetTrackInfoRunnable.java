/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
		final Radio68783 activity;
		UnableToGetTrackInfoRunnable(final Radio68783 activity) { this.activity = activity; }
		@Override
		public final void run()  {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
