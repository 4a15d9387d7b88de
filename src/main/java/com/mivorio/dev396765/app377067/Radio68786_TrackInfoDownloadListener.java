/*
 * Passes a remote lookup's outcome to the activity. Stream info goes to showTrackInfo together
 * with the item given at construction, and the error codes only decide whether the page text is
 * stored.
 */
package com.mivorio.dev396765.app377067;

final class Radio68786_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
    final Radio68786 radio;
    final AudioItem item;

    Radio68786_TrackInfoDownloadListener(Radio68786 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        /* keep the stream whose 7.html was bad for error codes -3 and -1 */
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
