package com.mivorio.dev396765.app377067;

import android.content.Context;

/**
 * The user's playback preferences; the radio screens always stream.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
