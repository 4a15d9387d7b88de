/*
 * For Radio80330, closes dialog 3 and opens dialog 2 with only the item's title and description;
 * artist, album, year and the Shoutcast field are blank, and the error path is logged.
 */
package com.mivorio.dev396765.app377067;

final class Radio80330_TrackInfoErrorRunnable implements Runnable {

    final Radio80330 radio;

    final AudioItem item;

    Radio80330_TrackInfoErrorRunnable(Radio80330 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // prepareTrackInfo runs here before the new title and description are assigned, the
        // reverse of the metadata listener's order.
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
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
