package com.mivorio.dev396765.app377067;

/**
 * Handles the result of the remote track-info lookup for one item.
 */
final class Radio245836_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
	final Radio245836 owner;
	final AudioItem item;

	Radio245836_TrackInfoDownloadListener(final Radio245836 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String html, final int role) {
		// Only roles -3 and -1 keep the stream whose 7.html was bad. Other error roles are
		// ignored.
		if (role == -3 || role == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
