package com.mivorio.dev396765.app377067;

final class Radio68789_TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback
{
    final Radio68789 this$0;
    final AudioItem val$item;

    Radio68789_TrackInfoDownloadListener(final Radio68789 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 keep the stream whose 7.html was bad. Other codes leave lastBadHtml
        // unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
