package com.mivorio.dev396765.app377067;

final class Radio245829_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
	final Radio245829 radio;
	final AudioItem item;
	
	Radio245829_TrackInfoDownloadListener(Radio245829 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo a_streamInfo) {
		radio.showTrackInfo(item, a_streamInfo);
	}

	@Override
	public final void onError(String a_errorString, int a_errorCode) {
		// Only codes -3 and -1 keep the stream whose 7.html was bad in lastBadHtml. Any other code
		// is dropped with no feedback.
		switch (a_errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = a_errorString;
			break;
		}
	}
}
