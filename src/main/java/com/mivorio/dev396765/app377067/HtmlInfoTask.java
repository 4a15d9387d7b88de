/*
 * Reads the title, artist, album, year and genre tags of a web audio address with
 * MediaMetadataRetriever and passes the result to the listener given at construction. A source
 * that fails gives the listener null. readTags is static, so it works on any retriever whose data
 * source is already set.
 */
package com.mivorio.dev396765.app377067;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web, from its address.
 */
public class HtmlInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataListener listener;

    public HtmlInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first address is read; the empty header map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or parsed gives null instead of an exception.
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, so no field is null.
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
