package id.pritafen.laguindiaoffline;

/**
 * STREAM is the only value, so every PlayerType in use is STREAM.
 */
public enum PlayerType {
    STREAM
}
