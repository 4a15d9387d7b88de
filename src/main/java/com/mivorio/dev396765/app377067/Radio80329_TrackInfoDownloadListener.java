package com.mivorio.dev396765.app377067;

// Receives the remote track info for the clicked item
final class Radio80329_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
    final Radio80329 radio;
    final AudioItem item;

    Radio80329_TrackInfoDownloadListener(Radio80329 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only these two status codes keep the stream whose 7.html was bad; all other codes are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            radio.mLastBad7Html = html;
        }
    }
}
