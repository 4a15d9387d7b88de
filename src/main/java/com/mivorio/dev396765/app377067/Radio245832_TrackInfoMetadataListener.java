/*
 * Shows a Radio245832 screen's track info when a track's tags arrive: the item supplies title and
 * description, the tags supply artist, album and year, and the Shoutcast field stays blank.
 */
package com.mivorio.dev396765.app377067;

final class Radio245832_TrackInfoMetadataListener implements MetadataListener {
   final Radio245832 activity;
   final AudioItem item;
   
   Radio245832_TrackInfoMetadataListener(final Radio245832 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void onMetadata(final TrackMetadata md) {
      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.trackInfoTitle = item.title;
      if (md != null) {
         activity.trackInfoArtist = md.artist;
         activity.trackInfoAlbum = md.album;
         activity.trackInfoYear = md.year;
      }
      else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.showingTrackInfo = true;
      // Called only after every track info field above has been set.
      activity.prepareTrackInfo();
      activity.showDialog(2);
      Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
   }
}
