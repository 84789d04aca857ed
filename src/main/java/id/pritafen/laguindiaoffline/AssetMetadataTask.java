package id.pritafen.laguindiaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags. The result is a MediaMetadataRetriever set on the asset, or null when
 * the asset cannot be read as media.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, MediaMetadataRetriever> {

    public AssetMetadataTask(AsyncTaskCallback<MediaMetadataRetriever> callback) {
        super(callback);
    }

    @Override
    protected MediaMetadataRetriever doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read. The task closes it whatever the outcome.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the APK, hence the offset and length
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The caller owns the returned retriever and must release it.
            return retriever;
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Released here, so a null result never leaves a retriever open.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            return null;
        } finally {
            // The retriever no longer needs the descriptor once setDataSource returns
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
