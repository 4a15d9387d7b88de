/*
 * Fills the owner's track-info fields from the audio item alone, using its title and description
 * and leaving artist, album, year and shoutcast text blank, then marks track info as showing,
 * swaps dialog 3 for dialog 2 and logs an analytics detail.
 */
package com.mivorio.dev396765.app377067;

final class TrackInfoFallback implements Runnable {

    final Radio68791 owner;
    final AudioItem audioItem;

    TrackInfoFallback(Radio68791 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);

        owner.resetTrackInfo();
        owner.prepareTrackInfo();

        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
};
