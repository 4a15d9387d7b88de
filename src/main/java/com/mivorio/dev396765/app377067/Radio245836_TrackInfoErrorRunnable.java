/*
 * When the lookup fails, fills the owner's track info from the item only, shows dialog 2 and logs
 * an error label to analytics.
 */
package com.mivorio.dev396765.app377067;

final class Radio245836_TrackInfoErrorRunnable implements Runnable {
	final Radio245836 owner;
	final AudioItem item;

	Radio245836_TrackInfoErrorRunnable(final Radio245836 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		// prepareTrackInfo runs here before the fields are filled, unlike in the metadata
		// callback.
		this.owner.prepareTrackInfo();
		// Only title and description take the item's values. Artist, album, year and shoutcast are
		// emptied before dialog 2 is shown.
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
