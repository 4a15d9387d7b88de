package com.mivorio.dev396765.app377067;

final class Radio80331_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
    final AudioItem item;
	final Radio80331 radio;
	
	
	Radio80331_TrackInfoDownloadListener(Radio80331 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onStreamInfo(StreamInfo result) {

        radio.showTrackInfo(item, result);
        
    }

    @Override
    public final void onError(String message, int statusCode) {
        // Only status codes -3 and -1 keep the stream whose 7.html was bad in lastBadHtml. All
        // other codes are ignored.
        if (statusCode == -3 || statusCode == -1) {
        	radio.lastBadHtml = message;
        }
    }
    
}
