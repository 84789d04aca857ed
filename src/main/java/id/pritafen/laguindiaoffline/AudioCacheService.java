/*
 * Keeps one in-memory AudioCacheMap for the cache file named by currentFilename and drives the
 * separate loader, saver, downloader and updater services through intents. Their replies come back
 * as local broadcasts, which the four inner receivers turn into item-state changes,
 * pending-download bookkeeping, foreground-notification updates and the service's own AudioCache
 * broadcasts. Maps pass between services through the static cacheMaps registry, keyed by cache
 * filename: startSaver registers a map before starting the saver, and switchCache or the loader
 * receiver picks a map up after a load. Unsaved work is tracked by comparing lastRequestTime with
 * lastSaveTime. onCreate must run before anything broadcasts, because broadcastManager is only
 * assigned there.
 */
package id.pritafen.laguindiaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import id.pritafen.laguindiaoffline.AudioCacheMap.CacheDeleteListener;
import id.pritafen.laguindiaoffline.CacheItem.CacheItemState;
import id.pritafen.laguindiaoffline.FileDeleteTask.FileDeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exposed to bound clients through LocalServiceBinder and to other components through
 * onStartCommand actions; both paths end in the same download, delete, save and load methods.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. Each startForegroundNotification
     * call adds one, each finishing reply subtracts one, and the value is clamped at zero. On
     * reaching zero the service saves if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Cache filename whose save is in flight, or "" when none. startSaver skips a repeat request
     * for the same name, and saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Cache filename whose load is in flight, or "". startLoading skips a repeat request for it
     * until a loader reply clears it.
     */
    private String loadingFilename;
    /**
     * Time of the last change to the current map: a status change, a resume position or a merge.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastRequestTime;
    private long lastSaveTime;
    /**
     * Start time of the in-flight save, copied to lastSaveTime on SAVED. For example, a save
     * starts at 1000, a change comes at 1500 and SAVED arrives at 2000: lastSaveTime becomes 1000,
     * which is below 1500, so the change still counts as unsaved.
     */
    private long savingStartTime;
    /**
     * Name of the cache file that cache belongs to. Downloads carry it as AUDIO_CACHE_FILENAME so
     * that their replies can be matched back to it. It starts as "", so downloads started before
     * any switch carry an empty name.
     */
    String currentFilename = "";
    /**
     * Name of a cache file waiting to be loaded. When a saver reply for savingFilename arrives, a
     * non-empty value is passed to startLoading and cleared. startLoading also clears it when it
     * starts that same name.
     */
    private String queuedFilename = "";
    /**
     * The map every item query and update goes through. onDestroy sets it to null, and the public
     * accessors then fall back to empty results.
     */
    AudioCacheMap cache;
    /**
     * URIs whose downloads are in flight. It is created lazily and set back to null when it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager broadcastManager;
    /**
     * Extra status listener; cacheListener forwards each status change to it when it is non-null.
     */
    private CacheStatusListener listener;
    /**
     * Listener installed on every map the service adopts. It records the change time and
     * rebroadcasts the new state as STATUS_CHANGE.
     */
    private CacheStatusListener cacheListener;
    /**
     * Listener handed to each map for deletions the map performs itself; it reports success as
     * DELETED and failure as an ERROR with a message.
     */
    private CacheDeleteListener deleteListener;
    /**
     * Static registry shared by all instances and by any code calling getCache or putCache. It is
     * a ConcurrentHashMap created on the first putCache with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Uses the same notification id that the PROGRESS handler later updates with notify, so
     * repeated downloads share one notification rather than stacking several.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry for filename, and a null or empty filename does nothing. A map
     * registered here stays until it is replaced or removed, whichever instance put it.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the filename in the
     * "AudioCacheService" preferences. An empty name, or a name never marked, gives false.
     */
    static boolean isNotFound (Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * The saver receives only the filename, so the map is registered in cacheMaps first, where the
     * saver can look it up by that name. A second request for the name already saving is dropped.
     * A request for another name replaces savingFilename, so replies for the earlier save are then
     * ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                intent.putExtra("id.pritafen.laguindiaoffline.extra.FILENAME", filename);
                savingFilename = filename;
                savingStartTime = System.currentTimeMillis();
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Listeners are built here because maps need them. The first map gets only deleteListener;
     * cacheListener is attached in onCreate, once broadcastManager exists for it to broadcast
     * through.
     */
    public AudioCacheService() {
        deleteListener = new CacheDeleteListener() {
            @Override public final void onCacheDeleted(
                    String itemName,
                    String itemPath,
                    boolean success
            ) {
                // Receives deletions the map itself performs, as opposed to deleteItem, which
                // supplies its own FileDeleteListener.
                if (success) {
                    broadcastDeleted(itemName, itemPath);
                } else {
                    broadcastErrorMessage(
                            itemName,
                            getString(R.string.unable_to_delete_file, itemPath)
                    );
                }
            }
        };
        cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cacheListener = new CacheStatusListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItemState status) {
                // Every status change counts as an unsaved change, so the next saveIfChanged
                // writes the map out.
                lastRequestTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("id.pritafen.laguindiaoffline.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("id.pritafen.laguindiaoffline.extra.STATUS", status.name());
                intent.putExtra("id.pritafen.laguindiaoffline.extra.FILE", filename);
                broadcastManager.sendBroadcast(intent);
                if (listener != null) {
                    listener.onStatusChanged(filename, status);
                }
            }
        };
    }

    /**
     * Uses apply, so the flag is written to memory at once and to disk in the background. A null
     * or empty name writes nothing.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Always saves under currentFilename. It is called when the last active download ends and from
     * onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.laguindiaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.FROM_URI", fromUri);
        intent.putExtra("id.pritafen.laguindiaoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so a fresh service reports nothing unsaved until a status change, a
     * resume position or a merge sets lastRequestTime.
     */
    private boolean hasUnsavedChanges() {
        return (lastRequestTime > lastSaveTime);
    }

    /**
     * Built once and reused. The channel id "audio_cache" matches the channel created in onCreate.
     * The builder is mutable, so text and progress set by the PROGRESS handler stay on it;
     * download() resets only the text to "" for the next foreground start.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache"
                    )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Backed by an ArraySet, so adding a URI twice keeps one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves whatever map is current under the given name, even when that name differs from
     * currentFilename.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * These setters do nothing once onDestroy has cleared cache.
     */
    public final void setItemSize(String filename, int size) {
        if (cache != null) {
            cache.setSize(filename, size);
        }
    }

    public final void setItemSizeAndStatus(String filename, int size, CacheItemState status) {
        if (cache != null) {
            cache.setSizeAndStatus(filename, size, status);
        }
    }

    public final void setItemStatus(String filename, CacheItemState status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    /**
     * Every AudioCache broadcast carries the DEFAULT category; item broadcasts name the item with
     * FROM_URI and its file with TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.laguindiaoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.FROM_URI", fromUri);
        intent.putExtra("id.pritafen.laguindiaoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports it has begun transferring, after the item's state is set to
     * DOWNLOADING.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.laguindiaoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.FROM_URI", fromUri);
        intent.putExtra("id.pritafen.laguindiaoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for a save whose reply matched savingFilename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.laguindiaoffline.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered under filename, it registers an empty one, makes it current and
     * starts an asynchronous load. With a registered map, it reattaches this service's listeners,
     * merges the current map into it when merge is true and it is a different object, and adopts
     * it. In the loader's LOADED path, if the registered map is still the empty one made here,
     * cacheMap == cache and no merge happens.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.cacheListener = cacheListener;
            AudioCacheService.putCache(filename, cache);
            startLoading(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.cacheListener = cacheListener;
            // The cacheMap != cache check avoids merging a map into itself.
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        // Set in both branches, so downloads started after the switch carry the new name even
        // while its load is still running.
        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, when it is cached with its file on disk
     * (status READY plus ALREADY_IN_CACHE), or when a download was started. Returns false with no
     * map, with a null or empty URI, or when offline. isPending copes with a null URI, so the
     * pending check can come before the null check.
     */
    public final boolean download(
            String fromUri,
            boolean overwrite,
            boolean startPlaying,
            PendingIntent onComplete
    ) {
        if (isPending(fromUri)) {
            return true;
        }
        NotificationCompat.Builder builder = getNotificationBuilder();
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has vanished from disk falls through and is downloaded
            // again.
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getItemPath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItemState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            // The item becomes QUEUED before the downloader starts. The directory is created on
            // each request, and the result of mkdirs is not checked. The saving path is stored on
            // the item first, then read back as TO_PATH.
            if (ConnectivityUtils.isOnline()) {
                cache.setStatus(fromUri, CacheItemState.QUEUED);
                String cacheDir = cache.getDirectory();
                File dirs = new File(cacheDir);
                dirs.mkdirs();
                String toPath = cache.getSavingPath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("id.pritafen.laguindiaoffline.extra.FROM_URI", fromUri);
                intent.putExtra("id.pritafen.laguindiaoffline.extra.TO_PATH", cache.getItemPath(fromUri));
                intent.putExtra("id.pritafen.laguindiaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY", startPlaying);
                // Lets the reply be matched to this map, or routed to AudioCacheUpdater if the
                // current cache file has changed by the time the download finishes.
                intent.putExtra("id.pritafen.laguindiaoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("id.pritafen.laguindiaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (onComplete != null) {
                    intent.putExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY_INTENT", onComplete);
                }
                intent.putExtra("id.pritafen.laguindiaoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(
                        "id.pritafen.laguindiaoffline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable
                );
                // The foreground count is raised only for a download that starts, since only the
                // downloader, updater and cancel/error receivers lower it again.
                startForegroundNotification(builder.setContentText("").build());
                startService(intent);
                // Marked pending only after the start, so a start that throws leaves no pending
                // entry. Until a reply removes it, the URI also blocks new requests through the
                // check at the top.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    /**
     * Ignores a null or empty name and a repeat of the load already running. loadingFilename is
     * cleared only by a loader reply for that name.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("id.pritafen.laguindiaoffline.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Used both by the map's deleteListener and by deleteItem's own completion callback.
     */
    final void broadcastDeleted(String itemName, String itemPath) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.laguindiaoffline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.FROM_URI", itemName);
        intent.putExtra("id.pritafen.laguindiaoffline.extra.TO_PATH", itemPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stops the map registered under filename from reporting to this service. It stays registered,
     * so a save already started for it still finds it.
     */
    final void closeCache(String filename) {
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap != null) {
            cacheMap.cacheListener = null;
            cacheMap.deleteListener = null;
        }
    }

    public final void setResumePosition(String filename, int position) {
        if (cache != null) {
            cache.setResumePosition(filename, position);
            // Not a status change, so it is counted as a change here for the next save
            lastRequestTime = System.currentTimeMillis();
        }
    }

    public final void setItemFlag(String filename, boolean flag) {
        if (cache != null) {
            cache.setFlag(filename, flag);
        }
    }

    /**
     * Sent when no message is available; FILE is "" and there is no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.laguindiaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.laguindiaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("id.pritafen.laguindiaoffline.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null name and whenever the set is null, which is also its state after it
     * empties.
     */
    final boolean isPending(String itemName) {
        return pendingDownloads != null && itemName != null
                && pendingDownloads.contains(itemName);
    }

    /**
     * Starts a download without overwrite, autoplay or completion intent, and returns what
     * download returns.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Proceeds only for a cached item with a non-empty name, a map, and the device online. It then
     * returns true even when the stored path is empty. If the file is already gone, the flag and
     * READY state are reset at once. Otherwise they are reset only after FileDeleteTask reports
     * success, and a failure is broadcast as an error with the path.
     */
    public final boolean deleteItem(String fromFilename) {
        boolean result = false;
        if (cache != null && fromFilename != null && fromFilename.length() > 0
                && ConnectivityUtils.isOnline() && cache.isCached(fromFilename)) {
            String filePath = cache.getItemPath(fromFilename);
            if (filePath != null && filePath.length() > 0) {
                // Final copies let the delete callback use the name and path after this method has
                // returned.
                final String filename = fromFilename;
                final String path = filePath;
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteListener() {
                                @Override
                                public final void onFileDeleted(boolean success) {
                                    if (success) {
                                        cache.setFlag(filename, false);
                                        cache.setStatus(filename, CacheItemState.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorMessage(
                                                filename,
                                                getString(R.string.unable_to_delete_file, path)
                                        );
                                    }
                                }
                            }
                    );
                    deleteTask.execute(filePath);
                } else {
                    cache.setFlag(fromFilename, false);
                    cache.setStatus(fromFilename, CacheItemState.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String filename) {
        return (cache != null) ? cache.getItem(filename) : CacheItem.empty();
    }

    public final boolean hasItem(String filename) {
        return (cache != null) && cache.hasItem(filename);
    }

    public final boolean isCached(String filename) {
        return (cache != null) && cache.isCached(filename);
    }

    public final String getItemPath(String filename) {
        return (cache != null) ? cache.getItemPath(filename) : "";
    }

    public final String getItemName(String filePath) {
        return (cache != null) ? cache.getItemName(filePath) : "";
    }

    /**
     * Sent after a load is adopted as current or merged in.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.laguindiaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; receivers see only the filename, not which of the
     * two it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.laguindiaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder wrapping this service. Because onUnbind returns true, Android
     * calls onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    /**
     * Creates the notification channel on Android O and later, then gives the map its status
     * listener and registers one receiver for each helper service's broadcasts. Each receiver is
     * registered only if its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates make no sound or light.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Keeps the map the constructor built; a new one is made only if that map is missing or is
        // the shared EMPTY_CACHE.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // Attached here rather than in the constructor, because cacheListener needs
        // broadcastManager.
        cache.cacheListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.laguindiaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.pritafen.laguindiaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.pritafen.laguindiaoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.pritafen.laguindiaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguindiaoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.laguindiaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("id.pritafen.laguindiaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguindiaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new receiver means no save reply is outstanding, so the dedupe name starts
                // empty.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.laguindiaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("id.pritafen.laguindiaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.pritafen.laguindiaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguindiaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.laguindiaoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("id.pritafen.laguindiaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.pritafen.laguindiaoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no helper reply can reach a service that is going away.
     * Clearing savingFilename before saveIfChanged means a save still running under
     * currentFilename cannot make startSaver drop this final one.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map in cacheMaps before cache is nulled below, so the saver can
        // still find it by name.
        saveIfChanged();

        // Detaches the listeners, so the still-registered map stops calling back into this
        // service.
        if (cache != null) {
            cache.cacheListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when
     * no name is given; if both are empty, startSaver or startLoading ignores the request.
     * START_NOT_STICKY means Android will not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fromUri;

        if (action.equals("id.pritafen.laguindiaoffline.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals("id.pritafen.laguindiaoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "id.pritafen.laguindiaoffline.extra.ONLY_IF_CHANGED",
                    false
            );
            // With ONLY_IF_CHANGED set, the save runs only when lastRequestTime is later than
            // lastSaveTime; otherwise it runs unconditionally.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("id.pritafen.laguindiaoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoading(filename);
        } else if (action.equals("id.pritafen.laguindiaoffline.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("id.pritafen.laguindiaoffline.AudioCache.action.DOWNLOAD")) {
            fromUri = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("id.pritafen.laguindiaoffline.extra.OVERWRITE", false);
            boolean startPlaying = intent.getBooleanExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY", false);
            PendingIntent onComplete = intent.getParcelableExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, startPlaying, onComplete);
        } else if (action.equals("id.pritafen.laguindiaoffline.AudioCache.action.DELETE")) {
            fromUri = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles downloader replies. A reply applies to the current map when its AUDIO_CACHE_FILENAME
     * equals currentFilename, or when the current map already has the item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = filename != null && filename.equals(currentFilename);
            if ("id.pritafen.laguindiaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Adding the URI to the pending set here means the finishing reply releases a
                    // foreground slot, even for a download not started through download().
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        String path = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItemState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            // The reply is handled in two independent parts. The first updates the current map
            // when it owns or contains the item. The second hands the result to AudioCacheUpdater
            // when the request came from another cache file. Both parts run when the item is in
            // the current map but the request named another file.
            if ("id.pritafen.laguindiaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean continueDownload = (
                            isCurrentCache
                                    || cache.hasItem(fromUri)
                    );
                    if (continueDownload) {
                        String path = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.TO_PATH");
                        // Marks the item as downloaded on disk. Resetting this flag is how
                        // deleteItem marks it removed.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent onComplete = intent.getParcelableExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY_INTENT");
                            if (onComplete != null) {
                                try {
                                    onComplete.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Taken before the URI is removed from the pending set below; afterwards
                        // isPending would always be false.
                        boolean downloadWasPending = (
                                isCurrentCache
                                        || isPending(fromUri)
                        );
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // Only a download holding a foreground slot releases one. When the count
                        // reaches zero, changes are saved and stopForeground(true) removes the
                        // notification.
                        if (downloadWasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download requested under another cache file is recorded in that file
                    // through AudioCacheUpdater. This requires a non-empty filename, URI and path.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent setIntent = new Intent(
                                            "id.pritafen.laguindiaoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class
                                    );
                                    if (intent != null) {
                                        // Copies every extra of the downloader's reply, including
                                        // any AUTOPLAY_INTENT, before the values below override
                                        // some of them.
                                        setIntent.putExtras(intent.getExtras());
                                    }
                                    // Playback already started above when the current map has the item
                                    if (continueDownload) {
                                        setIntent.putExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY", false);
                                    }
                                    setIntent.putExtra(
                                            "id.pritafen.laguindiaoffline.extra.AUDIO_CACHE_FILENAME",
                                            filename
                                    );
                                    setIntent.putExtra(
                                            "id.pritafen.laguindiaoffline.extra.KEY",
                                            fromUri
                                    );
                                    setIntent.putExtra(
                                            "id.pritafen.laguindiaoffline.extra.PATH",
                                            path
                                    );
                                    // AudioCacheUpdater replies to AudioCacheUpdaterReceiver,
                                    // which plays if asked and releases the foreground slot if the
                                    // URI is still pending.
                                    android.support.v4.content.ContextCompat.startForegroundService(
                                            AudioCacheService.this,
                                            setIntent
                                    );
                                }
                            }
                        }
                    }
                }
                return;
            }
            // Progress only updates the notification; no broadcast or item-state change is made.
            if ("id.pritafen.laguindiaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("id.pritafen.laguindiaoffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("id.pritafen.laguindiaoffline.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.TO_PATH");
                        String displayName = "";
                        // The shown name is the part after the last '/', or after the last '\'
                        // when there is no '/'. For example "/files/cache/song.mp3" shows as
                        // "song.mp3". A null path leaves it "".
                        if (filePath != null) {
                            displayName = filePath;
                            int position = displayName.lastIndexOf('/');
                            if (position < 0) {
                                position = displayName.lastIndexOf('\\');
                            }
                            if (position >= 0) {
                                displayName = displayName.substring(position + 1);
                            }
                        }
                        // Byte counts default to 0 when the extras are missing and are cast to int
                        // for setProgress.
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder.setContentText(displayName).setProgress(
                                (int) total,
                                (int) progress,
                                false
                        ).build();
                        // Uses the foreground notification's id, so the existing notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // The item becomes CANCELLED. A foreground slot is released only when the download was
            // pending or came from the current cache file, as in the DOWNLOADED branch.
            if ("id.pritafen.laguindiaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItemState.CANCELLED);
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // The downloader's message is passed on when present; otherwise a generic error with
            // an empty FILE is broadcast.
            if ("id.pritafen.laguindiaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles saver replies. Only a reply for savingFilename counts. Every outcome clears
     * savingFilename and then starts any load waiting in queuedFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.laguindiaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime forward, to when that save started,
                    // so a change made while it ran still counts as unsaved; CANCELLED and ERROR
                    // leave the changes counted as unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A queued load starts only once the save in flight has ended, whichever way
                    // it ended.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("id.pritafen.laguindiaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The changes stay counted as unsaved, so the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("id.pritafen.laguindiaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader replies. A LOADED reply either merges another file's map into the current one
     * (MERGE_AND_DELETE) or adopts the loaded map for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.laguindiaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode applies only when the loaded file is not the current one and a
                    // map for it is registered; otherwise nothing changes and no LOADED broadcast
                    // is sent.
                    boolean mergeAndDelete = intent.getBooleanExtra("id.pritafen.laguindiaoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean switched = false;
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.cacheListener = cacheListener;
                                if (cacheMap != cache && cache != null) {
                                    // The current map is merged into the loaded one, which then
                                    // becomes current.
                                    cacheMap.merge(cache);
                                }
                                cache = cacheMap;
                                // Registered under currentFilename, so later saves of the current
                                // file write the merged map. The loaded file's own entry is
                                // removed below.
                                AudioCacheService.putCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // outcome is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteListener() {
                                                @Override
                                                public final void onFileDeleted(boolean success) {
                                                    // The merged cache file needs no follow-up once deleted.
                                                }
                                            }
                                    );
                                    deleteTask.execute(path);
                                }
                                // Records the merged file as gone, so isNotFound reports true for
                                // it from now on.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                switched = true;
                            }
                        }
                        if (switched) {
                            // Counts the merge as an unsaved change, so the merged map is written
                            // out on the next saveIfChanged.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load reply for a file that is no longer current is ignored, apart
                        // from ending that load so the file can be loaded again.
                        boolean current = filename.equals(currentFilename);
                        if (current) {
                            // Passing true merges the items held in the interim map, used while
                            // the load ran, into the loaded map, which then becomes current.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            // Cancellations for any name other than loadingFilename are ignored.
            if ("id.pritafen.laguindiaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            // In merge mode a missing file is simply marked not found, with no error and
            // loadingFilename unchanged; otherwise it is reported as an error for the load in
            // flight.
            if ("id.pritafen.laguindiaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("id.pritafen.laguindiaoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            // Errors in merge mode are dropped; otherwise they are reported only for the load in
            // flight.
            if ("id.pritafen.laguindiaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("id.pritafen.laguindiaoffline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into a cache file other than the
     * current one. KEY is the item URI and PATH its file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.laguindiaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        String path = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.PATH");
                        // AUTOPLAY is false when the current map also had the item, since the
                        // downloader receiver has already sent the completion intent in that case.
                        boolean startPlaying = intent.getBooleanExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY", false);
                        if (startPlaying) {
                            PendingIntent onComplete = intent.getParcelableExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY_INTENT");
                            if (onComplete != null) {
                                try {
                                    onComplete.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // DOWNLOADED is broadcast either way, but only a still-pending URI
                        // releases a foreground slot.
                        if (isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(key, path);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(key, path);
                        }
                    }
                }
                return;
            }
            // Cancellation only releases the foreground slot. No state change or broadcast is
            // made, because the item is not in the current map's care.
            if ("id.pritafen.laguindiaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        if (isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // Errors are handled like cancellations: the slot is released for a pending URI, and
            // nothing is broadcast.
            if ("id.pritafen.laguindiaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        if (isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
