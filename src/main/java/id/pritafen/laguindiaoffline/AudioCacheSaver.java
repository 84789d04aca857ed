package id.pritafen.laguindiaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under a cache file's name to that file.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground at once, before its turn in
        // the queue comes.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        // startForeground runs for every start, even a null intent, ahead of the queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FILENAME");
            // Only a map registered under this filename gets written. With none, the file stays
            // untouched and ERROR goes out.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            String action = "id.pritafen.laguindiaoffline.AudioCacheSaver.broadcast.ERROR";
            if (cache != null) {
                try {
                    writeCache(this, filename, cache);
                    action = "id.pritafen.laguindiaoffline.AudioCacheSaver.broadcast.SAVED";
                } catch (IOException e) {
                    Log.w("AudioCacheSaver", "Unable to save " + filename, e);
                }
            }
            Intent reply = new Intent(action);
            reply.addCategory("android.intent.category.DEFAULT");
            reply.putExtra("id.pritafen.laguindiaoffline.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        // Also reached for a null intent, matching the startForeground in onStartCommand.
        stopForeground(true);
    }

    /**
     * Written to a temporary file and renamed over the old one, so a failed write leaves the old
     * file whole. The temporary name is unique because the updater may write the same file.
     */
    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException {
        File file = context.getFileStreamPath(filename);
        // Example: "audio_cache.dat" gives a name like "audio_cache.dat.tmp123.tmp". The prefix is
        // always long enough, and the file sits in the same folder so the rename stays on one file
        // system.
        File temp = File.createTempFile(filename + ".tmp", null, context.getFilesDir());
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                cache.save(out);
            } finally {
                out.close();
            }
            // renameTo replaces the old file. When it fails, the old file is left as it was and
            // the caller hears an IOException.
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to replace " + file);
            }
        } finally {
            // Gone already after the rename.
            temp.delete();
        }
    }

    /**
     * The quiet notification the saver and the updater show while they are in the foreground.
     */
    static Notification buildNotification(Context context) {
        // Creating a channel whose id already exists adds no second channel, so this can run on
        // every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache_files",
                    context.getString(R.string.cache_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // The channel id matches the one created above. Below Android 8.0 it is ignored.
        return new NotificationCompat.Builder(context, "audio_cache_files")
                .setContentTitle(context.getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
