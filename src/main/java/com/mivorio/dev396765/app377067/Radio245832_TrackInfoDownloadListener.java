package com.mivorio.dev396765.app377067;

/**
 * Callback for the remote track info lookup. Success shows the result for the stored item.
 */
final class Radio245832_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {  
   final Radio245832 activity;
   final AudioItem item;
   
   Radio245832_TrackInfoDownloadListener(final Radio245832 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
  }
   
   @Override
   public final void onStreamInfo(final StreamInfo data) {
      activity.showTrackInfo(item, data);
   }

   @Override
   public final void onError(final String html, final int errorCode) {
      // Only error codes -3 and -1 keep the stream whose 7.html was bad in lastBadHtml. Other
      // codes leave it unchanged.
      if (errorCode == -3 || errorCode == -1) {
         activity.lastBadHtml = html;
      }
   }
}
