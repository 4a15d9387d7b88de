package com.mivorio.dev396765.app377067;

final class Radio68784_TrackInfoMetadataListener implements MetadataListener {
    final Radio68784 radio;
    final AudioItem item;

    Radio68784_TrackInfoMetadataListener(Radio68784 main, AudioItem item) {
        radio = main;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // 3: progress dialog
        radio.removeDialog(3);
        // The finished lookup is cleared first. Null metadata then blanks artist, album and year
        // instead of keeping the previous track's values.
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Marked showing before dialog 2 is shown. The analytics label records that metadata was
        // the source.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        // 2: track info dialog
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
