/*
 * Error path for Shoutcastradio_1602625826_6757cf9b5f: closes dialog 3, clears the track info and
 * prepares the track dialog. It then fills the fields and opens dialog 2, logging under the Error
 * (AssetFileDescriptor) label.
 */
package com.mivorio.dev396765.app377067;

/**
 * Fallback that shows the track dialog with only the item's title and description; artist, album,
 * year and the stream section stay empty.
 */
final class Shoutcastradio_1602625826_6757cf9b5f_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1602625826_6757cf9b5f activity;
    final AudioItem item;

    Shoutcastradio_1602625826_6757cf9b5f_TrackInfoErrorRunnable(Shoutcastradio_1602625826_6757cf9b5f shoutcastradio_1602625826_6757cf9b5f, AudioItem audioItem) {
        this.activity = shoutcastradio_1602625826_6757cf9b5f;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // prepareTrackDialog runs before the title and description are assigned here, while the
        // metadata listener calls it after filling them.
        this.activity.prepareTrackDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // showingTrackInfo becomes true before showDialog(2), so the flag holds by the time the
        // dialog opens.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
