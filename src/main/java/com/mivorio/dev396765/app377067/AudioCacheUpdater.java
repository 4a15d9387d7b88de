package com.mivorio.dev396765.app377067;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for another cache file than AudioCacheService's current one: in that
 * file's map (the registered one, else the one on disk) the KEY's entry gets the file at PATH and
 * the state DOWNLOADED, and the file is written. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String fileName =
                intent.getStringExtra("com.mivorio.dev396765.app377067.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.PATH");
        String answer = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setFileName(key, new File(path).getName());
            map.setFileExists(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(map, file);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            answer = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev396765.app377067.AudioCacheUpdater.broadcast." + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
