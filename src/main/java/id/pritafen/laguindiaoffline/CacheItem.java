package id.pritafen.laguindiaoffline;

/**
 * One entry of the audio cache: where the track's file is (or will be), whether it is there, and
 * what the app is doing with the track.
 */
public class CacheItem {
    /**
     * DOWNLOADED and the playback states can follow each other on the same entry; the enum fixes
     * no order.
     */
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean downloaded;
    // Full path of the downloaded or planned file; empty when the entry has none.
    String fileName = "";
    CacheItemState state = CacheItemState.NONE;
    int size;
    // Where playback of the track resumes, in ms.
    int resumePosition;

    CacheItem() {
    }

    /**
     * Every field is a primitive, String or enum constant, so the copy and the original change
     * independently.
     */
    CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        fileName = other.fileName;
        state = other.state;
        size = other.size;
        resumePosition = other.resumePosition;
    }

    static CacheItem empty() {
        // A new one each time, since the fields can be changed by whoever holds it.
        return new CacheItem();
    }
}
