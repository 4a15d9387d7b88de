/*
 * Shows dialog 2 with track info taken from the item alone, blanking artist, album, year and the
 * Shoutcast field, and logs the error path.
 */
package com.mivorio.dev396765.app377067;

final class Radio80326_TrackInfoErrorRunnable implements Runnable {
   final Radio80326 radio;
   final AudioItem item;

   Radio80326_TrackInfoErrorRunnable(Radio80326 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.resetTrackInfo();
      // Prepared before the fields are set, whereas the metadata listener prepares after filling
      // them.
      this.radio.prepareTrackInfo();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
