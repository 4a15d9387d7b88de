/*
 * Hands a remote track info lookup back to one radio: results go with the item to showTrackInfo,
 * and errors update lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev396765.app377067;

final class Radio80326_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
   final Radio80326 radio;
   final AudioItem item;

   Radio80326_TrackInfoDownloadListener(Radio80326 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo result) {
      this.radio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // A code of -2 or 0 leaves lastBadHtml as it was.
      if(code == -3 || code == -1) {
         this.radio.lastBadHtml = html;
      }

   }
}
