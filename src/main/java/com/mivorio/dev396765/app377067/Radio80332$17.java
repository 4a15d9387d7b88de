package com.mivorio.dev396765.app377067;

final class Radio80332$17 implements Runnable {
	
	final Radio80332 this$0;
	final AudioItem val$item;

	Radio80332$17(Radio80332 radio, AudioItem audioitem)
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
		Radio80332.hideProgress(this$0);
		Radio80332.refreshTrackInfoPanel(this$0);
		this$0.trackInfoName = val$item.name;
		this$0.trackInfoArtist = "";
		this$0.trackInfoTitle = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$item.description;
		Radio80332.bindTrackInfoViews(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
