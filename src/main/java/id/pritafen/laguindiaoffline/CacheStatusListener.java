package id.pritafen.laguindiaoffline;

/**
 * Called with the cache file name and the state it has moved to.
 */
public interface CacheStatusListener {
    void onStatusChanged(String filename, CacheItem.CacheItemState status);
}
