package com.mivorio.dev396765.app377067;

final class Radio80326_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
   final Radio80326 this$0;
   final AudioItem val$a;

   Radio80326_TrackInfoDownloadListener(Radio80326 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$a = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo result) {
      this.this$0.showTrackInfo(this.val$a, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
