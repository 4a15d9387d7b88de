package com.mivorio.dev396765.app377067;

/**
 * Passes track-info download results to the radio, keeping the item the request was for.
 */
final class Radio68792_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback
{
  final AudioItem item;
  final Radio68792 radio;

  Radio68792_TrackInfoDownloadListener( Radio68792 radioPlayer, AudioItem item )
  {
    this.radio = radioPlayer;
    this.item = item;
  }

  @Override
  public final void onStreamInfo( final StreamInfo result )
  {
    radio.showTrackInfo( item, result );
  }


  @Override
  public final void onError( final String html, final int reason )
  {
    // Only these two reason codes keep the stream whose 7.html was bad; any other error is
    // ignored.
    if( reason == -3 || reason == -1 )
      radio.lastBadHtml = html;
  }
}
