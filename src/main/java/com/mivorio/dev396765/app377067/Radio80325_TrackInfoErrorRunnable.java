/*
 * Shows dialog 2 for an item whose metadata could not be read. Dialog 3 is removed, loading is
 * dismissed and the dialog is prepared. Title and description then come from the item while the
 * other fields are blanked, and the error source is logged.
 */
package com.mivorio.dev396765.app377067;

final class Radio80325_TrackInfoErrorRunnable implements Runnable {
    final Radio80325 radio;
    final AudioItem item;

    Radio80325_TrackInfoErrorRunnable(final Radio80325 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.dismissLoading();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        // Assignment runs right to left, so artist, then album, then year all end up as the same
        // empty string.
        this.radio.trackInfoYear = this.radio.trackInfoAlbum = this.radio.trackInfoArtist = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
