/*
 * Closes the radio screen's dialog 3, then shows a long toast that the track info could not be
 * got.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio80332_UnableToGetInfoRunnable implements Runnable {

	final Radio80332 radio;

	Radio80332_UnableToGetInfoRunnable(Radio80332 radio)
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
