package com.mivorio.dev396765.app377067;

final class TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
		final Radio68783 activity;
		final AudioItem item;
		TrackInfoDownloadListener(final Radio68783 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(final StreamInfo streamInfo) {
			activity.showStreamTrackInfo(item, streamInfo);
		}

		@Override
		public final void onError(final String message, final int errorCode) {
			// Only these two codes record the message. Any other code leaves trackInfoError
			// unchanged.
			if (errorCode == -3 || errorCode == -1) {
				activity.trackInfoError = message;
			}
		}
	}
