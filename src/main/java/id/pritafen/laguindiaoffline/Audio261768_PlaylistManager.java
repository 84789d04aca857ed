/*
 * Runs playlist loading, expanding from string-array resources and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome through local broadcasts. Each
 * step records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll progress through readStatus and the isLoading, isExpanding and isSaving
 * helpers. A loaded or expanded playlist is cached in a static field, and expand and save intents
 * work on that cached copy, so something must have cached a playlist first. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the store or expander the worker is
 * using.
 */
package id.pritafen.laguindiaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * An IntentService to manage loading, expanding and saving of AUDIO261768 Playlists.
 * 
 * A PlaylistManager can be interrupted by sending it an intent with the CANCEL action.
 *
 * @see Playlist.PlaylistExpander
 * @see Playlist.PlaylistStore
 * @see Playlist
 */

public class Audio261768_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service and outlives a stopped service
     * while the process lives; expand and save read it, and load, expand and setCurrentPlaylist
     * replace it.
     */
    private static Playlist currentPlaylist = null;        // cache the last loaded playlist
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * the worker thread uses them; each load and each save replaces the store.
     */
    private volatile Playlist.PlaylistStore store = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirrors the last persisted status; onDestroy checks it for SAVING so a save in progress is
     * not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand in the same
     * service instance also ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000, one day. The screen asks for it, and a load intent
     * that carries no max-age extra gets it.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * LOAD, SAVE and EXPAND are handled in onHandleIntent; CANCEL is handled in onStartCommand.
     */
    public static final String ACTION_LOAD = "id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; each carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "id.pritafen.laguindiaoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "id.pritafen.laguindiaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "id.pritafen.laguindiaoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource ids name string arrays read by an expand; an absent extra yields 0.
     */
    public static final String EXTRA_FILES_RES_ID = "id.pritafen.laguindiaoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "id.pritafen.laguindiaoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.laguindiaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.laguindiaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent also has a filename that is not empty.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.laguindiaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name(), the same text that is persisted under SETTINGS_STATUS.
     */
    public static final String EXTRA_STATUS = "id.pritafen.laguindiaoffline.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file; the STATUS key holds the enum name written by
     * persistStatus.
     */
    final static String SETTINGS = "id.pritafen.laguindiaoffline.Audio261768.PlaylistManager";
    final static String SETTINGS_STATUS = "STATUS";

    public Audio261768_PlaylistManager() {
        super("Audio261768_PlaylistManager");
    }

    /**
     * Matches the ACTION_ and BROADCAST_ constants but not the EXTRA_ ones, which use a shorter
     * prefix.
     */
    public static String getActionPrefix() {
        return "id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio261768_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Counts EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving as well, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(SETTINGS_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio261768_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so the file is used however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast in onHandleIntent relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file is written in full; otherwise a pending or
        // running load is marked cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.state == Playlist.PlaylistStore.PlaylistStoreState.IDLE
                    || store.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING)) {
                store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.IDLE
                || expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra this is one day; a positive value makes a file older than that
                // count as STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);               // can't load a playlist that doesn't have a filename
                    sendErrorBroadcast(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is tested before the result, so a cancel that arrives late
                    // still wins over a playlist that did load.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        /* cache the last loaded playlist and broadcast it */
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; EXTRA_STATUS tells
                        // receivers which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The playlist comes from the cache, not the intent; only the target filename is
                // taken from the intent.
                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            }  else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept for the error broadcasts below, which still need the id if expanding
                    // yields nothing.
                    String currentPlaylistId = playlist.id;
                    // All four arrays must be supplied, as an id of 0 is passed straight to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename gives !"".equals(null) == true, so with the flag
                    // set this is true, and savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist loadedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a cancel arriving through
                            // onStartCommand can reach it; the metadata is copied from the cached
                            // playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                loadedPlaylist = expander.expand(files, titles, descrs, types).toPlaylist();
                            }
                        }
                    }

                    // Cancellation during expand takes precedence over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    }
                    else if (loadedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the new playlist before the cache is replaced and
                        // listeners are told.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        /* cache the last expanded playlist and broadcast its id */
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs after the EXPANDED broadcast, so listeners see EXPANDED
                        // first and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(loadedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    }
                } else {
                    // Nothing is cached to expand, so the error carries no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {

                // cancelling is handled in onStartCommand()

            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a cancel takes effect while a
     * long load or expand is still running on the worker. The cancel intent is still queued, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, finds the file stale or missing, or throws;
     * only a fresh load returns a playlist. The time is read before loading, so load time does not
     * add to the age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
        store  = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && store.state != Playlist.PlaylistStore.PlaylistStoreState.FAILED) {
                    long age = currentTime - store.timestamp;
                    // Example: maxAge 86400000 and a timestamp two days old give age 172800000 >
                    // maxAge, so STALE; a timestamp in the future gives age < 0 and is stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(store, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only of fresh playlists, never of stale ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again because after an expand the status is EXPANDED; SAVING tells onDestroy to
            // leave this store alone.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a cancel now reaches this save store and not the earlier load
            // store.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // can't save a playlist that doesn't have a filename, or saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Sent after the status is set, so the broadcast carries ERROR_SAVING.
        sendErrorBroadcast(filename, null);
    }

    /**
     * Updates the field first so sendErrorBroadcast reads the new value, then persists it for
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(SETTINGS_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always carries the current status; the filename and playlist id are added only when known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
