package com.mivorio.dev396765.app377067;

final class TrackDownloadListener implements RemoteTrackInfoTask.DownloadListener {
	final Radio68788 radio;
	final AudioItem item;

	TrackDownloadListener(Radio68788 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int ex) {
		// Keep the returned HTML for these error codes
		if (ex == -3 || ex == -1) {
			radio.lastBadHtml = html;
		}
	}
}
