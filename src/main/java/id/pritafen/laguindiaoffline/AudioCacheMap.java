package id.pritafen.laguindiaoffline;

import android.net.Uri;
import android.os.Environment;

import id.pritafen.laguindiaoffline.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per track uri, least recently used first, at most maxItems of
 * them. It is reached from the main thread and from the helper services' worker threads, so every
 * method holds the map's lock.
 */
public class AudioCacheMap {
    // Holds nothing: every entry put in is pushed out at once.
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Called after an evicted entry's file was deleted or failed to delete; success is true when
     * the file was already gone.
     */
    public interface CacheDeleteListener {
        void onCacheDeleted(String itemName, String itemPath, boolean success);
    }

    public CacheStatusListener cacheListener;
    public CacheDeleteListener deleteListener;
    /**
     * 0 keeps nothing, as in EMPTY_CACHE: every put pushes its own entry out again.
     */
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxItems, CacheDeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
        // Access order, so the entry pushed out is the one least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put and removes at most one entry. Example: with maxItems 3, a
                // fourth uri pushes out the one used longest ago.
                if (size() <= AudioCacheMap.this.maxItems) {
                    return false;
                }
                // Every put happens under the map's lock, so the delete listener runs with the
                // lock held. It must not wait on a thread that needs this map.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * An entry pushed out takes its downloaded file with it, so the folder keeps to the limit too.
     */
    private void deleteFile(String uri, CacheItem item) {
        // Only downloaded entries with a path lose a file. Any other entry leaves the disk
        // untouched.
        if (item.downloaded && item.fileName.length() > 0) {
            File file = new File(item.fileName);
            boolean success = !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onCacheDeleted(uri, item.fileName, success);
            }
        }
    }

    /**
     * The entry for uri, made when missing (the setters add tracks to the cache); null for no uri.
     */
    private CacheItem entry(String uri) {
        // Callers hold the lock. A null or empty uri makes every setter a no-op instead of adding
        // an entry.
        if (uri == null || uri.length() == 0) {
            return null;
        }
        // A get counts as a use and moves the entry to the most recently used end.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * containsKey leaves the order alone, unlike get.
     */
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Any entry with a path counts, downloaded or not. The lookup also counts as a use.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName.length() > 0;
    }

    /**
     * A copy, so a caller on another thread reads a consistent entry.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri gives CacheItem.empty(), never null, and adds no entry.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItemState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItemState.NONE;
    }

    public void setStatus(String uri, CacheItemState state) {
        CacheStatusListener listener;
        synchronized (this) {
            CacheItem item = entry(uri);
            // An unknown uri is added before the check. A repeated state changes nothing and tells
            // no one.
            if (item == null || item.state == state) {
                return;
            }
            item.state = state;
            listener = cacheListener;
        }
        // Told outside the lock: the listener broadcasts and may reach back into the map.
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public void setSizeAndStatus(String uri, int size, CacheItemState state) {
        CacheStatusListener listener;
        synchronized (this) {
            CacheItem item = entry(uri);
            // The listener fires when either size or state changed, but it only hears the state.
            if (item == null || (item.state == state && item.size == size)) {
                return;
            }
            item.size = size;
            item.state = state;
            listener = cacheListener;
        }
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setFlag(String uri, boolean downloaded) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    public synchronized void setSize(String uri, int size) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.size = size;
        }
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = entry(uri);
        if (item != null) {
            // A null path is stored as "", which isCached and deleteFile read as having no file.
            item.fileName = (path != null) ? path : "";
        }
    }

    public synchronized void setResumePosition(String uri, int ms) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.resumePosition = ms;
        }
    }

    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * Linear scan that returns the first match in least-recently-used order, or "" when no entry
     * has that path. Iterating does not reorder.
     */
    public synchronized String getItemName(String path) {
        if (path != null && path.length() > 0) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (path.equals(entry.getValue().fileName)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * The app's own folder on external storage, written out in full since the map has no Context.
     */
    public String getDirectory() {
        // Not synchronized because it reads no map state.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/id.pritafen.laguindiaoffline/files/audio_cache";
    }

    /**
     * A file in getDirectory() named after the uri's last segment (kept readable, extension kept
     * for the player) plus a hash of the whole uri, so two tracks with one file name stay apart.
     */
    public String getSavingPath(String uri) {
        String name = (uri != null) ? Uri.parse(uri).getLastPathSegment() : null;
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole. The extension keeps at most 6
        // characters, dot included.
        if (dot > 0 && name.length() - dot <= 6) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }
        StringBuilder hash = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(String.valueOf(uri).getBytes("UTF-8"))) {
                // Setting bit 8 and dropping the first digit keeps the leading zero: 0x0a gives
                // "10a", then "0a".
                hash.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Java platform has SHA-1 and UTF-8.
            throw new IllegalStateException(e);
        }
        return getDirectory() + "/" + name + "-" + hash + extension;
    }

    /**
     * Keys and items are copied, so callers can work on them with no lock held.
     */
    private synchronized List<Map.Entry<String, CacheItem>> copyEntries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        return entries;
    }

    /**
     * Takes other's entries where this map has none for that uri or has no downloaded file there.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copied first under other's lock alone, so two maps merging each other cannot deadlock.
        List<Map.Entry<String, CacheItem>> entries = other.copyEntries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = items.get(entry.getKey());
                // This map's downloaded entries win. Any other entry is replaced whole, and each
                // put may evict this map's oldest entry along with its file.
                if (item == null || !item.downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes every entry as JSON, least recently used first, so load restores the order.
     */
    public void save(OutputStream out) throws IOException {
        // Built from a snapshot, so a slow stream never holds the map's lock.
        String text;
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : copyEntries()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("state", item.state.name())
                        .put("size", item.size)
                        .put("resumePosition", item.resumePosition));
            }
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException("Unable to write the cache", e);
        }
        // UTF-8, matching what load decodes.
        out.write(text.getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Adds the entries that save wrote; a file that is not such JSON is an IOException.
     */
    public void load(InputStream in) throws IOException {
        // The whole stream is read first. Entries land at the recently used end in file order, on
        // top of existing ones, and a uri already present takes the file's values.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        try {
            // A missing "uri" field aborts here as an IOException, after the earlier entries were
            // already added. Other missing fields default to "", false, NONE and 0.
            JSONArray array = new JSONObject(buffer.toString("UTF-8")).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.fileName = json.optString("fileName", "");
                    item.downloaded = json.optBoolean("downloaded");
                    item.state = stateOf(json.optString("state"));
                    item.size = json.optInt("size");
                    item.resumePosition = json.optInt("resumePosition");
                    items.put(json.getString("uri"), item);
                }
            }
        } catch (JSONException e) {
            throw new IOException("Not a cache file", e);
        }
    }

    private static CacheItemState stateOf(String name) {
        try {
            // A missing state reads as "", which valueOf rejects, so it becomes NONE.
            CacheItemState state = CacheItemState.valueOf(name);
            // A saved download was cut short when the app stopped: queued again, the screen's
            // cache sync starts it anew.
            return (state == CacheItemState.DOWNLOADING) ? CacheItemState.QUEUED : state;
        } catch (IllegalArgumentException e) {
            return CacheItemState.NONE;
        }
    }
}
