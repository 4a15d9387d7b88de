package com.mivorio.dev396765.app377067;

/**
 * Passes results for the captured item back to the outer Radio68793.
 */
final class Radio68793_TrackInfoDownloadListener
    implements RemoteTrackInfoTask.Callback
{

    Radio68793_TrackInfoDownloadListener(Radio68793 radio68793, AudioItem audioitem)
    {
        outer = radio68793;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the stream whose 7.html was bad; all others are dropped.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    private final Radio68793 outer;
    private final AudioItem item;
}
