/*
 * Runnable that closes dialog 3 on the held Radio68788, then shows a long toast saying track info
 * could not be retrieved.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Radio68788 radio;

	UnableToGetInfoRunnable(Radio68788 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
