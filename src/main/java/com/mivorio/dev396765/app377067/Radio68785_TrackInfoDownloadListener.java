package com.mivorio.dev396765.app377067;

/**
 * Receives the result of a remote track info lookup for one AudioItem.
 */
final class Radio68785_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
	final Radio68785 outer;
	final AudioItem item;

	Radio68785_TrackInfoDownloadListener(Radio68785 radio68785, AudioItem audioitem) {
		outer = radio68785;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		outer.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String message, int errorType) {
		// The stream whose 7.html was bad is recorded only for error types -3 and -1; all other
		// errors are ignored.
		if (errorType == -3 || errorType == -1)
			outer.lastInvalidPage = message;
	}
}
