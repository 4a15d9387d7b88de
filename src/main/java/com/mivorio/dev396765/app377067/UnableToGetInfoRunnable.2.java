package com.mivorio.dev396765.app377067;

import android.widget.Toast;

/**
 * This path only removes the dialog and shows a toast. It changes no track info fields and leaves
 * showingTrackInfo untouched.
 */
final class UnableToGetInfoRunnable
implements Runnable
{  
	final Radio68798 owner;

	UnableToGetInfoRunnable( Radio68798 broadcastReceiver )
	{
		owner = broadcastReceiver;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		// The owner serves as the Context for the toast.
		final Toast toast = Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
		toast.show();
	}
}
