package com.mivorio.dev396765.app377067;

/**
 * Callback for a remote track info request for audioItem.
 */
final class Radio80328_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback
{
    final Radio80328 radio;
    final AudioItem audioItem;

    Radio80328_TrackInfoDownloadListener(Radio80328 parent, AudioItem audioItem)
    {
        radio = parent;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        radio.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the stream whose 7.html was bad in lastBadHtml; other
        // codes leave it unchanged.
        if (errorCode == -3 || errorCode == -1)
        {
            radio.lastBadHtml = html;
        }
    }
}
