package com.mivorio.dev396765.app377067;

final class Radio68789_TrackInfoMetadataListener implements MetadataListener
{
    final Radio68789 this$0;
    final AudioItem val$item;

    Radio68789_TrackInfoMetadataListener(final Radio68789 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed before the track info dialog is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            // Null metadata blanks artist, album and year, so values from an earlier track never
            // appear. The dialog still shows the title and description.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfo();
        // Every field is set before showDialog, so the dialog is built from this item.
        this.this$0.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
