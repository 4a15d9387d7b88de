/*
 * Fallback for Radio68785 that shows track info dialog 2 with only the item's title and
 * description, leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev396765.app377067;

final class Radio68785_TrackInfoErrorRunnable
	implements Runnable
{

	Radio68785_TrackInfoErrorRunnable(Radio68785 radio68785, AudioItem audioitem)
	{
		outer = radio68785;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// prepareTrackInfo runs before the fields are filled, unlike the metadata listener, which
		// calls it after filling them.
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// This label separates this fallback from the MediaMetadata path in analytics.
		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio68785 outer;
	final AudioItem item;
}
