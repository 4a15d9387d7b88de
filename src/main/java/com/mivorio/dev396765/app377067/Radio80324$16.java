package com.mivorio.dev396765.app377067;

// Referenced classes of package com.mivorio.dev396765.app377067:
//            Radio80324, AudioItem

final class Radio80324$16
	implements MetadataListener
{

	final Radio80324 radio;
	final AudioItem item;

	Radio80324$16(Radio80324 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	/**
	 * Fills every track info field before showDialog(2), so the dialog is built from them. Fields
	 * fall back to empty strings when metadata is null.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// Dialog 3 is removed first, so the two dialogs never show together.
		radio.removeDialog(3);
		Radio80324.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio80324.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio80324.access$5400(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
