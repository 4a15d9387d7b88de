/*
 * Shows the track info dialog when an item's metadata cannot be read. Dialog 3 is removed and the
 * track info is reset and prepared. Title and description are taken from the item with the other
 * fields blank, then dialog 2 is shown and the error source is logged.
 */
package com.mivorio.dev396765.app377067;

final class Radio68801_TrackInfoErrorRunnable implements Runnable
{
	/**
	 * These ids match the literal 2 and 3 used by the other track info callbacks, so they must
	 * stay in step.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;

	private final AudioItem item;

	final Radio68801 radio;

	Radio68801_TrackInfoErrorRunnable(Radio68801 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(PROGRESS_DIALOG_ID);
		radio.resetTrackInfo();
		// The new dialog starts scrolled to the top.
		radio.prepareTrackInfo();

		radio.trackInfoTitle = item.title;
		// Without metadata, artist, album, year and shoutcast are always empty.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showingTrackInfo = true;
		radio.showDialog(TRACK_INFO_DIALOG_ID);

		Analytics.logDetail("Radio", "Show Track Info",
			"Error (AssetFileDescriptor)");
	}
}
