/*
 * Fills the activity's track info from an item and its metadata, removing dialog 3 first and
 * showing dialog 2 last. A metadata label is logged to analytics.
 */
package com.mivorio.dev396765.app377067;

final class Radio68792_TrackInfoMetadataListener implements MetadataListener
{
  final AudioItem item;
  final Radio68792 radio;

  Radio68792_TrackInfoMetadataListener( Radio68792 radioPlayer, AudioItem item )
  {
    this.radio = radioPlayer;
    this.item = item;
  }

  @Override
  public final void onMetadata( final TrackMetadata metadata )
  {
    radio.removeDialog( 3 );
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    // Null metadata empties artist, album and year. Title and description come from the item
    // either way.
    if(metadata != null)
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
    radio.prepareTrackInfo();
    radio.showDialog( 2 );
    Analytics.logDetail( "Radio", "Show Track Info", "MediaMetadata" );
  }
}
