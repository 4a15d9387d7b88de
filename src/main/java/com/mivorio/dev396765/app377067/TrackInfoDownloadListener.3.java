package com.mivorio.dev396765.app377067;

final class TrackInfoDownloadListener
implements RemoteTrackInfoTask.Callback
{  
	final Radio68798 owner;
	final AudioItem item;

	TrackInfoDownloadListener( Radio68798 broadcastReceiver, AudioItem audioItem )
	{
		owner = broadcastReceiver;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo( StreamInfo streamInfo )
	{
		// The result is passed along with the item captured when this listener was created.
		owner.getTrackInfoDataDone( item, streamInfo );
	}

	@Override
	public final void onError( String html, int responseType )
	{
		// Only these two response types keep the returned text.
		if ( responseType == -3 || responseType == -1 ) {
			// Other error types leave lastBadHtml unchanged, so it may still hold text from an
			// earlier error.
			owner.lastBadHtml = html;
		}
	}
}
