/*
 * On a failed lookup, gives the activity the item's title and description with the other fields
 * empty. It then shows dialog 2 and logs an error label.
 */
package com.mivorio.dev396765.app377067;

final class Radio68792_TrackInfoErrorRunnable implements Runnable
{
  final AudioItem item;
  final Radio68792 radio;

  Radio68792_TrackInfoErrorRunnable( Radio68792 radioPlayer, AudioItem item )
  {
    this.radio = radioPlayer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog( 3 );
    radio.resetTrackInfo();
    // prepareTrackInfo runs before the fields are set on this path.
    radio.prepareTrackInfo();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.showingTrackInfo = true;
    radio.showDialog( 2 );
    Analytics.logDetail( "Radio", "Show Track Info", "Error (AssetFileDescriptor)" );
  }
}
