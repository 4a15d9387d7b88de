package com.mivorio.dev396765.app377067;

final class TrackInfoMetadataListener implements MetadataCallback
{
	final Radio68802 radio;
	private final AudioItem item;
	TrackInfoMetadataListener(Radio68802 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata meta)
	{
		// Previous values are cleared first. Null metadata blanks artist, album and year so
		// nothing from an earlier track remains.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (meta != null)
		{
			radio.trackInfoArtist = meta.artist;
			radio.trackInfoAlbum= meta.album;
			radio.trackInfoYear = meta.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum= "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		// The fields are filled and the view refreshed before dialog 2 is prepared and shown.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
