/*
 * Runs when metadata for an item arrives. It fills the activity's track info from the item and the
 * metadata, then shows dialog 2 and logs the metadata source.
 */
package com.mivorio.dev396765.app377067;

final class Radio68786_TrackInfoMetadataListener implements MetadataListener {
    final Radio68786 radio;
    final AudioItem item;

    Radio68786_TrackInfoMetadataListener(Radio68786 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        radio.removeDialog(3);
        // releaseCurrentTrackInfoTasks runs before any field changes. prepareTrackInfo runs after
        // all six fields are set and before showingTrackInfo is raised.
        radio.releaseCurrentTrackInfoTasks();
        radio.trackInfoTitle = item.title;
        // Null metadata gives empty artist, album and year. Non-null metadata is copied as it is.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
