/*
 * Sets the outer activity's track info from an item and its metadata after removing dialog 3. It
 * then prepares and shows dialog 2 and logs the metadata source.
 */
package com.mivorio.dev396765.app377067;

final class Radio68785_TrackInfoMetadataListener
	implements MetadataListener
{

	Radio68785_TrackInfoMetadataListener(Radio68785 radio68785, AudioItem audioitem)
	{
		outer = radio68785;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// With null metadata the three metadata fields become empty. Title and description always
		// come from the item, and shoutcast is always emptied.
		if (metadata != null)
		{
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.prepareTrackInfo();
		outer.showDialog(2);
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}

	final Radio68785 outer;
	final AudioItem item;
}
