package com.mivorio.dev396765.app377067;

final class Radio68786_TrackInfoMetadataListener implements MetadataListener {
    final Radio68786 this$0;
    final AudioItem val$item;

    Radio68786_TrackInfoMetadataListener(Radio68786 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.releaseCurrentTrackInfoTasks();
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (result != null) {
            this$0.trackInfoArtist = result.artist;
            this$0.trackInfoAlbum = result.album;
            this$0.trackInfoYear = result.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfo();
        // Set before showDialog so the dialog sees the track info as showing.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
