package com.mivorio.dev396765.app377067;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the cache map registered under a file name (AudioCacheService.putCacheMap) to that file
 * in the app's files directory, as JSON. Answers SAVED, CANCELLED when no map is registered under
 * the name, or ERROR; each answer carries the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String fileName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String answer = "SAVED";
        if (map == null) {
            answer = "CANCELLED";
        } else {
            try {
                write(map, getFileStreamPath(fileName));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                answer = "ERROR";
            }
        }
        Intent reply = new Intent("com.mivorio.dev396765.app377067.AudioCacheSaver.broadcast." + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev396765.app377067.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Writes to a temporary file beside file, then renames it, so file is never half written. */
    static void write(AudioCacheMap map, File file) throws IOException, JSONException {
        File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
        try {
            out.write(map.toJson().toString());
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, so they show
     * this notification while they work.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
        service.startForeground(R.id.audio_cache_save_notification, notification);
    }
}
