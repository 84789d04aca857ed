package id.pritafen.laguindiaoffline;

/**
 * Where Audio261768_PlaylistManager stands with its last job. The name is persisted in the
 * manager's preferences and sent in its broadcasts, so constants must not be renamed.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have an in-progress constant followed by their outcomes.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
