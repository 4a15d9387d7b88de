/*
 * Fills the radio's track info fields from one metadata result and shows dialog 2. Dialog 3 is
 * closed and the fields are reset first. Title and description come from the item, and artist,
 * album and year from the metadata. prepareTrackInfo is called only after all fields are set.
 */
package com.mivorio.dev396765.app377067;

final class Radio80326_TrackInfoMetadataListener implements MetadataListener {
   final Radio80326 radio;
   final AudioItem item;

   Radio80326_TrackInfoMetadataListener(Radio80326 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.radio.removeDialog(3);
      this.radio.resetTrackInfo();
      this.radio.trackInfoTitle = this.item.title;
      // With null metadata the dialog still opens, showing empty artist, album and year.
      if(metadata != null) {
         this.radio.trackInfoArtist = metadata.artist;
         this.radio.trackInfoAlbum = metadata.album;
         this.radio.trackInfoYear = metadata.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.showingTrackInfo = true;
      this.radio.prepareTrackInfo();
      this.radio.showDialog(2);
      Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
   }
}
