package com.mivorio.dev396765.app377067;

final class Radio68797_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
    final Radio68797 radio;
    final AudioItem item;

    Radio68797_TrackInfoDownloadListener(Radio68797 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only error codes -3 and -1 keep the stream whose 7.html was bad. All other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = badHtml;
        }
    }
}
