/*
 * Copies a metadata result for one item into the radio's track info fields and shows dialog 2.
 * Dialog 3 is removed and the fields are reset before any value is written. Title and description
 * always come from the item, and the other three fields come from the metadata when it is present.
 * prepareTrackInfo runs last, just before showDialog.
 */
package com.mivorio.dev396765.app377067;

final class Radio68797_TrackInfoMetadataListener implements MetadataListener {
    final Radio68797 radio;
    final AudioItem item;

    Radio68797_TrackInfoMetadataListener(Radio68797 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metaData) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings rather than keeping
        // their old values.
        if (metaData != null) {
            this.radio.trackInfoArtist = metaData.artist;
            this.radio.trackInfoAlbum = metaData.album;
            this.radio.trackInfoYear = metaData.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text is never filled on the metadata path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfo();
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
