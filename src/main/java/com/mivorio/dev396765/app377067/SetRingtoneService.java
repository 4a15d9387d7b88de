/*
 * onHandleIntent checks the item and type from the intent, has copy write the item's audio to a
 * file in the app's external files folder for that type, points the system default of that type at
 * the file, and then sends exactly one local broadcast. Every failure, whether a bad parameter,
 * missing storage, an unreadable source or a refused setting, ends as the ERROR broadcast with a
 * message instead of an exception.
 */
package com.mivorio.dev396765.app377067;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist item to the device and sets it as the ringtone (type 1), notification sound
 * (2) or alarm sound (4); answers with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Each extra key and broadcast action below is this prefix plus a suffix, so receivers must
     * use these constants and not the bare suffixes.
     */
    private static final String PREFIX = "com.mivorio.dev396765.app377067.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_URI = PREFIX + "URI";
    static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService() {
        // The name is given to the IntentService's worker thread, on which onHandleIntent runs one
        // intent at a time.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gives a null item and type 0, and the check below turns both into the
        // invalid-parameters error.
        AudioItem item = intent != null ? (AudioItem)intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        // A missing type reads as 0, which matches none of the three RingtoneManager types, so it
        // also fails the check.
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0) : 0;
        Intent broadcast;
        // Live streams and any type other than ringtone, notification or alarm get the error
        // broadcast before any storage is touched.
        if (item == null || item.type.isLiveStream() || (type != RingtoneManager.TYPE_RINGTONE
                && type != RingtoneManager.TYPE_NOTIFICATION && type != RingtoneManager.TYPE_ALARM)) {
            broadcast = new Intent(BROADCAST_ERROR).putExtra(EXTRA_MESSAGE, getString(R.string.error_invalid_parameters));
        } else {
            try {
                File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                Uri uri = Uri.fromFile(file);
                // A refusal to change the setting arrives as a RuntimeException and gets the same
                // error broadcast as a failed copy.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                broadcast = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_URI, uri.toString())
                        .putExtra(EXTRA_RINGTONE_TYPE, type);
            } catch (IOException | RuntimeException e) {
                // String.valueOf turns a null exception message into the text "null", so the extra
                // is never null.
                broadcast = new Intent(BROADCAST_ERROR).putExtra(EXTRA_MESSAGE, String.valueOf(e.getMessage()));
            }
        }
        // Both broadcasts carry the default category, so a receiver's filter must list
        // CATEGORY_DEFAULT or the broadcast will not match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Type 1 uses the ringtones folder, type 2 the notifications folder, and any other type
        // the alarms folder; only type 4 gets that far.
        String dirName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        File dir = getExternalFilesDir(dirName);
        // getExternalFilesDir gives null when external storage is unavailable, and that case is
        // reported with the folder's name.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException(getString(R.string.unable_to_set_no_external_storage, dirName));
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException(getString(R.string.unable_to_determine_filename));
        }
        InputStream in;
        // Asset items are opened under the folder when one is given. For example, folder tones and
        // uri a.mp3 open tones/a.mp3.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        File file = new File(dir, name);
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException | RuntimeException e) {
            // The input is closed before the exception is rethrown when the output file cannot be
            // opened, because the finally below is not reached on this path.
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when a read or write throws; the partly written file
            // stays where it is.
            in.close();
            out.close();
        }
        return file;
    }
}
