package com.mivorio.dev396765.app377067;

final class TrackInfoMetadataListener implements MetadataListener {
		final Radio68783 activity;
		final AudioItem item;

		TrackInfoMetadataListener(final Radio68783 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void onMetadata(final TrackMetadata metadata) {
			// Null metadata gives empty artist, album and year. Title and description always come
			// from the item and are set before showDialog reads them.
			activity.removeDialog(3);
			activity.resetTrackInfo();
			activity.trackInfoTitle = item.title;
			if (metadata != null) {
				activity.trackInfoArtist = metadata.artist;
				activity.trackInfoAlbum = metadata.album;
				activity.trackInfoYear = metadata.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.prepareTrackInfo();
			activity.showDialog(2);
			Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
		}
	}
