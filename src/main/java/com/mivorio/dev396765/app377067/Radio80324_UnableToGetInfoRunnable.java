package com.mivorio.dev396765.app377067;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev396765.app377067:
//            Radio80324

final class Radio80324_UnableToGetInfoRunnable
	implements Runnable
{

	final Radio80324 radio;

	Radio80324_UnableToGetInfoRunnable(Radio80324 radio1)
	{
		radio = radio1;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
