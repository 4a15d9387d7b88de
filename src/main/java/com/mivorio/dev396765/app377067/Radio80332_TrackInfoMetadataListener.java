package com.mivorio.dev396765.app377067;

final class Radio80332_TrackInfoMetadataListener implements MetadataListener {
	
	final Radio80332 this$0;
	final AudioItem val$item;

	Radio80332_TrackInfoMetadataListener(Radio80332 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata mediametadata)
	{
		// Dialog 3 and the progress indicator go first; the fields are then filled before
		// dialog 2 shows and its onPrepareDialog reads them.
		this$0.removeDialog(3);
		this$0.hideProgress();
		this$0.trackInfoTitle = val$item.title;
		// Null metadata still shows the panel, with blanks rather than values left from an earlier
		// track.
		if(mediametadata != null)
		{
			this$0.trackInfoArtist = mediametadata.artist;
			this$0.trackInfoYear = mediametadata.year;
			this$0.trackInfoAlbum = mediametadata.album;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoAlbum = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoPanel();
		this$0.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
