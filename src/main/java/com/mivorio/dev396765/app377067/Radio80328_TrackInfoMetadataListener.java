/*
 * Copies one metadata result into the radio's track info and shows dialog 2. Dialog 3 is removed
 * and the fields are reset first. Title and description come from the item, and artist, album and
 * year from the metadata, or blank on null. prepareTrackInfoDialog is called only after every
 * field is set.
 */
package com.mivorio.dev396765.app377067;

final class Radio80328_TrackInfoMetadataListener implements MetadataListener
{
    final Radio80328 radio;
    final AudioItem audioItem;

    Radio80328_TrackInfoMetadataListener(Radio80328 parent, AudioItem audioItem)
    {
        radio = parent;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata mediaMetadata)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoFields();
        radio.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, just with three empty fields.
        if (mediaMetadata != null)
        {
            radio.trackInfoArtist = mediaMetadata.artist;
            radio.trackInfoAlbum = mediaMetadata.album;
            radio.trackInfoYear = mediaMetadata.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        // Logged as MediaMetadata on both branches, even when the metadata was null.
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
