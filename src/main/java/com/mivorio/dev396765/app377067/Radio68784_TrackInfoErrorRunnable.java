/*
 * Handles a failed track info lookup. It sets the item's title and description, leaves every other
 * field empty, shows dialog 2 and logs an error label.
 */
package com.mivorio.dev396765.app377067;

final class Radio68784_TrackInfoErrorRunnable implements Runnable {
    final Radio68784 radio;
    final AudioItem item;

    Radio68784_TrackInfoErrorRunnable(Radio68784 main, AudioItem item) {
        radio = main;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: progress dialog
        radio.removeDialog(3);
        // Both calls run before any field is filled. The metadata listener calls
        // prepareTrackInfoDialog only after the fields are set.
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // 2: track info dialog
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
