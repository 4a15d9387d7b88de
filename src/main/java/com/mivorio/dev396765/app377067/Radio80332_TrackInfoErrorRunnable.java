/*
 * For Radio80332, closes dialog 3, hides progress and refreshes the track-info panel. It then sets
 * the title and description from the item with the other fields blank, shows dialog 2 and logs the
 * error path.
 */
package com.mivorio.dev396765.app377067;

final class Radio80332_TrackInfoErrorRunnable implements Runnable {
	
	final Radio80332 radio;
	final AudioItem item;

	Radio80332_TrackInfoErrorRunnable(Radio80332 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hideProgress();
		radio.refreshTrackInfoPanel();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoYear = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
