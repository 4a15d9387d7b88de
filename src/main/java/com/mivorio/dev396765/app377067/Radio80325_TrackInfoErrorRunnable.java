package com.mivorio.dev396765.app377067;

/**
 * Shows track info with only the item's title and description. Artist, album, year and the
 * Shoutcast field are cleared to empty strings.
 */
final class Radio80325_TrackInfoErrorRunnable implements Runnable {
    final Radio80325 this$0;
    final AudioItem val$item;

    Radio80325_TrackInfoErrorRunnable(final Radio80325 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissLoading();
        // Here the dialog is prepared before the fields are filled.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoYear = this.this$0.trackInfoAlbum = this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
