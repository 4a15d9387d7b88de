/*
 * Builds AudioCacheMap instances directly, with room for 16 entries or for just one, and checks
 * four things: which state changes reach the status listener, how mergeFrom combines two maps, how
 * file names are made from URIs, and eviction of the oldest entry together with its file.
 */
package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the cache map that AudioCacheService rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static final String A = "http://localhost:8000/a.mp3";
    private static final String B = "http://localhost:8000/b.mp3";

    @Test
    public void statusListenerHearsOnlyChanges() {
        AudioCacheMap map = new AudioCacheMap(16, null);
        List<String> heard = new ArrayList<String>();
        map.statusListener = (key, state) -> heard.add(key + " " + state);
        // An unknown key reads as NONE and is not contained.
        assertEquals(CacheItem.CacheState.NONE, map.getState(A));
        assertFalse(map.contains(A));

        map.setState(A, CacheItem.CacheState.QUEUED);
        // The repeated QUEUED is not a change, so the listener hears only QUEUED and then
        // DOWNLOADING, which makes two entries.
        map.setState(A, CacheItem.CacheState.QUEUED);
        map.setHandleAndState(A, 3, CacheItem.CacheState.DOWNLOADING);
        assertEquals(2, heard.size());
        assertEquals(A + " DOWNLOADING", heard.get(1));
    }

    @Test
    public void mergeTakesTheOtherEntriesAndKeepsKnownFiles() {
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFileName(A, "a.mp3");
        map.setFileExists(A, true);
        map.setState(A, CacheItem.CacheState.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setState(A, CacheItem.CacheState.PLAYING);
        other.setState(B, CacheItem.CacheState.QUEUED);

        // The other map's state wins for A (PLAYING over DOWNLOADED), the file name and
        // file-exists flag known only to this map are kept, and B is added.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.PLAYING, map.getState(A));
        assertEquals("a.mp3", map.getFileName(A));
        assertTrue(map.isCached(A));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState(B));
    }

    @Test
    public void fileNamesAreUniquePerUriAndKeepTheExtension() {
        AudioCacheMap map = new AudioCacheMap(16, null);
        // The extension comes from the path and not the query, so this name ends in .mp3. The same
        // URI always gives the same name, and a URI whose path has no extension gives a name with
        // no dot.
        String name = map.createFileName(A + "?session=1");
        assertTrue(name.endsWith(".mp3"));
        assertEquals(name, map.createFileName(A + "?session=1"));
        assertNotEquals(name, map.createFileName(B + "?session=1"));
        assertFalse(map.createFileName("http://localhost:8000/live").contains("."));

        // Before a file name is set, the local path is the empty string rather than null.
        assertEquals("", map.getLocalPath(A));
        map.setFileName(A, name);
        assertEquals(new File(map.getDirectory(), name).getPath(), map.getLocalPath(A));
    }

    @Test
    public void anEntryBeyondTheSizeDropsTheOldestWithItsFile() throws Exception {
        List<String> removed = new ArrayList<String>();
        // With room for one entry, adding a second key evicts the first. The listener gets the
        // key, the path and whether the file was deleted.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> removed.add(key + " " + ok));
        File file = new File(map.getDirectory(), map.createFileName(A));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName(A, file.getName());

        // Adding B evicts A, deletes A's file, and reports A with true.
        map.setState(B, CacheItem.CacheState.QUEUED);
        assertFalse(map.contains(A));
        assertFalse(file.exists());
        assertEquals(A + " true", removed.get(0));
    }
}
