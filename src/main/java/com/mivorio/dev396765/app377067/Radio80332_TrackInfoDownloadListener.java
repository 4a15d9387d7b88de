package com.mivorio.dev396765.app377067;

final class Radio80332_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {

	final Radio80332 this$0;
	final AudioItem val$item;

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		this$0.showTrackInfo(val$item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// keep the response for these error codes
		if(i == -3 || i == -1)
		{
			// Only the stream whose 7.html was bad is kept; any other error code is dropped with
			// no feedback.
			this$0.lastBadHtml = s;
		}
	}

	Radio80332_TrackInfoDownloadListener(Radio80332 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}
}
