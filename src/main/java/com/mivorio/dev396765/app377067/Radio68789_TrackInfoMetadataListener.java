/*
 * Turns a metadata result for an item into the activity's track info. Dialog 3 is removed,
 * resetTrackInfo runs and the fields are filled from the item and the metadata. prepareTrackInfo
 * then runs and dialog 2 is shown.
 */
package com.mivorio.dev396765.app377067;

final class Radio68789_TrackInfoMetadataListener implements MetadataListener
{
    final Radio68789 radio;
    final AudioItem item;

    Radio68789_TrackInfoMetadataListener(final Radio68789 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result empties artist, album and year, and a non-null one is copied as it is.
        // Title and description always come from the item, and shoutcast is always emptied.
        if (trackMetadata != null) {
            this.radio.trackInfoArtist = trackMetadata.artist;
            this.radio.trackInfoAlbum = trackMetadata.album;
            this.radio.trackInfoYear = trackMetadata.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfo();
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
