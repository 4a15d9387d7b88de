/*
 * Shows dialog 2 for an item when reading its metadata fails. Dialog 3 is closed first and the
 * track info is reset and prepared. Only the item's title and description are then kept, the
 * remaining four fields are blanked, and the error source is logged.
 */
package com.mivorio.dev396765.app377067;

final class Radio68797_TrackInfoErrorRunnable implements Runnable {
    final Radio68797 radio;
    final AudioItem item;

    Radio68797_TrackInfoErrorRunnable(Radio68797 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // Here preparation comes before the fields are filled, while the metadata listeners
        // prepare after filling.
        this.radio.prepareTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
