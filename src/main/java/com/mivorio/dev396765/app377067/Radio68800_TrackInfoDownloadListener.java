/*
 * Passes the outcome of a remote track info lookup back to one radio. Success hands the item and
 * stream info to showTrackInfo. Failure only matters for two codes, which keep the returned
 * response text.
 */
package com.mivorio.dev396765.app377067;

final class Radio68800_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
    private final Radio68800 radio;
    private final AudioItem item;
    Radio68800_TrackInfoDownloadListener(Radio68800 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }
    @Override
    public final void onError(String response, int errorCode) {
        // With errorCode -3 or -1 the response replaces lastBadHtml; with -2 or 0 nothing changes.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = response;
        }
    }   
}
