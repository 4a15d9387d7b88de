/*
 * Takes a track's tags for Radio80330, closes dialog 3 and resets the track-info fields. It fills
 * them from the item and the tags, then prepares and shows dialog 2 and logs the metadata path.
 */
package com.mivorio.dev396765.app377067;

final class Radio80330_TrackInfoMetadataListener implements MetadataListener {

    final Radio80330 radio;

    final AudioItem item;

    Radio80330_TrackInfoMetadataListener(Radio80330 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null metadata gives empty artist, album and year, so this path never leaves those fields
        // null.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Set before showDialog(2), which comes after the prepareTrackInfo call.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfo();
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
