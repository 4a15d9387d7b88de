/*
 * When the info lookup fails, fills the activity's track info fields from the item alone. It then
 * shows dialog 2 and logs an error label to analytics.
 */
package com.mivorio.dev396765.app377067;

final class Radio245835_TrackInfoErrorRunnable implements Runnable {
    final Radio245835 radio;
    final AudioItem item;

    Radio245835_TrackInfoErrorRunnable(Radio245835 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.cancelTrackInfoProgress();
        this.radio.clearDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        // Title and description come from the item. Artist, album, year and shoutcast are emptied,
        // so values from an earlier track cannot remain.
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
