package com.mivorio.dev396765.app377067;

/**
 * Callback that passes fetched stream info to the activity and keeps some unparsable pages.
 */
final class Radio245835$15 implements RemoteTrackInfoTask.Callback {
    final Radio245835 radio;
    final AudioItem item;

    Radio245835$15(Radio245835 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onParseError(String html, int offset) {
        // Only these two offsets keep the HTML; other parse errors are ignored.
        if (offset == -3 || offset == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
