package com.mivorio.dev396765.app377067;

/**
 * Stream info callback bound to one item; a result is handed to the owner together with that item.
 */
final class Radio68790_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
    final Radio68790 radio;
    final AudioItem item;
    
    Radio68790_TrackInfoDownloadListener(Radio68790 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep the stream whose 7.html was bad in lastBadHtml; other errors are
        // ignored.
        if(errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = html;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }
}
