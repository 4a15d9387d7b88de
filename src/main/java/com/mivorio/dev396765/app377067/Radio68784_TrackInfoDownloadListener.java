package com.mivorio.dev396765.app377067;

final class Radio68784_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
    final Radio68784 radio;
    final AudioItem item;

    Radio68784_TrackInfoDownloadListener(Radio68784 main, AudioItem item) {
        radio = main;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the stream whose 7.html was bad; any other error code is
        // ignored.
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }
}
