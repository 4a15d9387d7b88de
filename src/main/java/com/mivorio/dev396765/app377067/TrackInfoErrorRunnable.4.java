package com.mivorio.dev396765.app377067;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio68794 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio68794 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio68794.cancelTrackInfoTask(radio);
        Radio68794.stopTrackInfoRefresh(radio);

        // Shows the same dialog as a metadata result with no metadata: only the item's title and
        // description are filled, every other field is empty.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio68794.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
