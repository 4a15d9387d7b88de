package com.mivorio.dev396765.app377067;

/**
 * Only error codes -3 and -1 store the failed stream on the owner. Any other failure is ignored,
 * and success hands the stream info to the owner along with its item.
 */
final class TrackDownloadListener implements RemoteTrackInfoTask.Callback {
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
        public final void onStreamInfo(StreamInfo streamInfo) {
            owner.showTrackInfo(audioItem, streamInfo);
        }

        /**
         * This method is called when this task fails, with the stream whose status could not be
         * read.
         *
         * @param reason the stream whose 7.html could not be read
         * @param errorCode an error code
         */
        @Override
        public final void onError(String reason, int errorCode) {
            if (errorCode == -3 || errorCode == -1) {
                owner.lastBadInfoHtml = reason;
            }
        }

    }
