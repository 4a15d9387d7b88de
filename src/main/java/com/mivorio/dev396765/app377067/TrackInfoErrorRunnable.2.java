package com.mivorio.dev396765.app377067;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio68788 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio68788 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// With no metadata, only the item's title and description are shown. The other fields are
		// blank.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.beginTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		// This opens the same dialog as the success path, so the user still sees partial info.
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
