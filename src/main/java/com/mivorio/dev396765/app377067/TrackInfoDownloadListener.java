package com.mivorio.dev396765.app377067;

final class TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
		final Radio68783 activity;
		final AudioItem item;
		TrackInfoDownloadListener(final Radio68783 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void onStreamInfo(final StreamInfo streamInfo) {
			activity.showTrackInfo(item, streamInfo);
		}

		@Override
		public final void onError(final String message, final int errorCode) {
			// Only these two codes record the stream whose 7.html was bad in lastBadHtml. Any
			// other code leaves it unchanged.
			if (errorCode == -3 || errorCode == -1) {
				activity.lastBadHtml = message;
			}
		}
	}
