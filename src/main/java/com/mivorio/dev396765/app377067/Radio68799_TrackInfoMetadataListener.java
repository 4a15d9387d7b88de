/*
 * Handles the metadata result for one item: closes dialog 3 and resets the track info. Title and
 * description come from the item, and artist, album and year from the metadata. It then prepares
 * and shows dialog 2 and logs the metadata source.
 */
package com.mivorio.dev396765.app377067;

final class Radio68799_TrackInfoMetadataListener implements MetadataListener
{
  final Radio68799 radio;
  final AudioItem item;

  Radio68799_TrackInfoMetadataListener(Radio68799 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // Null metadata still leads to the dialog, with artist, album and year set to empty strings.
    if (metadata != null)
    {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfo();
    this.radio.showDialog(2);
    Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
  }
}
