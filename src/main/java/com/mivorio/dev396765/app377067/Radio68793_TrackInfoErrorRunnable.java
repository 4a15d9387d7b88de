/*
 * Shows the track info dialog for an item whose metadata could not be read. It closes dialog 3,
 * resets and prepares the track info, and keeps only the item's title and description with the
 * other fields blank. It then shows dialog 2 and logs the error source.
 */
package com.mivorio.dev396765.app377067;

final class Radio68793_TrackInfoErrorRunnable
    implements Runnable
{

    Radio68793_TrackInfoErrorRunnable(Radio68793 radio68793, AudioItem audioitem)
    {
        outer = radio68793;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        // No metadata exists on this path, so artist, album, year and shoutcast are always empty
        // strings.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    private final Radio68793 outer;
    private final AudioItem item;
}
