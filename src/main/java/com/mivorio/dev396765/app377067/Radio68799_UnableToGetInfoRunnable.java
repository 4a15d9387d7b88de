/*
 * Reports a failed track-info lookup: it closes dialog 3 on the owning Radio68799 and shows a long
 * toast, touching no track-info fields.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68799_UnableToGetInfoRunnable
  implements Runnable
{
  final Radio68799 radio;

  Radio68799_UnableToGetInfoRunnable(Radio68799 radio)
  {
    this.radio = radio;
  }

  @Override
public final void run()
  {
    this.radio.removeDialog(3);
    // The toast replaces dialog 3.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
