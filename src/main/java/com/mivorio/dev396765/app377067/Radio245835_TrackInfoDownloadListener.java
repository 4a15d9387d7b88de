package com.mivorio.dev396765.app377067;

/**
 * Callback that passes fetched stream info to the activity and keeps some streams whose status
 * page could not be parsed.
 */
final class Radio245835_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
    final Radio245835 radio;
    final AudioItem item;

    Radio245835_TrackInfoDownloadListener(Radio245835 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int offset) {
        // Only these two error codes keep the stream whose 7.html was bad; other errors are
        // ignored.
        if (offset == -3 || offset == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
