/*
 * Shows dialog 2 for an item whose metadata lookup failed. Dialog 3 is removed, the fields are
 * reset and the dialog is prepared. Title and description then come from the item while artist,
 * album, year and shoutcast are blanked, and the error source is logged.
 */
package com.mivorio.dev396765.app377067;

final class Radio80328_TrackInfoErrorRunnable implements Runnable
{
    final Radio80328 radio;
    final AudioItem audioItem;

    Radio80328_TrackInfoErrorRunnable(Radio80328 parent, AudioItem audioItem)
    {
        radio = parent;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoFields();
        // Preparation precedes the field writes here, while the metadata listener prepares after
        // them.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
