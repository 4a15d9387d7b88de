/*
 * Fills the activity's track info fields from the item and the read metadata, then prepares and
 * shows dialog 2 and logs the metadata path.
 */
package com.mivorio.dev396765.app377067;

// Shows the track info for the clicked item once its metadata is read
final class Radio80329_TrackInfoMetadataListener implements MetadataListener {
    final Radio80329 radio;
    final AudioItem item;

    Radio80329_TrackInfoMetadataListener(Radio80329 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metaData) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;

        // Null metadata blanks artist, album and year rather than leaving an earlier track's
        // values.
        if (metaData != null) {
            radio.trackInfoArtist = metaData.artist;
            radio.trackInfoAlbum = metaData.album;
            radio.trackInfoYear = metaData.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // The Shoutcast field is always blank here; only the item supplies title and description.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
