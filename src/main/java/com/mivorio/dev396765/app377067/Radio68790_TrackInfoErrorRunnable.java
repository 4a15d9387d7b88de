/*
 * Handles a failed track info lookup. Title and description come from the item, and artist, album,
 * year and shoutcast are emptied. Dialog 2 is then shown and an error label is logged.
 */
package com.mivorio.dev396765.app377067;

final class Radio68790_TrackInfoErrorRunnable implements Runnable {
    final Radio68790 radio;
    final AudioItem item;
    
    Radio68790_TrackInfoErrorRunnable(Radio68790 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // prepareTrackInfo runs before the field writes here, but after them in the metadata
        // listener.
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
