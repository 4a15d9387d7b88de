package com.mivorio.dev396765.app377067;

final class Radio80332_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {

	final Radio80332 radio;
	final AudioItem item;

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		radio.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// keep the response for these error codes
		if(i == -3 || i == -1)
		{
			// Only the stream whose 7.html was bad is kept; any other error code is dropped with
			// no feedback.
			radio.lastBadHtml = s;
		}
	}

	Radio80332_TrackInfoDownloadListener(Radio80332 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}
}
