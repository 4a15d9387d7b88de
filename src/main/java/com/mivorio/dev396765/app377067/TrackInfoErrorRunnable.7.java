package com.mivorio.dev396765.app377067;

/**
 * Shows dialog 2 with only the item's title and description when its metadata could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio87039 radio;
    final AudioItem item;
    TrackInfoErrorRunnable(Radio87039 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoDialog();
        // Unlike the metadata handler, this calls prepareTrackInfo before the fields are filled.
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
