/*
 * Shows dialog 2 for an item when its metadata cannot be read. After dialog 3 is closed,
 * clearTrackInfo and resetDialogState run before any field is set. Only the item's title and
 * description are then kept, the other four fields are blanked, and the error source is logged.
 */
package com.mivorio.dev396765.app377067;

final class Radio80327_TrackInfoErrorRunnable
    implements Runnable
{

    final Radio80327 radio;
    final AudioItem item;

    Radio80327_TrackInfoErrorRunnable(Radio80327 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.resetDialogState();
        // Title and description are the only values this path can supply.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // Analytics for use of track info not possible
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
