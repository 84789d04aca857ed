package id.pritafen.laguindiaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a saved cache file of the app's files into a map registered with AudioCacheService, which
 * takes it over when the LOADED broadcast reaches it.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no filename to answer for, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FILENAME");
        // ERROR is the default. A missing or empty filename, or any IOException other than a
        // missing file, ends as ERROR.
        String action = "id.pritafen.laguindiaoffline.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                // The map is registered before LOADED goes out, so a receiver of LOADED finds it
                // with getCache.
                AudioCacheService.putCache(filename, readCache(this, filename));
                action = "id.pritafen.laguindiaoffline.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "id.pritafen.laguindiaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                Log.w("AudioCacheLoader", "Unable to load " + filename, e);
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("id.pritafen.laguindiaoffline.extra.FILENAME", filename);
        // MERGE_AND_DELETE comes back as it was sent, false when unset. The reply carries the
        // filename even when it is null.
        reply.putExtra("id.pritafen.laguindiaoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("id.pritafen.laguindiaoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The map saved in filename; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        // No listeners yet: the service hands its own to the map when it takes the map over.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // A missing file throws FileNotFoundException here, which onHandleIntent reports as
        // FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            cache.load(in);
        } finally {
            in.close();
        }
        return cache;
    }
}
