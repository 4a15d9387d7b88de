package com.mivorio.dev396765.app377067;

final class Radio80332_TrackInfoErrorRunnable implements Runnable {
	
	final Radio80332 this$0;
	final AudioItem val$item;

	Radio80332_TrackInfoErrorRunnable(Radio80332 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows only the item's name and description; the other fields are cleared so values from
		// an earlier track don't remain.
		this$0.removeDialog(3);
		this$0.hideProgress();
		this$0.refreshTrackInfoPanel();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
