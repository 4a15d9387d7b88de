package com.mivorio.dev396765.app377067;

/**
 * Forwards remote track info lookups to the activity.
 */
final class Radio80327_TrackInfoDownloadListener implements com.mivorio.dev396765.app377067.RemoteTrackInfoTask.Callback {

   final Radio80327 radio;				
   final AudioItem item;

    Radio80327_TrackInfoDownloadListener(Radio80327 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only these two error codes keep the stream whose 7.html was bad in lastBadHtml. Any
        // other error is ignored here.
        if(code == -3 || code == -1)
        {
            radio.lastBadHtml = html;
        }
    }
}
