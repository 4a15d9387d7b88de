/*
 * Error fallback for Shoutcastradio_1602625758_067fc2a1e0: closes dialog 3, clears the track info
 * and updates its bindings. It then shows dialog 2 with only the item's title and description, and
 * artist, album, year and the Shoutcast field as empty strings.
 */
package com.mivorio.dev396765.app377067;

final class Shoutcastradio_1602625758_067fc2a1e0_TrackInfoErrorRunnable implements Runnable {

    final Shoutcastradio_1602625758_067fc2a1e0 radio;
    final AudioItem item;

    Shoutcastradio_1602625758_067fc2a1e0_TrackInfoErrorRunnable(Shoutcastradio_1602625758_067fc2a1e0 shoutcastradio_1602625758_067fc2a1e0, AudioItem audioitem) {
        radio = shoutcastradio_1602625758_067fc2a1e0;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Bindings are updated right after clearing, before the new title and description are
        // assigned.
        radio.updateTrackInfoBindings();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // showingTrackInfo is set before showDialog(2), so the flag is already true when the
        // dialog opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
