/*
 * Shows a Radio245832 screen's track info built from the item alone: the title and description
 * come from the item, every tag field is blank, and the showing is logged as the error case.
 */
package com.mivorio.dev396765.app377067;

final class Radio245832_TrackInfoErrorRunnable implements Runnable {
   final Radio245832 activity;
   final AudioItem item;
   
   Radio245832_TrackInfoErrorRunnable(final Radio245832 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.resetTrackInfo();
      // Called before the fields below are filled, unlike the metadata path, which calls it after.
      activity.prepareTrackInfo();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
      Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
