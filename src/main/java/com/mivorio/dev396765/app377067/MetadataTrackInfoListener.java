/*
 * Copies an item's title and description, plus any artist, album and year from the metadata
 * result, into the owner's track-info fields. It then asks the owner to show a dialog and logs the
 * view.
 */
package com.mivorio.dev396765.app377067;

final class MetadataTrackInfoListener
implements MetadataListener
{  
	final Radio68798 owner;
	final AudioItem item;

	MetadataTrackInfoListener( Radio68798 broadcastReceiver, AudioItem audioItem )
	{
		owner = broadcastReceiver;
		item = audioItem;
	}

	@Override
	public final void onMetadata( TrackMetadata mediaMetadata )
	{
		owner.removeDialog( 3 );
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings, so values from an earlier
		// track are overwritten.
		if ( mediaMetadata != null ) {
			owner.trackInfoArtist = mediaMetadata.artist;
			owner.trackInfoAlbum = mediaMetadata.album;
			owner.trackInfoYear = mediaMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;      

		// The scroll position is reset only after the values are copied into the owner's fields.
		owner.prepareTrackInfo();
		owner.showDialog( 2 );
		Analytics.logDetail( "Radio", "Show Track Info", "MediaMetadata" );
	}
}
