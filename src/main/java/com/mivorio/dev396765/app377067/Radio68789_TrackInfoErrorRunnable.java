package com.mivorio.dev396765.app377067;

final class Radio68789_TrackInfoErrorRunnable implements java.lang.Runnable
{
    final Radio68789 this$0;
    final AudioItem val$item;

    Radio68789_TrackInfoErrorRunnable(final Radio68789 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Metadata could not be read, so only the title and description are shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // The other fields are cleared so an earlier track's values do not carry over.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        // The analytics label separates this path from the metadata path.
        this.this$0.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
