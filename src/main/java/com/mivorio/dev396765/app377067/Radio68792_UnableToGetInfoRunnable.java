/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast. No track info
 * field is touched.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio68792_UnableToGetInfoRunnable implements Runnable
{
  final Radio68792 radio;

  Radio68792_UnableToGetInfoRunnable( Radio68792 radioPlayer )
  {
    this.radio = radioPlayer;
  }

  @Override
  public final void run()
  {
    radio.removeDialog( 3 );
    Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
