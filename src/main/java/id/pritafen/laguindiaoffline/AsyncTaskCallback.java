package id.pritafen.laguindiaoffline;

/**
 * Receives the outcome of a MetadataTask on the main thread.
 */
public interface AsyncTaskCallback<T> {
    /**
     * With AssetMetadataTask, result is null when the asset cannot be read as media.
     */
    void onPostExecute(T result);

    void onCancelled();
}
