/*
 * Shows track info for an item once its metadata arrives. Dialog 3 is removed and the fields are
 * set from the item and the metadata. prepareTrackInfo and dialog 2 follow.
 */
package com.mivorio.dev396765.app377067;

final class Radio245836_TrackInfoMetadataListener implements MetadataListener {
	final Radio245836 owner;
	final AudioItem item;

	Radio245836_TrackInfoMetadataListener(final Radio245836 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata data) {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// Null metadata turns artist, album and year into empty strings instead of keeping the old
		// values. Title and description come from the item either way.
		if (data != null) {
			this.owner.trackInfoArtist = data.artist;
			this.owner.trackInfoAlbum = data.album;
			this.owner.trackInfoYear = data.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfo();
		this.owner.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
