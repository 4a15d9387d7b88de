/*
 * doInBackground reads tags through a MediaMetadataRetriever pointed at the first descriptor
 * passed in, and onPostExecute hands the result to the listener given at construction. That result
 * is null when reading throws.
 */
package com.mivorio.dev396765.app377067;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to this asset's range, since the
            // descriptor can cover a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return HtmlInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Failures from setDataSource or readTags end up as a null result for the listener.
            return null;
        } finally {
            // Runs on success and on failure, so the retriever is always released and the
            // descriptor always closed here.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Both exception kinds are swallowed, so the finally block above cannot throw.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
