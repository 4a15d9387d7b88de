package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio80331_UnableToGetInfoRunnable implements Runnable {
	final Radio80331 radio;
	
	Radio80331_UnableToGetInfoRunnable(Radio80331 radio) {
		this.radio = radio;
	}

	/**
	 * Closes the loading dialog and displays an error message.
	 */
	@Override
	public final void run() {
        radio.removeDialog(3);
        // Only dialog 3 is removed. No track info fields are set and no dialog is shown.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
