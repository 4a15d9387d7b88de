package com.mivorio.dev396765.app377067;

final class Radio68790_TrackInfoMetadataListener implements MetadataListener {
    final Radio68790 this$0;
    final AudioItem val$item;
    
    Radio68790_TrackInfoMetadataListener(Radio68790 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        val$item = item;
    }
    
    /**
     * Null metadata leaves artist, album and year as empty strings rather than null. Title and
     * description always come from the item, and the Shoutcast field is always cleared.
     */
    @Override
    public final void onMetadata(TrackMetadata streamInfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if(streamInfo != null)
        {
            this$0.trackInfoArtist = streamInfo.artist;
            this$0.trackInfoAlbum = streamInfo.album;
            this$0.trackInfoYear = streamInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
