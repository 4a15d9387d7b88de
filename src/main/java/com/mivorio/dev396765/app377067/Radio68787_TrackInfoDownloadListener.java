package com.mivorio.dev396765.app377067;

	/**
	 * Receives the result of a remote track-info lookup for one track.
	 */
	final class Radio68787_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
		final Radio68787 radio;
		final AudioItem track;

		Radio68787_TrackInfoDownloadListener(Radio68787 radio, AudioItem track) {
			this.radio = radio;
			this.track = track;
		}

		@Override
		public final void onStreamInfo(StreamInfo trackInfo) {
			radio.showTrackInfo(track, trackInfo);
		}

		@Override
		public final void onError(String str, int i) {
			// Only codes -3 and -1 keep the stream whose 7.html was bad in lastBadHtml; other codes
			// are ignored.
			if ((i == -3) || (i == -1)) {
				radio.lastBadHtml = str;
			}
		}

	}
