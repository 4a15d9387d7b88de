/*
 * Fills Radio80331's track-info fields from the item's title and description and from the given
 * tags, after closing dialog 3 and the loading dialog, then shows dialog 2 and logs the metadata
 * path.
 */
package com.mivorio.dev396765.app377067;

final class Radio80331_TrackInfoMetadataListener implements MetadataListener {
	final Radio80331 radio;
	final AudioItem item;

	Radio80331_TrackInfoMetadataListener(Radio80331 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata data) {
        
        // Get rid of the loading dialog first
        radio.removeDialog(3);
        radio.closeLoadingTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // Null tags leave artist, album and year as empty strings instead of nulls.
        if (data != null) {
            radio.trackInfoArtist = data.artist;
            radio.trackInfoAlbum = data.album;
            radio.trackInfoYear = data.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is set to an empty string on every call, whatever the tags hold.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
        // On this path resetTrackInfo runs after the fields are set.
        radio.resetTrackInfo();
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    }	
}
