/*
 * On a failed lookup, sets the activity's track info to the item's title and description only. It
 * shows dialog 2 and logs an error label to analytics.
 */
package com.mivorio.dev396765.app377067;

final class Radio68789_TrackInfoErrorRunnable implements java.lang.Runnable
{
    final Radio68789 radio;
    final AudioItem item;

    Radio68789_TrackInfoErrorRunnable(final Radio68789 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Here resetTrackInfo and prepareTrackInfo both run before any field is written. The
        // metadata listener calls prepareTrackInfo only after its fields are set.
        this.radio.resetTrackInfo();
        this.radio.prepareTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
