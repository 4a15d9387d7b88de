/*
 * Fallback for Radio68786 that shows track info dialog 2 with only the item's title and
 * description, leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev396765.app377067;

final class Radio68786_TrackInfoErrorRunnable implements Runnable {
    final Radio68786 radio;
    final AudioItem item;

    Radio68786_TrackInfoErrorRunnable(Radio68786 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.releaseCurrentTrackInfoTasks();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // prepareTrackInfo runs after the fields are filled, in the same order as this class's
        // metadata listener.
        radio.prepareTrackInfo();
        // Set before showDialog(2), so it already holds when the dialog is built.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
