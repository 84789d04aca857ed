package id.pritafen.laguindiaoffline;

import android.app.PendingIntent;

/**
 * The audio cache as AudioCacheService offers it: downloads into it and the entries it keeps.
 */
public interface AudioCacheController {
    boolean download(String fromUri, boolean overwrite, boolean startPlaying, PendingIntent onComplete);

    boolean queueDownload(String fromUri);

    boolean deleteItem(String fromFilename);

    CacheItem getItem(String filename);

    boolean isCached(String filename);

    String getItemPath(String filename);
}
