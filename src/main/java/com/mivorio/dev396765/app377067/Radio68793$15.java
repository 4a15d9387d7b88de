package com.mivorio.dev396765.app377067;

/**
 * Passes results for the captured item back to the outer Radio68793.
 */
final class Radio68793$15
    implements StreamInfoFetcher.Callback
{

    Radio68793$15(Radio68793 radio68793, AudioItem audioitem)
    {
        outer = radio68793;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(StreamInfo streaminfo)
    {
        Radio68793.access$3100(outer, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message; all others are dropped.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    private final Radio68793 outer;
    private final AudioItem item;
}
