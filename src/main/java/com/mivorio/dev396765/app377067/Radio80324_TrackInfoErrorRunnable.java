/*
 * Shows dialog 2 for an item whose metadata lookup failed, after closing dialog 3 and resetting
 * and preparing the track info. Only the item's title and description are kept, the four other
 * fields are blanked, and the error source is logged.
 */
package com.mivorio.dev396765.app377067;

// Referenced classes of package com.mivorio.dev396765.app377067:
//            Radio80324, AudioItem

final class Radio80324_TrackInfoErrorRunnable
	implements Runnable
{

	final Radio80324 radio;
	final AudioItem item;

	Radio80324_TrackInfoErrorRunnable(Radio80324 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Prepared before the fields are written here; the metadata listener prepares afterwards.
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
