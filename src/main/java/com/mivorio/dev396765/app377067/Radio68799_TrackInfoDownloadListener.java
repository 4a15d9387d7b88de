/*
 * Relays a remote track info lookup for one item back to its radio: a result goes straight to
 * showTrackInfo, and an error at most records its html in lastBadHtml.
 */
package com.mivorio.dev396765.app377067;

final class Radio68799_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback
{
  final Radio68799 radio;
  final AudioItem item;

  Radio68799_TrackInfoDownloadListener(Radio68799 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.radio.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String html, int statusCode)
  {
    // Only codes -3 and -1 overwrite lastBadHtml; any other code, for example -2, leaves the
    // earlier value in place.
    if ((statusCode == -3) || (statusCode == -1))
      this.radio.lastBadHtml = html;
  }
}
