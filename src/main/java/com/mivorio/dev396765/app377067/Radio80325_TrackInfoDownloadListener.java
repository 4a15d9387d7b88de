package com.mivorio.dev396765.app377067;

/**
 * Track info callback tied to one activity and one item.
 */
final class Radio80325_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
    final Radio80325 this$0;
    final AudioItem val$item;

    Radio80325_TrackInfoDownloadListener(final Radio80325 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the returned text; all other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }
}
