/*
 * Marks one track as downloaded in a named cache file and writes the file back, handling one
 * SET_DOWNLOADED intent at a time on the IntentService worker thread. The map to change comes from
 * AudioCacheService when one is registered under that name, else from the file through
 * AudioCacheLoader.readCache, else starts empty. A matching intent ends in a local SAVED or ERROR
 * broadcast that echoes the key, path and autoplay extras. The service stays in the foreground
 * from each start until its intent is handled.
 */
package id.pritafen.laguindiaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import id.pritafen.laguindiaoffline.CacheItem.CacheItemState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, like the saver.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action gets no reply.
        if (intent != null && "id.pritafen.laguindiaoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.KEY");
            String path = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.PATH");
            String action = "id.pritafen.laguindiaoffline.AudioCacheUpdater.broadcast.ERROR";
            // All three extras must be non-empty, else nothing is written and ERROR goes out.
            if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                    && path != null && path.length() > 0) {
                try {
                    // The map registered for that file is the newest copy; else the file holds it.
                    AudioCacheMap cache = AudioCacheService.getCache(filename);
                    if (cache == null) {
                        try {
                            cache = AudioCacheLoader.readCache(this, filename);
                        } catch (FileNotFoundException e) {
                            // Nothing saved there yet: the file starts with this download.
                            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                        }
                    }
                    // Each setter creates the entry when it is missing, so an unknown key becomes
                    // a new downloaded entry; path and flag are in place before setStatus tells
                    // any listener.
                    cache.setPath(key, path);
                    cache.setFlag(key, true);
                    cache.setStatus(key, CacheItemState.DOWNLOADED);
                    // A failed write leaves the old file whole and sends ERROR.
                    AudioCacheSaver.writeCache(this, filename, cache);
                    action = "id.pritafen.laguindiaoffline.AudioCacheUpdater.broadcast.SAVED";
                } catch (IOException e) {
                    Log.w("AudioCacheUpdater", "Unable to update " + filename, e);
                }
            }
            Intent reply = new Intent(action);
            reply.addCategory("android.intent.category.DEFAULT");
            // Echoed even on ERROR, and null when the intent lacked them.
            reply.putExtra("id.pritafen.laguindiaoffline.extra.KEY", key);
            reply.putExtra("id.pritafen.laguindiaoffline.extra.PATH", path);
            reply.putExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY",
                    intent.getBooleanExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY", false));
            Parcelable onComplete = intent.getParcelableExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY_INTENT");
            // Passed along untouched so the receiver can act on it after the save.
            if (onComplete != null) {
                reply.putExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY_INTENT", onComplete);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        stopForeground(true);
    }
}
