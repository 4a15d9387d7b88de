package com.mivorio.dev396765.app377067;

final class Shoutcastradio_1602625758_067fc2a1e0_TrackInfoMetadataListener implements MetadataListener {

    final Shoutcastradio_1602625758_067fc2a1e0 this$0;
    final AudioItem val$item;

    Shoutcastradio_1602625758_067fc2a1e0_TrackInfoMetadataListener(Shoutcastradio_1602625758_067fc2a1e0 shoutcastradio_1602625758_067fc2a1e0, AudioItem audioitem) {
        this$0 = shoutcastradio_1602625758_067fc2a1e0;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3, rebuilds every track-info field, then opens dialog 2. The fields are
        // set before dialog 2 is shown, so it shows current values.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // Null metadata leaves artist, album and year as empty strings, not null. The shoutcast
        // field is cleared in both cases.
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoBindings();
        this$0.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
