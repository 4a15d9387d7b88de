package com.mivorio.dev396765.app377067;

final class TrackInfoMetadataListener implements MetadataListener {
		final Radio68783 activity;
		final AudioItem item;

		TrackInfoMetadataListener(final Radio68783 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void onMetadata(final MediaMetadata metadata) {
			// Null metadata gives empty artist, album and genre. Title and description always come
			// from the item and are set before applyTrackInfo and showDialog read them.
			activity.removeDialog(3);
			activity.finishTrackInfoRequest();
			activity.trackInfoTitle = item.title;
			if (metadata != null) {
				activity.trackInfoArtist = metadata.artist;
				activity.trackInfoAlbum = metadata.album;
				activity.trackInfoGenre = metadata.genre;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoGenre = "";
			}
			activity.trackInfoComment = "";
			activity.trackInfoDescription = item.description;
			activity.applyTrackInfo();
			activity.trackInfoReady = true;
			activity.refreshTrackInfoViews();
			activity.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	}
