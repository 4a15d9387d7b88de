/*
 * Removes dialog 3 from the given activity and shows the unable_to_get_track_info string as a long
 * toast. No track info field is set.
 */
package com.mivorio.dev396765.app377067;

import android.widget.Toast;

final class Radio245832_UnableToGetInfoRunnable implements Runnable {
   final Radio245832 activity;
   
   Radio245832_UnableToGetInfoRunnable(final Radio245832 activity) {
      this.activity = activity;
   }
   
   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
