package com.mivorio.dev396765.app377067;

final class Radio80326_TrackInfoErrorRunnable implements Runnable {
   final Radio80326 this$0;
   final AudioItem val$a;

   Radio80326_TrackInfoErrorRunnable(Radio80326 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.prepareTrackInfo();
      this.this$0.trackInfoTitle = this.val$a.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
