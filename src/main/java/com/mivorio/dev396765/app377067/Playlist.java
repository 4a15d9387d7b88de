/*
 * Holds a station's ordered audio items with a current position (-1 until one is chosen) and the
 * shuffle and repeat modes that next and previous follow. PlaylistBuilder makes a list either
 * straight from four parallel resource arrays or by fetching each playlist link and putting its
 * PLS or M3U entries in its place. Its volatile state lets another thread cancel the fetch between
 * entries and between lines. PlaylistLoader writes a list and a timestamp to a JSON file in the
 * app's files folder and reads it back in two steps, load and then toPlaylist.
 */
package com.mivorio.dev396765.app377067;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of audio items with its current position and its shuffle and repeat modes.
 * Built from the station's resource arrays, expanded from playlist links, and saved to and
 * loaded from a JSON file by the station's playlist manager.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the list moves on: the user asked, or the current track ended.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and created lazily under the class lock; next calls
     * ensureInitialized before using it.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as given; the builder passes a copy of its own list, and the loader passes a list it
     * built itself.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current item; setCurrentIndex rejects indices outside the list, and otherwise
     * only next and previous move it.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        // A null id becomes empty so that isSameAs can call id.equals without a null check.
        this.id = id != null ? id : "";
        this.name = name;
        this.items = items;
    }

    /**
     * Sets up what all playlists share (the shuffle source) before the first list is used.
     */
    public static synchronized void ensureInitialized() {
        // Checked under the class lock, so concurrent first calls create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A station's list needs expanding when one of its entries is a playlist link.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so a file with no matching type never counts as a link; a
        // link with an empty address does not count either.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list, -1 included, is ignored and the position stays where it was;
     * toPlaylist relies on this for a missing saved index.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs rather than equals; with duplicates, the first match
            // wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next item. A track that ends repeats itself in ONE_TRACK mode; shuffle picks
     * another item at random; the end of the list wraps only in ALL_TRACKS mode. Returns false
     * when there is nothing to move to.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended by itself repeats; a MANUAL skip in ONE_TRACK mode still moves
        // on. The index stays put and true tells the caller to play it again.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC && isValidIndex(currentIndex)) {
            return true;
        }
        // A one-item list skips shuffle and takes the sequential steps below, since there is no
        // other item to pick.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            ensureInitialized();
            // With a current item, the draw covers size-1 slots and values at or above the current
            // index shift up by one, so the current item is never picked again. Example: 5 items,
            // current 2, nextInt(4) gives 0 to 3; 0 and 1 stay, 2 becomes 3, 3 becomes 4. With no
            // current item all slots can be drawn.
            int index = random.nextInt(isValidIndex(currentIndex) ? items.size() - 1 : items.size());
            currentIndex = isValidIndex(currentIndex) && index >= currentIndex ? index + 1 : index;
            return true;
        }
        // From -1 this moves to 0, so the first call on a fresh list selects the first item.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Past the last item, ALL_TRACKS wraps to the start; OFF, and a manual skip in ONE_TRACK
        // mode, end here with false.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves back one item; the start of the list wraps to its end only in ALL_TRACKS mode.
     */
    public boolean previous() {
        // Steps back by position whatever the shuffle mode.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // At index 0, or with no current item (-1), ALL_TRACKS jumps to the last item.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * The same list of the same station: same id and the same items in the same order.
     */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        // Ids are compared first, so lists of different stations never match, even with identical
        // items.
        if (!(other instanceof Playlist) || !isSameAs((Playlist)other)) {
            return false;
        }
        Playlist playlist = (Playlist)other;
        if (playlist.size() != size()) {
            return false;
        }
        // Items are compared pair by pair by position, so the same items in another order do not
        // match.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same station's list, whatever its items: the ids are equal.
     */
    public boolean isSameAs(Playlist other) {
        // Titles, modes and current position play no part.
        return other != null && id.equals(other.id);
    }

    /**
     * Builds a playlist from a station's arrays. Entries that are playlist links are expanded by
     * fetching them (addTracks, on a worker thread); a build can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String path;
        public String ownerClassName;
        public String title;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel is called from another thread while addTracks and fetchPlaylist
         * check the state in their loops.
         */
        private volatile State state = State.PENDING;

        public PlaylistBuilder(Context context) {
            // Names the list after the context's class; id stays null, so build takes path as the
            // id.
            this.name = context.getClass().getSimpleName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Takes the four arrays as they are, without fetching playlist links.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The files array sets the count; a shorter titles, descriptions or types array gives
            // empty strings for the missing entries.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromName(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the entries, replacing each playlist link by the entries it lists. A link that
         * cannot be fetched adds nothing.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // A cancel stops the loop before the next entry; entries already added stay in the
            // builder.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i));
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // Each fetched entry gets the link's description; the link's own title is
                        // not used.
                        items.addAll(fetchPlaylist(files[i], at(descriptions, i)));
                    } catch (IOException e) {
                        // A failed fetch is only logged, and the loop goes on with the next entry.
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            return this;
        }

        public Playlist build() {
            // A cancelled builder still builds from what it gathered but keeps its CANCELLED
            // state, so callers can tell.
            if (state != State.CANCELLED) {
                state = State.FINISHED;
            }
            // With neither id nor path set, the id is null and the Playlist constructor makes it
            // empty.
            String playlistId = id != null ? id : path;
            // Copies the items, so later calls on the builder do not change a playlist already
            // built.
            Playlist playlist = new Playlist(playlistId, name, new ArrayList<AudioItem>(items));
            playlist.title = title;
            // The folder falls back to the id when no path is given.
            playlist.folder = path != null ? path : playlistId;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static String at(String[] values, int index) {
            // A null array, or an index past its end, reads as an empty string; this is how
            // shorter parallel arrays are padded.
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Reads a PLS (FileN=, TitleN=) or M3U (one address a line) playlist. Entries that name an
         * audio file are on-demand files; any other entry is a live stream.
         */
        private List<AudioItem> fetchPlaylist(String link, String description) throws IOException {
            List<String> files = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            // Ten-second connect and read timeouts; an HTTP error status comes back as an
            // IOException, which addTracks catches.
            HttpURLConnection connection = HttpHelper.openConnection(link, null, null, 10000, 10000);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                // Cancellation is checked once a line, so a cancelled fetch returns the entries
                // read so far.
                while ((line = reader.readLine()) != null && state != State.CANCELLED) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    if (line.regionMatches(true, 0, "File", 0, 4) && equals > 4) {
                        put(files, line.substring(4, equals), line.substring(equals + 1));
                    } else if (line.regionMatches(true, 0, "Title", 0, 5) && equals > 5) {
                        put(titles, line.substring(5, equals), line.substring(equals + 1));
                    } else if (line.startsWith("http://") || line.startsWith("https://")) {
                        files.add(line);
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            List<AudioItem> result = new ArrayList<AudioItem>();
            for (int i = 0; i < files.size(); i++) {
                String file = files.get(i);
                // Slots that put padded with null for missing PLS numbers are skipped here, as are
                // empty addresses.
                if (file == null || file.length() == 0) {
                    continue;
                }
                // Titles line up with files by slot; an entry without a title takes its address.
                // M3U lists have no titles, so each of their entries takes its address.
                String entryTitle = i < titles.size() && titles.get(i) != null ? titles.get(i) : file;
                String lower = file.toLowerCase();
                // The type follows the extension alone: "x.MP3" is a FILE, but "x.mp3?id=1" does
                // not end in an audio extension and becomes a STREAM.
                boolean isFile = lower.endsWith(".mp3") || lower.endsWith(".ogg") || lower.endsWith(".aac") || lower.endsWith(".m4a") || lower.endsWith(".wav");
                result.add(new AudioItem(file, entryTitle, description, isFile ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM));
            }
            return result;
        }

        private static void put(List<String> list, String number, String value) {
            try {
                // PLS numbers start at 1. The list is padded with nulls up to the slot, so entries
                // in any order land at their number. File0 gives -1 and is dropped, and a key that
                // is not a number, such as FileName, is ignored.
                int index = Integer.parseInt(number.trim()) - 1;
                while (list.size() <= index) {
                    list.add(null);
                }
                if (index >= 0) {
                    list.set(index, value.trim());
                }
            } catch (NumberFormatException e) {
                // not a numbered entry
            }
        }
    }

    /**
     * Saves a playlist to, and reads it back from, a JSON file in the app's files folder, with the
     * time it was written. A read or save can be cancelled through its state.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED while load is reading.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * load sets it from the file and save sets it to the current time.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * Filled by load and read by toPlaylist, so toPlaylist returns null before a load
         * succeeds.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its timestamp; FileNotFoundException when there is none.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), fileName);
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            InputStream in = new FileInputStream(file);
            try {
                // The whole file is read into one buffer the size of the file; an early end of
                // stream stops the loop, and only the bytes read are parsed.
                byte[] data = new byte[(int)file.length()];
                int read = 0;
                while (read < data.length && state != LoaderState.CANCELLED) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                // A cancelled read returns without throwing, leaves json as it was and keeps the
                // CANCELLED state.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                json = new JSONObject(new String(data, 0, read, "UTF-8"));
                // A file without a timestamp throws JSONException here, which is rethrown as an
                // IOException with the state FAILED.
                timestamp = json.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * The playlist read by load, or null when nothing was read.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                JSONObject list = json.getJSONObject("playlist");
                JSONArray entries = list.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    // The uri is required, so one entry without it fails the whole read; other
                    // missing fields become empty strings.
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"), entry.optString("description"),
                            AudioItem.TrackType.fromName(entry.optString("type")));
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.year = entry.optString("year");
                    items.add(item);
                }
                // The id is required; a missing name, title or folder comes back as null, not as
                // an empty string.
                Playlist result = new Playlist(list.getString("id"), list.optString("name", null), items);
                result.title = list.optString("title", null);
                result.folder = list.optString("folder", null);
                // An absent or out-of-range index leaves -1, because setCurrentIndex ignores it.
                result.setCurrentIndex(list.optInt("currentIndex", -1));
                return result;
            } catch (JSONException e) {
                // Only a JSON error changes the state here; a success leaves the FINISHED state
                // set by load.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            // Needs the playlist given to the second constructor.
            state = LoaderState.RUNNING;
            try {
                JSONArray entries = new JSONArray();
                for (AudioItem item : playlist.items) {
                    entries.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject list = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("currentIndex", playlist.currentIndex).put("items", entries);
                // The same time goes into the file and into the field, so a later load of this
                // file reads it back.
                timestamp = System.currentTimeMillis();
                // JSONObject.put with a null value leaves the key out, so null fields are missing
                // from the file; toPlaylist reads them with optString.
                byte[] data = new JSONObject().put("timestamp", timestamp).put("playlist", list).toString().getBytes("UTF-8");
                // Replaces any earlier file of that name; unlike load, save does not check for
                // cancellation.
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
