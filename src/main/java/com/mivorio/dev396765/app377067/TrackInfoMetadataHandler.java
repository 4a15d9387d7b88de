/*
 * Fills the radio's track-info fields from a metadata result and opens the track-info dialog.
 * Dialog 3 is removed and the fields reset first; title and description always come from the audio
 * item, while artist, album and year come from the metadata or become empty strings when it is
 * null. The radio then prepares the info, shows dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app377067;

final class TrackInfoMetadataHandler implements MetadataListener {
    final Radio87039 radio;
    final AudioItem item;

    TrackInfoMetadataHandler(Radio87039 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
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

        // The fields are set before dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfo();
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
