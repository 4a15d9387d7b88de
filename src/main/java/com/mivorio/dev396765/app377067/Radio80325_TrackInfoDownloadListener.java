/*
 * Carries a remote track info lookup's result back to one radio: a StreamInfo goes with the item
 * to showTrackInfo, and an error keeps its text in lastBadHtml for codes -3 and -1.
 */
package com.mivorio.dev396765.app377067;

final class Radio80325_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
    final Radio80325 radio;
    final AudioItem item;

    Radio80325_TrackInfoDownloadListener(final Radio80325 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String s, final int n) {
        // Every other n, such as -2, leaves lastBadHtml untouched.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }
}
