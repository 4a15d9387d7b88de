package com.mivorio.dev396765.app377067;

/**
 * Passes downloaded track info to the radio for the given item.
 */
final class TrackInfoDownloadHandler implements RemoteTrackInfoTask.Callback {
    final Radio87039 radio;
    final AudioItem item;
    TrackInfoDownloadHandler(Radio87039 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the stream's uri on the radio. Other failures are dropped.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
