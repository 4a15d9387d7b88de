/*
 * Converts a metadata result for one item into the radio's track info and shows dialog 2. Dialog 3
 * is removed and loading dismissed before any field is written. Title and description come from
 * the item, and artist, album and year from the metadata, or blank when it is null.
 * prepareTrackInfoDialog runs only after every field is set.
 */
package com.mivorio.dev396765.app377067;

final class Radio80325_TrackInfoMetadataListener implements MetadataListener {
    final Radio80325 radio;
    final AudioItem item;

    Radio80325_TrackInfoMetadataListener(final Radio80325 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata mediaMetadata) {
        this.radio.removeDialog(3);
        this.radio.dismissLoading();
        this.radio.trackInfoTitle = this.item.title;
        if (mediaMetadata != null) {
            this.radio.trackInfoArtist = mediaMetadata.artist;
            this.radio.trackInfoAlbum = mediaMetadata.album;
            this.radio.trackInfoYear = mediaMetadata.year;
        } else {
            // The chained assignment evaluates right to left, setting artist, album and year to
            // empty strings in one statement.
            this.radio.trackInfoYear = this.radio.trackInfoAlbum = this.radio.trackInfoArtist = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
