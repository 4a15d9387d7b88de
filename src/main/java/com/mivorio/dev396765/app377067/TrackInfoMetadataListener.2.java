package com.mivorio.dev396765.app377067;

final class TrackInfoMetadataListener implements MetadataListener {
	final Radio68788 radio;
	final AudioItem item;

	TrackInfoMetadataListener(Radio68788 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown. Null metadata leaves artist, album and
		// year empty rather than null.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// All fields are filled before refreshTrackInfo so the refresh shows the new values.
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.beginTrackInfo();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
