package com.mivorio.dev396765.app377067;

final class TrackInfoDownloadListener implements StreamInfoDownloader.Callback {
    final Radio68794 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio68794 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        Radio68794.showStreamTrackInfo(radio, item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are
        // ignored.
        if (error == -3 || error == -1) {
            radio.lastBadHtml = html;
        }
    }
}
