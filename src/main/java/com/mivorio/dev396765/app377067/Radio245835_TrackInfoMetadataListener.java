/*
 * Runs when a track's metadata arrives. It removes dialog 3 and sets the activity's track info
 * from the item and the metadata. It then shows dialog 2 and logs the metadata source to
 * analytics.
 */
package com.mivorio.dev396765.app377067;

final class Radio245835_TrackInfoMetadataListener implements MetadataListener {
    final Radio245835 radio;
    final AudioItem item;

    Radio245835_TrackInfoMetadataListener(Radio245835 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.cancelTrackInfoProgress();
        this.radio.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year as empty strings. Non-null metadata is
        // copied field by field as it is, even where a field is null.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        // clearDialog runs after the fields are set here, but before them in the error runnable.
        this.radio.clearDialog();
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
