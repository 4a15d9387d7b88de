package com.mivorio.dev396765.app377067;

/**
 * Only error codes -3 and -1 store the reason on the owner. Any other failure is ignored, and
 * success hands the stream info to the owner along with its item.
 */
final class TrackDownloadListener implements RemoteTrackInfoTask.DownloadListener {
     final Radio68791 owner;
     final AudioItem audioItem;

    TrackDownloadListener(Radio68791 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
         * This method is called when the track info has been retrieved.
         */
        @Override
        public final void onSuccess(StreamInfo streamInfo) {
            owner.onStreamInfoLoaded(audioItem, streamInfo);
        }

        /**
         * This method is called when this task fails, with an error message describing the reason.
         *
         * @param reason an error message
         * @param errorCode an error code
         */
        @Override
        public final void onFailure(String reason, int errorCode) {
            if (errorCode == -3 || errorCode == -1) {
                owner.lastBadInfoHtml = reason;
            }
        }

    }
