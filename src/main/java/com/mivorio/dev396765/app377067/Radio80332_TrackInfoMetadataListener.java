/*
 * Receives an item's tags for Radio80332 and shows them in dialog 2: title and description come
 * from the item, artist, year and album from the tags, and the Shoutcast field stays blank.
 */
package com.mivorio.dev396765.app377067;

final class Radio80332_TrackInfoMetadataListener implements MetadataListener {
	
	final Radio80332 radio;
	final AudioItem item;

	Radio80332_TrackInfoMetadataListener(Radio80332 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata mediametadata)
	{
		// Dialog 3 and the progress indicator go first; the fields are then filled before
		// dialog 2 shows and its onPrepareDialog reads them.
		radio.removeDialog(3);
		radio.hideProgress();
		radio.trackInfoTitle = item.title;
		// With null tags the three tag fields become empty strings, and dialog 2 still opens.
		if(mediametadata != null)
		{
			radio.trackInfoArtist = mediametadata.artist;
			radio.trackInfoYear = mediametadata.year;
			radio.trackInfoAlbum = mediametadata.album;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoYear = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		// refreshTrackInfoPanel runs after the fields are set here, while the error runnable calls
		// it before assigning them.
		radio.refreshTrackInfoPanel();
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
