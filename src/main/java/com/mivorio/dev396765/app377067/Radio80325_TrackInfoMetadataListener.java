package com.mivorio.dev396765.app377067;

/**
 * Fills the track info fields from media metadata for one item, then shows the dialog.
 */
final class Radio80325_TrackInfoMetadataListener implements MetadataListener {
    final Radio80325 this$0;
    final AudioItem val$item;

    Radio80325_TrackInfoMetadataListener(final Radio80325 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadata(final TrackMetadata mediaMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.dismissLoading();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata clears artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (mediaMetadata != null) {
            this.this$0.trackInfoArtist = mediaMetadata.artist;
            this.this$0.trackInfoAlbum = mediaMetadata.album;
            this.this$0.trackInfoYear = mediaMetadata.year;
        } else {
            this.this$0.trackInfoYear = this.this$0.trackInfoAlbum = this.this$0.trackInfoArtist = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        // Every field is set and the dialog prepared before it is shown.
        this.this$0.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
