package com.mivorio.dev396765.app377067;

final class TrackInfoDownloadListener implements TrackInfoFetcher.Listener
{
	final Radio68802 radio;
	private final AudioItem item;
	TrackInfoDownloadListener(Radio68802 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo data)
	{
		radio.showTrackInfo(item, data);
	}
	
	@Override
	public final void onError(String errorMesg, int errorType)
	{
		// Only error types -1 and -3 keep the message in lastBadHtml; all other errors are
		// ignored.
		if (errorType == -1 || errorType == -3)
		{
			radio.lastBadHtml = errorMesg;
		}
	}
}
