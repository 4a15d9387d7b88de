package com.mivorio.dev396765.app377067;

final class Radio80332$16 implements MetadataListener {
	
	final Radio80332 this$0;
	final AudioItem val$item;

	Radio80332$16(Radio80332 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(MediaMetadata mediametadata)
	{
		// Dialog 3 and the progress indicator go first; the fields are then filled before
		// bindTrackInfoViews reads them and dialog 2 shows.
		this$0.removeDialog(3);
		Radio80332.hideProgress(this$0);
		this$0.trackInfoName = val$item.name;
		// Null metadata still shows the panel, with blanks rather than values left from an earlier
		// track.
		if(mediametadata != null)
		{
			this$0.trackInfoArtist = mediametadata.artist;
			this$0.trackInfoTitle = mediametadata.title;
			this$0.trackInfoAlbum = mediametadata.album;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoTitle = "";
			this$0.trackInfoAlbum = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$item.description;
		Radio80332.bindTrackInfoViews(this$0);
		this$0.trackInfoShown = true;
		Radio80332.refreshTrackInfoPanel(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
