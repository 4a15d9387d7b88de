package com.mivorio.dev396765.app377067;

/**
 * The tags read from an audio file: title, artist, album, year and genre (empty when absent).
 */
public class TrackMetadata {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
