package com.mivorio.dev396765.app377067;

final class Radio80326_TrackInfoMetadataListener implements MetadataListener {
   final Radio80326 this$0;
   final AudioItem val$a;

   Radio80326_TrackInfoMetadataListener(Radio80326 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$a = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      // The title and description come from the item whether or not metadata was found.
      this.this$0.trackInfoTitle = this.val$a.title;
      // Null metadata blanks the artist, album and year, so values from an earlier track are not
      // left behind.
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The shoutcast text is always cleared on this path.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfo();
      this.this$0.showDialog(2);
      Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
   }
}
