/*
 * Turns one metadata result into the track info for an item, and the order of steps matters.
 * Dialog 3 is closed and the fields are reset first. Title and description then come from the
 * item, and artist, album and year from the metadata. Only after every field is set are
 * prepareTrackInfo and showDialog(2) called.
 */
package com.mivorio.dev396765.app377067;

final class Radio68793_TrackInfoMetadataListener
    implements MetadataListener
{

    Radio68793_TrackInfoMetadataListener(Radio68793 radio68793, AudioItem audioitem)
    {
        outer = radio68793;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog: artist, album and year fall back to empty strings,
        // leaving just title and description.
        if(metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.prepareTrackInfo();
        outer.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }

    private final Radio68793 outer;
    private final AudioItem item;
}
