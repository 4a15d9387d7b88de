/*
 * Shows a Radio245829 screen's track info built from the item alone, with every tag field blank,
 * then logs it as the error case.
 */
package com.mivorio.dev396765.app377067;

final class Radio245829_TrackInfoErrorRunnable implements Runnable {
	final Radio245829 radio;
	final AudioItem item;
	
	Radio245829_TrackInfoErrorRunnable(Radio245829 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		// The dialog is prepared before the fields below are filled, while the metadata path
		// prepares it after filling them.
		radio.prepareTrackInfoDialog();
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
