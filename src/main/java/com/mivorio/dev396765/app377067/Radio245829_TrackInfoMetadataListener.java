/*
 * Shows a Radio245829 screen's track info once a track's tags arrive: title and description come
 * from the item, and artist, album and year come from the tags.
 */
package com.mivorio.dev396765.app377067;

final class Radio245829_TrackInfoMetadataListener implements MetadataListener {
	final Radio245829 radio;
	final AudioItem item;
	
	Radio245829_TrackInfoMetadataListener(Radio245829 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onMetadata(TrackMetadata data) {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		if (data != null) {
			radio.trackInfoArtist = data.artist;
			radio.trackInfoAlbum = data.album;
			radio.trackInfoYear = data.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		// Runs only after every track info field above has been set.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
