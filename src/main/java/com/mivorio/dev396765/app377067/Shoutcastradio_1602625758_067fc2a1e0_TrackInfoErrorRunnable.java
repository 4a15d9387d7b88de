package com.mivorio.dev396765.app377067;

final class Shoutcastradio_1602625758_067fc2a1e0_TrackInfoErrorRunnable implements Runnable {

    final Shoutcastradio_1602625758_067fc2a1e0 this$0;
    final AudioItem val$item;

    Shoutcastradio_1602625758_067fc2a1e0_TrackInfoErrorRunnable(Shoutcastradio_1602625758_067fc2a1e0 shoutcastradio_1602625758_067fc2a1e0, AudioItem audioitem) {
        this$0 = shoutcastradio_1602625758_067fc2a1e0;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback when metadata can't be read. Only the item's title and description are filled
        // in, and every other field is set to an empty string.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Bindings are updated right after clearing, before the new title and description are
        // assigned.
        this$0.updateTrackInfoBindings();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
