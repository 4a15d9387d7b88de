/*
 * Shows the track info dialog from the item alone when its metadata cannot be read. It closes
 * dialog 3, clears the track info fields, fills in only the title and description, opens dialog 2
 * and logs the error case.
 */
package com.mivorio.dev396765.app377067;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio68783 activity;
	final AudioItem item;

	TrackInfoErrorRunnable(final Radio68783 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
