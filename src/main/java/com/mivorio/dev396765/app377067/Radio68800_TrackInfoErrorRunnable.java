/*
 * Shows dialog 2 for one item when its metadata could not be read, with only the item's title and
 * description filled in.
 */
package com.mivorio.dev396765.app377067;

final class Radio68800_TrackInfoErrorRunnable implements Runnable {
    private final Radio68800 radio;
    private final AudioItem item;
    Radio68800_TrackInfoErrorRunnable(Radio68800 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // The remaining fields are blanked so values from an earlier track are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // This label separates the error path from the metadata path in analytics.
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
