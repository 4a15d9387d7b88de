/*
 * Ends a failed track info lookup for Radio68785 by removing dialog 3 and showing a long toast.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68785_UnableToGetInfoRunnable
	implements Runnable
{

	Radio68785_UnableToGetInfoRunnable(Radio68785 radio68785)
	{
		outer = radio68785;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The outer activity is the toast's Context.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio68785 outer;
}
