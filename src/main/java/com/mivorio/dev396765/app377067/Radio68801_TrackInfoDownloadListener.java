/*
 * Routes a remote track info result for one item to showTrackInfo, and on error keeps the text in
 * lastBadHtml for codes -3 and -1 only.
 */
package com.mivorio.dev396765.app377067;

final class Radio68801_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback
{
	private final AudioItem item;

	final Radio68801 radio;

	Radio68801_TrackInfoDownloadListener(Radio68801 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo s)
	{
		radio.showTrackInfo(item, s);
	}

	@Override
	public final void onError(final String explain, final int value)
	{
		// Any other value leaves lastBadHtml unchanged.
		if (value == -3 || value == -1)
		{
			radio.lastBadHtml = explain;
		}
	}
}
