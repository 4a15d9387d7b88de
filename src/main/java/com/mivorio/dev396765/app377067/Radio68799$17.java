package com.mivorio.dev396765.app377067;

final class Radio68799$17
  implements Runnable
{
  final Radio68799 radio;
  final AudioItem item;

  Radio68799$17(Radio68799 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
public final void run()
  {
    this.radio.removeDialog(3);
    Radio68799.access$5200(this.radio);
    Radio68799.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio68799.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
