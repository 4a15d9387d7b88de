/*
 * Returns a remote track info lookup to one radio. A stream info result is forwarded with the item
 * to showTrackInfo. An error keeps its text in lastBadHtml only when the code is -3 or -1.
 */
package com.mivorio.dev396765.app377067;

// Referenced classes of package com.mivorio.dev396765.app377067:
//            Radio80324, RemoteTrackInfoTask, StreamInfo, AudioItem

final class Radio80324_TrackInfoDownloadListener
	implements RemoteTrackInfoTask.Callback
{

	final Radio80324 radio;
	final AudioItem item;

	Radio80324_TrackInfoDownloadListener(Radio80324 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		radio.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// For i equal to -2, or any value other than -3 and -1, lastBadHtml keeps its previous
		// content.
		if (i == -3 || i == -1)
		{
			radio.lastBadHtml = s;
		}
	}
}
