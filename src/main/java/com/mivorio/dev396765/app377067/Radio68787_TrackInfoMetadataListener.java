/*
 * Fills the activity's track info from an item and its metadata, then shows dialog 2 and logs the
 * metadata source to analytics.
 */
package com.mivorio.dev396765.app377067;

	final class Radio68787_TrackInfoMetadataListener implements MetadataListener {
		final Radio68787 radio;
		final AudioItem track;

		Radio68787_TrackInfoMetadataListener(Radio68787 radio, AudioItem track) {
			this.radio = radio;
			this.track = track;
		}

		@Override
		public final void onMetadata(TrackMetadata meta) {
			radio.removeDialog(3);
			radio.hideLoadingIndicator();
			radio.trackInfoTitle = track.title;
			// Null metadata yields empty artist, album and year. Otherwise the metadata values are
			// copied as they are, even if null.
			if (meta != null) {
				radio.trackInfoArtist = meta.artist;
				radio.trackInfoAlbum = meta.album;
				radio.trackInfoYear = meta.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = track.description;
			//
			// Display the TrackInfo Dialog
			//
			radio.showingTrackInfo = true;
			// resetTrackInfoViews runs after all the fields are set, just before dialog 2 is
			// shown.
			radio.resetTrackInfoViews();
			radio.showDialog(2);
			Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
		}

	};
