package com.mivorio.dev396765.app377067;

final class TrackInfoMetadataListener implements MetadataListener {
    final Radio68794 radio;
    final AudioItem item;

    TrackInfoMetadataListener(Radio68794 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio68794.cancelTrackInfoTask(radio);

        radio.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year empty. Title and
        // description always come from the item, and the shoutcast field is always cleared.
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
        Radio68794.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio68794.stopTrackInfoRefresh(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
