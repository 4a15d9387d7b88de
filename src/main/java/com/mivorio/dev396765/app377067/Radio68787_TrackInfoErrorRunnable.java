/*
 * After a failed lookup, removes dialog 3 and hides the loading indicator. It then sets the item's
 * title and description, leaves the other fields empty and shows dialog 2.
 */
package com.mivorio.dev396765.app377067;

	final class Radio68787_TrackInfoErrorRunnable implements Runnable {
		final Radio68787 radio;
		final AudioItem track;

		Radio68787_TrackInfoErrorRunnable(Radio68787 radio, AudioItem track) {
			this.radio = radio;
			this.track = track;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.hideLoadingIndicator();
			// The views are reset before the fields are filled here. The metadata listener resets
			// them after.
			radio.resetTrackInfoViews();
			radio.trackInfoTitle = track.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = track.description;
			//
			// Display the TrackInfo Dialog
			//
			radio.showingTrackInfo = true;
			radio.showDialog(2);
			Analytics.logDetail("Radio", "Show Track Info",
					"Error (AssetFileDescriptor)");
		}

	};
