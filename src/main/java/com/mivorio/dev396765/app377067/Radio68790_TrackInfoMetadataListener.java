/*
 * Fills the activity's track info from an item and the metadata passed in, after removing dialog 3
 * and calling resetTrackInfo. It then prepares and shows dialog 2 and logs the metadata source.
 */
package com.mivorio.dev396765.app377067;

final class Radio68790_TrackInfoMetadataListener implements MetadataListener {
    final Radio68790 radio;
    final AudioItem item;
    
    Radio68790_TrackInfoMetadataListener(Radio68790 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata streamInfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty. Otherwise they are copied as they
        // are. Shoutcast is emptied in both cases.
        if(streamInfo != null)
        {
            radio.trackInfoArtist = streamInfo.artist;
            radio.trackInfoAlbum = streamInfo.album;
            radio.trackInfoYear = streamInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.prepareTrackInfo();
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }
}
