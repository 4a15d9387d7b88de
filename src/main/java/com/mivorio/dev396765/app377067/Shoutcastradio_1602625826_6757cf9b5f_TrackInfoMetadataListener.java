/*
 * Shows a track's tags on Shoutcastradio_1602625826_6757cf9b5f: closes dialog 3 and clears the
 * track info, then sets title and description from the item and artist, year and album from the
 * tags. It then prepares and opens dialog 2 and logs the metadata path.
 */
package com.mivorio.dev396765.app377067;

final class Shoutcastradio_1602625826_6757cf9b5f_TrackInfoMetadataListener implements MetadataListener {
    final Shoutcastradio_1602625826_6757cf9b5f activity;
    final AudioItem item;

    Shoutcastradio_1602625826_6757cf9b5f_TrackInfoMetadataListener(Shoutcastradio_1602625826_6757cf9b5f shoutcastradio_1602625826_6757cf9b5f, AudioItem audioItem) {
        this.activity = shoutcastradio_1602625826_6757cf9b5f;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata mediaMetadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with artist, album and year as empty strings
        // rather than nulls.
        if (mediaMetadata != null) {
            this.activity.trackInfoArtist = mediaMetadata.artist;
            this.activity.trackInfoYear = mediaMetadata.year;
            this.activity.trackInfoAlbum = mediaMetadata.album;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoAlbum = "";
        }
        // The Shoutcast field is blanked on every call, whatever the tags hold.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        // prepareTrackDialog follows the assignments, so it runs with the new field values already
        // in place.
        this.activity.prepareTrackDialog();
        this.activity.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
