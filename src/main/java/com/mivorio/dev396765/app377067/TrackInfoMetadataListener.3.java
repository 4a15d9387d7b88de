package com.mivorio.dev396765.app377067;

/**
 * Null metadata still shows the dialog, with artist, album and year left blank. The fields are set
 * between beginTrackInfoUpdate and applyTrackInfo, and the dialog is prepared after they are
 * applied.
 */
final class TrackInfoMetadataListener implements MetadataListener {
     final Radio68791 owner;
     final AudioItem audioItem;

    TrackInfoMetadataListener(Radio68791 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        owner.removeDialog(3);
        owner.beginTrackInfoUpdate();
        owner.trackInfoTitle = audioItem.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
