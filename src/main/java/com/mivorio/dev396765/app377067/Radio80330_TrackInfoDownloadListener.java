/*
 * Returns a remote track info lookup to one radio: a result goes with the item to showTrackInfo,
 * and an error replaces lastBadHtml only when its id is -3 or -1.
 */
package com.mivorio.dev396765.app377067;

final class Radio80330_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {

    final Radio80330 radio;

    final AudioItem item;

    Radio80330_TrackInfoDownloadListener(Radio80330 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // Forwards the fetched stream info for this item to showTrackInfo.
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int id) {
        // Any other id, for example -2, is ignored and lastBadHtml keeps its earlier message.
        if (id == -3 || id == -1) {
            radio.lastBadHtml = message;
        }
    }
}
