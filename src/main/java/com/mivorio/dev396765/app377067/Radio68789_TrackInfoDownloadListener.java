package com.mivorio.dev396765.app377067;

final class Radio68789_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback
{
    final Radio68789 radio;
    final AudioItem item;

    Radio68789_TrackInfoDownloadListener(final Radio68789 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 keep the stream whose 7.html was bad. Other codes leave lastBadHtml
        // unchanged.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
}
