package com.mivorio.dev396765.app377067;

final class Radio68784$16 implements MetadataListener {
    final Radio68784 radio;
    final AudioItem val$a;

    Radio68784$16(Radio68784 main, AudioItem item) {
        radio = main;
        val$a = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // 3: progress dialog
        radio.removeDialog(3);
        // Old track fields are cleared first. Null metadata then blanks artist, album and genre
        // instead of keeping the previous track's values.
        Radio68784.clearTrackInfo(radio);
        radio.trackTitle = val$a.title;
        if (metadata != null) {
            radio.trackArtist = metadata.artist;
            radio.trackAlbum = metadata.album;
            radio.trackGenre = metadata.genre;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }
        radio.trackComment = "";
        radio.trackDescription = val$a.description;
        Radio68784.updateTrackInfoView(radio);
        // Marked ready before dialog 2 is shown. The analytics label records that metadata was the
        // source.
        radio.trackInfoReady = true;
        Radio68784.prepareTrackInfoDialog(radio);
        // 2: track info dialog
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
