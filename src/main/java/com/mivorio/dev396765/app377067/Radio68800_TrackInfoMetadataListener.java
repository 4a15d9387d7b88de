/*
 * Fills the owning Radio68800's track-info fields for one item from the metadata result, then
 * swaps dialog 3 for dialog 2 and logs the metadata path.
 */
package com.mivorio.dev396765.app377067;

final class Radio68800_TrackInfoMetadataListener implements MetadataListener {
    private final Radio68800 radio;
    private final AudioItem item;
    Radio68800_TrackInfoMetadataListener(Radio68800 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on every call; no metadata value feeds it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Every field and the showing flag are set before the dialog is prepared and shown.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
