/*
 * For Radio80331, closes dialog 3 and the loading track-info dialog and resets the fields. It then
 * shows dialog 2 with only the item's title and description, with artist, album, year and the
 * Shoutcast field empty.
 */
package com.mivorio.dev396765.app377067;

final class Radio80331_TrackInfoErrorRunnable implements Runnable {
	final Radio80331 radio;
	final AudioItem item;
	
	Radio80331_TrackInfoErrorRunnable(Radio80331 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Shows the track info without metadata.
	 */
	@Override
	public final void run() {
        radio.removeDialog(3);
        radio.closeLoadingTrackInfoDialog();
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
