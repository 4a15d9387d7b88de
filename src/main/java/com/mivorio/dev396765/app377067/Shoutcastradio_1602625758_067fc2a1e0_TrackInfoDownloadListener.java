package com.mivorio.dev396765.app377067;

/**
 * Track-info callback bound to one AudioItem. Results are shown for that item.
 */
final class Shoutcastradio_1602625758_067fc2a1e0_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {

    final Shoutcastradio_1602625758_067fc2a1e0 radio;
    final AudioItem item;

    Shoutcastradio_1602625758_067fc2a1e0_TrackInfoDownloadListener(Shoutcastradio_1602625758_067fc2a1e0 shoutcastradio_1602625758_067fc2a1e0, AudioItem audioitem) {
        radio = shoutcastradio_1602625758_067fc2a1e0;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackresult) {
        radio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the stream whose 7.html was bad in lastBadHtml. Other error
        // codes are dropped.
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }
}
