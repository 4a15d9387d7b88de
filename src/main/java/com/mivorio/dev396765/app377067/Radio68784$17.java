package com.mivorio.dev396765.app377067;

final class Radio68784$17 implements Runnable {
    final Radio68784 radio;
    final AudioItem val$a;

    Radio68784$17(Radio68784 main, AudioItem item) {
        radio = main;
        val$a = item;
    }

    @Override
    public final void run() {
        // 3: progress dialog
        radio.removeDialog(3);
        // Fallback when track info could not be read: only the item's own title and description
        // are shown. The analytics label records the failure.
        Radio68784.clearTrackInfo(radio);
        Radio68784.prepareTrackInfoDialog(radio);
        radio.trackTitle = val$a.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackComment = "";
        radio.trackDescription = val$a.description;
        Radio68784.updateTrackInfoView(radio);
        radio.trackInfoReady = true;
        // 2: track info dialog
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
