package id.pritafen.laguindiaoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the play order and the modes that drive moving between them.
 *
 * @see Playlist.PlaylistStore
 * @see Playlist.PlaylistExpander
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum LoadMode {AUTOMATIC}

    public enum MoveReason {MANUAL, TRACK_COMPLETED}

    public String name;
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    /** Asset sub-folder the asset uris are relative to; "" for the assets root. */
    public String folder = "";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode playlistMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public int startIndex;
    public List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order (indexes into items); used in SHUFFLE mode. */
    public List<Integer> order;
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * May hold any number, in range or not; the public getters read an out-of-range value as no
     * current track.
     */
    private int currentIndex;

    /**
     * Bumped by prepareComparison. A cached content signature is only good for the generation it
     * was built in, because items is a public list that callers may change.
     */
    private static volatile int comparisonGeneration;
    private String signature;
    private int signatureGeneration = -1;

    /**
     * Only the Builder, the store and the expander make empty playlists.
     */
    private Playlist() {
    }

    /**
     * Builds a playlist from a store that has loaded. The version is the store's format; 0 is the
     * JSON that PlaylistStore writes, the only one there is. Format 0 needs nothing from the context.
     */
    public Playlist(PlaylistStore store, Context context, byte version) {
        if (version != 0)
            throw new IllegalArgumentException("Unknown playlist format " + version);
        Playlist src = store.playlist;
        if (src == null)
            throw new IllegalArgumentException("The store holds no playlist");
        name = src.name;
        id = src.id;
        title = src.title;
        description = src.description;
        author = src.author;
        category = src.category;
        artwork = src.artwork;
        folder = src.folder;
        loadMode = src.loadMode;
        playlistMode = src.playlistMode;
        repeatMode = src.repeatMode;
        timestamp = src.timestamp;
        startIndex = src.startIndex;
        // The lists are copied, so changing this playlist's lists does not change the store's; the
        // AudioItems in them are shared.
        items = src.items != null ? new ArrayList<>(src.items) : new ArrayList<AudioItem>();
        order = src.order != null ? new ArrayList<>(src.order) : null;
        // Copied as stored, even when it lies outside items.
        currentIndex = src.currentIndex;
    }

    /** The playlist can go through Audio261768_PlaylistManager when the app can keep its file. */
    public static boolean isExpandable(Context context) {
        // A null context counts as not expandable; the files directory is made when missing.
        if (context == null)
            return false;
        File dir = context.getFilesDir();
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** Drops every cached content signature; call it before comparing playlists that may have changed. */
    public static void prepareComparison() {
        comparisonGeneration++;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * Always false for an empty or null item list.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when there is no valid current track (an empty playlist). */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // Not checked against items; getCurrentIndex returns -1 while it is out of range.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // An out-of-range currentIndex matches no index.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** Same tracks in the same folder; state, index and modes do not count. */
    public boolean hasSameContent(Playlist other) {
        if (other == null)
            return false;
        // The same object skips building a signature.
        return other == this || getSignature().equals(other.getSignature());
    }

    private String getSignature() {
        // Read once, so the generation stored with the signature is the one it was built under,
        // even if prepareComparison runs meanwhile.
        int generation = comparisonGeneration;
        if (signature == null || signatureGeneration != generation) {
            // Each value is written with its length first, so no two track lists give the same text.
            StringBuilder sb = new StringBuilder();
            // Example: ("ab","c") gives "2:ab1:c" and ("a","bc") gives "1:a2:bc"; without lengths
            // both would be "abc".
            appendField(sb, folder != null ? folder : "");
            if (items != null) {
                for (AudioItem item : items) {
                    if (item == null) {
                        // '~' marks a null item, and '-' a null field; a written value always
                        // starts with a digit, so neither can be mistaken for one.
                        sb.append('~');
                        continue;
                    }
                    appendField(sb, item.uri);
                    appendField(sb, item.title);
                    appendField(sb, item.artist);
                    appendField(sb, item.album);
                    appendField(sb, item.year);
                    appendField(sb, item.description);
                    appendField(sb, item.type != null ? item.type.name() : null);
                }
            }
            signature = sb.toString();
            signatureGeneration = generation;
        }
        return signature;
    }

    private static void appendField(StringBuilder sb, String value) {
        if (value == null)
            sb.append('-');
        else
            sb.append(value.length()).append(':').append(value);
    }

    /** Fills order with a random permutation of the item indexes. */
    public void shuffle() {
        // An empty playlist gets an empty order.
        int n = size();
        List<Integer> newOrder = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            newOrder.add(i);
        Collections.shuffle(newOrder);
        order = newOrder;
    }

    /** The play order in SHUFFLE mode, reshuffled when it no longer fits the items. */
    private List<Integer> shuffleOrder() {
        // Only the size is compared, so a change to items that keeps their count keeps the old
        // order.
        if (order == null || order.size() != size())
            shuffle();
        return order;
    }

    /**
     * True when the index moved to a valid track. At the end it wraps with ALL_TRACKS, stays put
     * with ONE_TRACK on a completed track, and stops (false) with OFF; a MANUAL move always wraps.
     */
    public boolean moveToNext(MoveReason reason) {
        int n = size();
        if (n == 0)
            return false;
        // ONE_TRACK holds only when a track ends; a manual next still moves on.
        if (reason == MoveReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
            return true;
        boolean shuffled = playlistMode == ShuffleMode.SHUFFLE;
        List<Integer> playOrder = shuffled ? shuffleOrder() : null;
        // An invalid current index gives position -1, so the move lands on the first track.
        int position = shuffled ? playOrder.indexOf(getCurrentIndex()) : getCurrentIndex();
        position++;
        // Example: three tracks, current position 2, becomes 3, which either wraps to 0 or ends
        // the move.
        if (position >= n) {
            if (reason != MoveReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = shuffled ? playOrder.get(position) : position;
        return true;
    }

    /** A manual move, so it wraps from the first track to the last whatever the repeat mode. */
    public boolean moveToPrevious() {
        int n = size();
        if (n == 0)
            return false;
        boolean shuffled = playlistMode == ShuffleMode.SHUFFLE;
        List<Integer> playOrder = shuffled ? shuffleOrder() : null;
        // An invalid current index gives -1, which drops to -2 and wraps to the last position.
        int position = shuffled ? playOrder.indexOf(getCurrentIndex()) : getCurrentIndex();
        position--;
        if (position < 0)
            position = n - 1;
        currentIndex = shuffled ? playOrder.get(position) : position;
        return true;
    }

    /**
     * Builds a playlist from fields the caller fills in. The caller may set state to CANCELLED
     * while it adds items, to stop its own loop.
     */
    public static class Builder {
        /**
         * build does not read state.
         */
        public enum State {LOADING, LOADED, CANCELLED}

        public String name;
        public String id;
        public volatile State state = State.LOADING;
        public List<AudioItem> items;
        public long timestamp;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode playlistMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /** The tracks are assets at the root of the app's assets, so nothing is read from the context. */
        public Builder(Context context) {
        }

        /**
         * The items are copied, null modes keep the defaults, and a SHUFFLE playlist gets its
         * order here.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.id = id;
            if (items != null)
                playlist.items = new ArrayList<>(items);
            playlist.timestamp = timestamp;
            if (loadMode != null)
                playlist.loadMode = loadMode;
            if (playlistMode != null)
                playlist.playlistMode = playlistMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            if (playlist.playlistMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. The state may be set to CANCELLED
     * from another thread; load and save check it between items.
     */
    public static class PlaylistStore {
        public enum PlaylistStoreState {IDLE, RUNNING, CANCELLED, FAILED, DONE}

        /**
         * Volatile, so a cancel from another thread is seen between items.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.IDLE;
        /** When the stored playlist was saved (ms), for the manager's age check. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when its content
         * is not a stored playlist. A cancelled load returns with no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled store stays CANCELLED and keeps its playlist.
            if (isCancelled())
                return;
            state = PlaylistStoreState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.openFileInput(filename), StandardCharsets.UTF_8))) {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1)
                        text.append(buffer, 0, count);
                }
                JSONObject json = new JSONObject(text.toString());
                // A missing or non-number "format" is a JSONException and so becomes IOException
                // too.
                if (json.getInt("format") != 0)
                    throw new IOException("Unknown playlist format in " + filename);

                Playlist p = new Playlist();
                p.name = getString(json, "name");
                p.id = getString(json, "id");
                p.title = getString(json, "title");
                p.description = getString(json, "description");
                p.author = getString(json, "author");
                p.category = getString(json, "category");
                p.artwork = getString(json, "artwork");
                p.folder = getString(json, "folder");
                // An unknown enum name throws IllegalArgumentException, which is reported as bad
                // data.
                p.loadMode = getEnum(json, "loadMode", LoadMode.class);
                p.playlistMode = getEnum(json, "playlistMode", ShuffleMode.class);
                p.repeatMode = getEnum(json, "repeatMode", RepeatMode.class);
                p.timestamp = json.getLong("timestamp");
                p.startIndex = json.getInt("startIndex");
                // Not checked against the item count; the getters cope with an out-of-range index.
                p.currentIndex = json.getInt("currentIndex");

                JSONArray jsonItems = json.getJSONArray("items");
                int length = jsonItems.length();
                p.items = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    // A cancel mid-load returns with no exception and leaves the previous playlist
                    // in place.
                    if (isCancelled())
                        return;
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    p.items.add(new AudioItem(getString(jsonItem, "uri"), getString(jsonItem, "title"),
                            getString(jsonItem, "artist"), getString(jsonItem, "album"),
                            getString(jsonItem, "year"), getString(jsonItem, "description"),
                            getEnum(jsonItem, "type", AudioItem.Type.class)));
                }
                // A missing key and a JSON null both leave order null.
                if (!json.isNull("order")) {
                    JSONArray jsonOrder = json.getJSONArray("order");
                    p.order = new ArrayList<>(jsonOrder.length());
                    for (int i = 0; i < jsonOrder.length(); i++)
                        p.order.add(jsonOrder.getInt(i));
                }

                // A missing "savedAt" fails the whole load.
                timestamp = json.getLong("savedAt");
                // Set only after everything has been read, so a failed load keeps the previous
                // playlist.
                playlist = p;
                // A cancel that came in meanwhile wins over DONE.
                if (state == PlaylistStoreState.RUNNING)
                    state = PlaylistStoreState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Bad playlist data in " + filename, e);
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so it passes through here unchanged.
                state = PlaylistStoreState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist, stamped with the current time. The JSON is built in full before the
         * file is opened, so a cancel (reported as InterruptedIOException) leaves the old file intact.
         */
        public void save(Context context, String filename) throws IOException {
            // Checked before the state is touched, so this error leaves the state as it was.
            if (playlist == null)
                throw new IOException("No playlist to save");
            if (isCancelled())
                throw new InterruptedIOException("Playlist save cancelled");
            state = PlaylistStoreState.RUNNING;
            try {
                Playlist p = playlist;
                // The same value goes into the file and into this store's timestamp.
                long savedAt = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("format", 0);
                json.put("savedAt", savedAt);
                putString(json, "name", p.name);
                putString(json, "id", p.id);
                putString(json, "title", p.title);
                putString(json, "description", p.description);
                putString(json, "author", p.author);
                putString(json, "category", p.category);
                putString(json, "artwork", p.artwork);
                putString(json, "folder", p.folder);
                putString(json, "loadMode", p.loadMode != null ? p.loadMode.name() : null);
                putString(json, "playlistMode", p.playlistMode != null ? p.playlistMode.name() : null);
                putString(json, "repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
                json.put("timestamp", p.timestamp);
                json.put("startIndex", p.startIndex);
                json.put("currentIndex", p.currentIndex);

                // Copies, since the screen may change the playlist while this runs on the worker thread.
                List<AudioItem> items = p.items != null ? new ArrayList<>(p.items) : new ArrayList<AudioItem>();
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : items) {
                    if (isCancelled())
                        throw new InterruptedIOException("Playlist save cancelled");
                    JSONObject jsonItem = new JSONObject();
                    putString(jsonItem, "uri", item.uri);
                    putString(jsonItem, "title", item.title);
                    putString(jsonItem, "artist", item.artist);
                    putString(jsonItem, "album", item.album);
                    putString(jsonItem, "year", item.year);
                    putString(jsonItem, "description", item.description);
                    putString(jsonItem, "type", item.type != null ? item.type.name() : null);
                    jsonItems.put(jsonItem);
                }
                json.put("items", jsonItems);
                // The order is copied for the same reason as the items.
                List<Integer> order = p.order != null ? new ArrayList<>(p.order) : null;
                // JSON null keeps the key present, and load reads it back as no order.
                json.put("order", order != null ? new JSONArray(order) : JSONObject.NULL);

                // The last cancel check; once the file is opened the write runs to the end.
                if (isCancelled())
                    throw new InterruptedIOException("Playlist save cancelled");
                // MODE_PRIVATE replaces any earlier content of the file.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Updated only after a full write.
                timestamp = savedAt;
                if (state == PlaylistStoreState.RUNNING)
                    state = PlaylistStoreState.DONE;
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException("Could not write playlist " + filename, e);
            } catch (IOException e) {
                // A cancel keeps the state CANCELLED rather than FAILED.
                if (!isCancelled())
                    state = PlaylistStoreState.FAILED;
                throw e;
            }
        }

        // JSONObject.put drops a key whose value is null, so null is written as JSON null.
        private static void putString(JSONObject json, String key, String value) throws JSONException {
            json.put(key, value != null ? value : JSONObject.NULL);
        }

        private static String getString(JSONObject json, String key) throws JSONException {
            // A missing key and a JSON null both read as null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E getEnum(JSONObject json, String key, Class<E> type) throws JSONException {
            String value = getString(json, key);
            // A name that is no constant of the enum throws IllegalArgumentException.
            return value != null ? Enum.valueOf(type, value) : null;
        }
    }

    /**
     * Builds a playlist's tracks from the app's track arrays. cancel() may be called from another
     * thread; expand checks it between items.
     */
    public static class PlaylistExpander {
        public enum PlaylistExpanderState {IDLE, RUNNING, CANCELLED, DONE, FAILED}

        public String description;
        public String author;
        public String category;
        public String artwork;
        /**
         * Volatile, so a cancel from another thread is seen between items.
         */
        public volatile PlaylistExpanderState state = PlaylistExpanderState.IDLE;

        private final String id;
        private final String title;
        private Playlist result;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Synchronized with the check in expand and with finish, so neither RUNNING nor DONE can
         * overwrite a cancel.
         */
        public synchronized void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        /**
         * Returns this expander; toPlaylist() then gives the playlist, or null when the arrays do
         * not line up, a type is not an AudioItem.Type name, or the expand was cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cleared first, so an earlier result is never returned for this run.
            result = null;
            // Check and set happen under the lock, so a cancel lands either before the run or
            // during it.
            synchronized (this) {
                if (isCancelled())
                    return this;
                state = PlaylistExpanderState.RUNNING;
            }
            // All four arrays must be non-null and of the same length, one entry per track.
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                finish(PlaylistExpanderState.FAILED);
                return this;
            }
            List<AudioItem> items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled())
                    return this;
                AudioItem.Builder itemBuilder = new AudioItem.Builder();
                itemBuilder.uri = files[i];
                itemBuilder.title = titles[i];
                itemBuilder.description = descriptions[i];
                try {
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                } catch (IllegalArgumentException | NullPointerException e) {
                    finish(PlaylistExpanderState.FAILED);
                    return this;
                }
                items.add(itemBuilder.build());
            }

            // Folder, order and modes keep the defaults: the assets root, no order, SEQUENTIAL and
            // OFF.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.items = items;
            playlist.timestamp = System.currentTimeMillis();
            result = playlist;
            finish(PlaylistExpanderState.DONE);
            return this;
        }

        public Playlist toPlaylist() {
            // A cancel after the expand finished also turns the result into null.
            return state == PlaylistExpanderState.DONE ? result : null;
        }

        // A cancel that came in meanwhile wins.
        private synchronized void finish(PlaylistExpanderState newState) {
            // Only a running expand moves on, so a cancel that came in meanwhile stays.
            if (state == PlaylistExpanderState.RUNNING)
                state = newState;
        }
    }
}
