package com.mivorio.dev396765.app377067;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: for each track URI its CacheItem, whose local file lies in the cache directory.
 * It holds at most maxSize entries; beyond that the least recently used one is dropped and its
 * file deleted. Safe to use from several threads.
 */
public class AudioCacheMap {

    /** Told when a dropped entry's local file was deleted, or could not be. */
    public interface FileRemovalListener {
        void onFileRemoved(String cacheKey, String localFileName, boolean result);
    }

    /** Stands for "no map yet"; AudioCacheService replaces it before storing anything. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile FileRemovalListener removalListener;
    public volatile LoadTask.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    if (size() <= maxSize) {
                        return false;
                    }
                    removeFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
            };

    public AudioCacheMap(int maxSize, FileRemovalListener removalListener) {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
    }

    private void removeFile(String key, CacheItem item) {
        File file = new File(getDirectory(), item.fileName);
        if (item.fileName.length() > 0 && file.exists()) {
            boolean result = file.delete();
            FileRemovalListener l = removalListener;
            if (l != null) {
                l.onFileRemoved(key, file.getPath(), result);
            }
        }
    }

    /** The entry for key, created in state NONE if there is none. */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = CacheItem.empty();
        c.state = item.state;
        c.fileName = item.fileName;
        c.cached = item.cached;
        c.progress = item.progress;
        c.handle = item.handle;
        return c;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** The full path of the entry's local file, or "" while it has no file name. */
    public synchronized String getLocalPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** The "audio" folder of the temporary directory, which Android points at the app's cache. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A file name unique to the URI, keeping the extension of its last path segment. */
    public String createFileName(String uri) {
        String path = uri.split("[?#]", 2)[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        String ext = name.substring(Math.max(name.lastIndexOf('.'), 0));
        if (!ext.matches("\\.[A-Za-z0-9]{1,4}")) {
            ext = "";
        }
        return UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))) + ext;
    }

    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName != null ? fileName : "";
    }

    public synchronized void setFileExists(String key, boolean exists) {
        itemFor(key).cached = exists;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /** Tells the status listener, outside the lock, when the state changes. */
    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.state != state;
            item.state = state;
        }
        LoadTask.StatusListener l = statusListener;
        if (changed && l != null) {
            l.onStatusChanged(key, state);
        }
    }

    public void setHandleAndState(String key, int handle, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(key).handle = handle;
        }
        setState(key, state);
    }

    /**
     * Copies every entry of other into this map, replacing the entry under the same key; only a
     * local file this map knows of is kept when other's entry names none.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                entries.put(e.getKey(), copy(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem item = e.getValue();
                CacheItem old = items.get(e.getKey());
                if (old != null && item.fileName.length() == 0) {
                    item.fileName = old.fileName;
                    item.cached = old.cached;
                }
                items.put(e.getKey(), item);
            }
        }
    }

    /** The entries as written to a cache file, least recently used first. */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject()
                    .put("key", e.getKey())
                    .put("state", item.state.name())
                    .put("fileName", item.fileName)
                    .put("cached", item.cached)
                    .put("progress", item.progress)
                    .put("handle", item.handle));
        }
        return array;
    }

    synchronized void readJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = itemFor(o.getString("key"));
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.fileName = o.getString("fileName");
            item.cached = o.getBoolean("cached");
            item.progress = o.getInt("progress");
            item.handle = o.getInt("handle");
        }
    }
}
