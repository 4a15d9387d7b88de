/*
 * Handles each load request on the IntentService worker thread. It resolves FILENAME in the app's
 * files directory, parses its JSON into a fresh map, registers that map, then sends one local
 * broadcast whose action ends in the outcome. The static read is also used by AudioCacheUpdater
 * when no map is registered under a name.
 */
package com.mivorio.dev396765.app377067;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file written by AudioCacheSaver into a new map and registers it under the file
 * name (AudioCacheService.putCacheMap). Answers LOADED, FILE_NOT_FOUND or ERROR; each answer
 * carries the FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String answer = "LOADED";
        // A missing file is reported as its own answer, not as an error.
        if (!file.exists()) {
            answer = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(fileName, read(file));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                answer = "ERROR";
            }
        }
        // For example, a missing file gives the action ending in "broadcast.FILE_NOT_FOUND".
        Intent reply = new Intent("com.mivorio.dev396765.app377067.AudioCacheLoader.broadcast." + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev396765.app377067.extra.FILENAME", fileName);
        // The flag is echoed back, false when the request lacked it, so the receiver can decide
        // what to do with the loaded map.
        reply.putExtra("com.mivorio.dev396765.app377067.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
                "com.mivorio.dev396765.app377067.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file goes into one buffer sized from its length.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // Each entry is put into the map as it is read. Past the default size, the least recently
        // used entries are evicted, and their local files are deleted without notice, since no
        // removal listener is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Decoded as UTF-8, matching the encoding AudioCacheSaver writes.
        map.readJson(new JSONArray(new String(data, "UTF-8")));
        return map;
    }
}
