/*
 * Fills the track info fields from one metadata result and shows them. Title and description
 * always come from the item, and shoutcast is always blank. Artist, album and year come from the
 * metadata, or are blanked when it is null. The dialog is only prepared and shown once every field
 * is written.
 */
package com.mivorio.dev396765.app377067;

final class Radio68801_TrackInfoMetadataListener implements MetadataListener
{
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;

	private final AudioItem item;

	final Radio68801 radio;

	Radio68801_TrackInfoMetadataListener(Radio68801 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		// Closes the lookup progress and drops the lookup before the track info is shown.
		radio.removeDialog(PROGRESS_DIALOG_ID);
		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;
		// Null metadata does not abort: the dialog still shows title and description, with three
		// empty fields.
		if (metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showingTrackInfo = true;
		// The new dialog starts scrolled to the top.
		radio.prepareTrackInfo();
		radio.showDialog(TRACK_INFO_DIALOG_ID);

		// Logged only after showDialog, and tagged MediaMetadata even when the metadata was null.
		Analytics.logDetail("Radio", "Show Track Info",
			"MediaMetadata");
	}
}
