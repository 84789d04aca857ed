package id.pritafen.laguindiaoffline;

/**
 * The role AudioCacheService plays for the screens. Nothing calls through it, so it declares no
 * members of its own.
 */
public interface AudioCacheController {
}
