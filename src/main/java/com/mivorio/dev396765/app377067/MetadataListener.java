package com.mivorio.dev396765.app377067;

/**
 * Receives the tags of a track, or null when none could be read.
 */
public interface MetadataListener {
    void onMetadata(TrackMetadata metadata);
}
