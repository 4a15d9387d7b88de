/*
 * Writes a metadata result for one item into the radio's track info fields and shows dialog 2.
 * Dialog 3 is removed and the fields are reset first. Title and description come from the item,
 * and artist, album and year from the metadata. prepareTrackInfo runs only after all fields are
 * set.
 */
package com.mivorio.dev396765.app377067;

// Referenced classes of package com.mivorio.dev396765.app377067:
//            Radio80324, AudioItem

final class Radio80324_TrackInfoMetadataListener
	implements MetadataListener
{

	final Radio80324 radio;
	final AudioItem item;

	Radio80324_TrackInfoMetadataListener(Radio80324 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// When metadata is null, the three metadata fields become empty strings and the dialog
		// still opens.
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
		radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(2);
		// Tagged MediaMetadata on both branches, including a null result.
		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	}
}
