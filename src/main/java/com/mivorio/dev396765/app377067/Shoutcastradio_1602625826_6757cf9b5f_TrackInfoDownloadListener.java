package com.mivorio.dev396765.app377067;

/**
 * Callback bound to one AudioItem for a remote track-info lookup.
 */
final class Shoutcastradio_1602625826_6757cf9b5f_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
    final Shoutcastradio_1602625826_6757cf9b5f activity;
    final AudioItem item;

    Shoutcastradio_1602625826_6757cf9b5f_TrackInfoDownloadListener(Shoutcastradio_1602625826_6757cf9b5f shoutcastradio_1602625826_6757cf9b5f, AudioItem audioItem) {
        this.activity = shoutcastradio_1602625826_6757cf9b5f;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the stream whose 7.html was bad in lastBadHtml; every other
        // code is dropped.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
