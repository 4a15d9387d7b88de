package com.mivorio.dev396765.app377067;

final class Radio80327_TrackInfoMetadataListener implements MetadataListener {

	final Radio80327 radio;
	final AudioItem item;

	Radio80327_TrackInfoMetadataListener(Radio80327 radio, AudioItem audioitem1) {
		this.radio = radio;
		item = audioitem1;
	}

	/**
	 * A null metadata result still shows the dialog, with blank artist, album and year. The fields
	 * must be filled before dialog 2 is shown, as its onPrepareDialog fills the views from them.
	 */
	@Override
	public final void onMetadata(TrackMetadata mediametadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (mediametadata != null) {
			radio.trackInfoArtist = mediametadata.artist;
			radio.trackInfoAlbum = mediametadata.album;
			radio.trackInfoYear = mediametadata.year;
		} 
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.resetDialogState();
		// Show the dialog
		radio.showDialog(2);
		// Analytics for successful use of track info
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
