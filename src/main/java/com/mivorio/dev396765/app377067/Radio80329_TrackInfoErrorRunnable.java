/*
 * Shows dialog 2 for an item whose metadata could not be read. Dialog 3 is closed, the track info
 * is reset and the dialog is prepared. Only the item's title and description are then set, with
 * the other fields blank, and the error source is logged.
 */
package com.mivorio.dev396765.app377067;

final class Radio80329_TrackInfoErrorRunnable implements Runnable {
    final Radio80329 radio;
    final AudioItem item;

    Radio80329_TrackInfoErrorRunnable(Radio80329 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast have no source on this path.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
