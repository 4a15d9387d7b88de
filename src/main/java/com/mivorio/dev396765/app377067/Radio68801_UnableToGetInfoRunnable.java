/*
 * Closes dialog 3 and reports the failed lookup with a long toast; no track info fields are
 * touched.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68801_UnableToGetInfoRunnable implements Runnable
{
	private static final int PROGRESS_DIALOG_ID = 3;

	final Radio68801 radio;

	Radio68801_UnableToGetInfoRunnable(Radio68801 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(PROGRESS_DIALOG_ID);
		// The radio serves as the Context for the toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
