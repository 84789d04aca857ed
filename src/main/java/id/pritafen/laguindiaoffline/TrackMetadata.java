package id.pritafen.laguindiaoffline;

/**
 * A live stream's SHOUTcast status, as RemoteMetadataTask reads it from the server's /7.html page.
 * The fields are final because empty() hands out one shared instance.
 */
public class TrackMetadata {

    // Callers test for "no metadata" by comparing with this instance by reference
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Arguments come in the order of the fields on the status page.
     */
    public TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        // The parameter order differs from the field order. Swapping two int arguments still
        // compiles, so check call sites against the page order.
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Always the same instance; compare with == to detect it.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
