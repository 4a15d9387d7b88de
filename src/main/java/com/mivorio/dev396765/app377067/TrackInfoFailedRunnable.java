/*
 * Dismisses dialog 3 on the given Radio68802 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Radio68802 radio;
	TrackInfoFailedRunnable(Radio68802 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
