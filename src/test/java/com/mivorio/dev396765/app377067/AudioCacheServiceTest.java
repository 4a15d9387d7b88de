/*
 * Drives one AudioCacheService through its ServiceController with the intents a screen would send.
 * Each FileDownloader, AudioCacheSaver or AudioCacheLoader the service starts is taken from the
 * started-service queue and run on the test thread, and then the main looper is idled so their
 * broadcasts reach the service. The order of calls matters: a test must pop each started service
 * in the order the service started them, or nextStarted fails on the class check.
 */
package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The audio cache service driven as the screens drive it, with the downloader, saver and loader
 * it starts run in turn, against the radio stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action and extra name the service reads is this prefix plus a suffix.
     */
    private static final String X = "com.mivorio.dev396765.app377067.";
    private static final String ONDEMAND = "http://localhost:8000/ondemand.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new cache file name for each test instance keeps one test's saved map out of another's.
     */
    private final String cacheFile = "cache" + System.nanoTime() + ".dat";
    /**
     * This is the path the service should use for ONDEMAND, made by the same naming as the service
     * through the shared empty map.
     */
    private final File ondemandFile = new File(AudioCacheMap.EMPTY.getDirectory(),
            AudioCacheMap.EMPTY.createFileName(ONDEMAND));
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a process singleton: a fresh one keeps the receivers of
        // services from earlier tests away from this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        RadioStandIn.start();
        // Deleting the file left by an earlier run makes every download in a test start from
        // nothing.
        ondemandFile.delete();
        startService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        ondemandFile.delete();
    }

    /** A new service on cacheFile, as a screen sets it after binding; its load is run. */
    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCacheFile(cacheFile);
        // setCacheFile starts a loader, and running it here means the map is loaded before any
        // test step.
        runNext(AudioCacheLoader.class);
    }

    private void send(String action, String uri) {
        controller.withIntent(new Intent(X + "AudioCache.action." + action)
                .putExtra(X + "extra.FROM_URI", uri)).startCommand(0, 1);
    }

    private Intent nextStarted(Class<?> expected) {
        // This pops the next started intent; a null here means nothing was started and ends the
        // test with an exception.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next service the cache service started, then delivers its broadcasts. */
    private void runNext(Class<?> expected) {
        run(nextStarted(expected));
    }

    /**
     * Only the three helper classes are expected, and any class that is neither downloader nor
     * saver is run as the loader.
     */
    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildIntentService(FileDownloader.class, intent).create().get()
                    .onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get()
                    .onHandleIntent(intent);
        } else {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get()
                    .onHandleIntent(intent);
        }
        // Idling delivers the broadcasts the helper posted, which is how the service learns the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // This allows up to 250 polls 20 ms apart, about 5 seconds, for work done on other
        // threads.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met within 5 s");
    }

    @Test
    public void downloadEndsWithTheFileOnDiskAndTheCacheSavedAndLoaded() {
        // The pending intent is passed as the autoplay intent. When the download finishes, the
        // service sends it, so it is the first broadcast recorded.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(X + "AudioCache.action.DOWNLOAD")
                .putExtra(X + "extra.FROM_URI", ONDEMAND)
                .putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(ONDEMAND).state);

        runNext(FileDownloader.class);
        assertEquals(ondemandFile.getPath(), service.getLocalPath(ONDEMAND));
        assertEquals(8 * 417, ondemandFile.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(ONDEMAND).state);
        assertTrue(service.isCached(ONDEMAND));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The finished download saves the map; a new service reads it back from the file.
        runNext(AudioCacheSaver.class);
        controller.destroy();
        // Dropping the in-memory map for cacheFile makes the new service read the entry back
        // through its loader.
        AudioCacheService.putCacheMap(cacheFile, null);
        startService();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(ONDEMAND).state);
        assertEquals(ondemandFile.getPath(), service.getLocalPath(ONDEMAND));

        // Asked again, the cached file is answered at once and the service leaves the foreground.
        send("DOWNLOAD", ONDEMAND);
        assertEquals(CacheItem.CacheState.READY, service.getItem(ONDEMAND).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheLocalFile() throws Exception {
        send("DOWNLOAD", ONDEMAND);
        runNext(FileDownloader.class);
        assertTrue(ondemandFile.exists());

        send("DELETE", ONDEMAND);
        // The deletion finishes off the test thread, so the test polls instead of asserting at
        // once.
        await(() -> service.getItem(ONDEMAND).state == CacheItem.CacheState.READY);
        assertFalse(ondemandFile.exists());
        assertFalse(service.isCached(ONDEMAND));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String live = "http://localhost:8000/live";
        send("DOWNLOAD", live);
        Intent request = nextStarted(FileDownloader.class);
        FileDownloader downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();
        await(() -> service.getItem(live).state == CacheItem.CacheState.DOWNLOADING);

        // The cancel is a new start of FileDownloader. It is handed to the instance that is still
        // inside onHandleIntent, with start id 2, so that instance stops its loop.
        service.cancelDownload(live);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        thread.join(5000);
        assertFalse(thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(live).state);
        // A cancelled download leaves neither the final file nor its .part file.
        assertFalse(new File(service.getLocalPath(live)).exists());
        assertFalse(new File(service.getLocalPath(live) + ".part").exists());

        // A cancel with no extras cancels whatever runs.
        Robolectric.buildIntentService(FileDownloader.class).create().get()
                .onStartCommand(new Intent(X + "FileDownloader.action.CANCEL"), 0, 1);
    }

    @Test
    public void downloaderRefusesAnHtmlAnswer() {
        String page = "http://localhost:8000/page.html";
        send("DOWNLOAD", page);
        // A page served as HTML ends in ERROR with no file kept.
        runNext(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getLocalPath(page)).exists());
    }

    @Test
    public void mergeFoldsAnotherCacheFileIn() throws Exception {
        String otherUri = "http://localhost:8000/other.mp3";
        String otherFile = "other" + System.nanoTime() + ".dat";
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setState(otherUri, CacheItem.CacheState.DOWNLOADED);
        // The other map is written to its file by a saver and then removed from memory, so the
        // merge has to read it from disk.
        AudioCacheService.putCacheMap(otherFile, other);
        run(new Intent(app, AudioCacheSaver.class).putExtra(X + "extra.FILENAME", otherFile));
        AudioCacheService.putCacheMap(otherFile, null);
        // ONDEMAND exists only in this service's map, and the merge must not drop it.
        service.setState(ONDEMAND, CacheItem.CacheState.QUEUED);

        service.mergeCacheFile(otherFile);
        runNext(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(otherUri).state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(ONDEMAND).state);
        // After merging, the other file is deleted off the test thread.
        await(() -> !app.getFileStreamPath(otherFile).exists());

        // The merged file is marked as gone, so it is not loaded again.
        service.mergeCacheFile(otherFile);
        // A second merge of the same file starts no loader.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
