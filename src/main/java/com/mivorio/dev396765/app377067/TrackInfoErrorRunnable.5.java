package com.mivorio.dev396765.app377067;

final class TrackInfoErrorRunnable
implements Runnable
{  
	final Radio68798 owner;
	final AudioItem item;

	TrackInfoErrorRunnable( Radio68798 radio, AudioItem audioItem )
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		owner.dismissProgressDialog();
		// This fills the same fields as the metadata path, leaving all but title and description
		// blank, so the dialog still opens.
		owner.clearMediaMetadata();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.sendTrackInfoToAnalytics();
		owner.showingTrackInfo = true;   
		owner.showDialog( 2 );
		Analytics.trackEvent( "Radio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}
}
