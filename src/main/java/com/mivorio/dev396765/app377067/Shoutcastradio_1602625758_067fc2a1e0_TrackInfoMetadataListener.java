/*
 * Delivers a track's tags to Shoutcastradio_1602625758_067fc2a1e0: the title and description come
 * from the item and artist, album and year from the tags. The result is shown in dialog 2 and
 * logged as the metadata path.
 */
package com.mivorio.dev396765.app377067;

final class Shoutcastradio_1602625758_067fc2a1e0_TrackInfoMetadataListener implements MetadataListener {

    final Shoutcastradio_1602625758_067fc2a1e0 radio;
    final AudioItem item;

    Shoutcastradio_1602625758_067fc2a1e0_TrackInfoMetadataListener(Shoutcastradio_1602625758_067fc2a1e0 shoutcastradio_1602625758_067fc2a1e0, AudioItem audioitem) {
        radio = shoutcastradio_1602625758_067fc2a1e0;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3, rebuilds every track-info field, then opens dialog 2. The fields are
        // set before dialog 2 is shown, so it shows current values.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null tags give empty artist, album and year rather than nulls.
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
        radio.showingTrackInfo = true;
        // updateTrackInfoBindings comes after every field is assigned here, whereas the error
        // runnable calls it before assigning them.
        radio.updateTrackInfoBindings();
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
