package id.pritafen.laguindiaoffline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file or a local file path. The result is a
 * MediaMetadataRetriever set on that source, or null when it cannot be read.
 */
public class MediaFileMetadataTask extends MetadataTask<String, MediaMetadataRetriever> {

    public MediaFileMetadataTask(AsyncTaskCallback<MediaMetadataRetriever> callback) {
        super(callback);
    }

    @Override
    protected MediaMetadataRetriever doInBackground(String... params) {
        // Only the first parameter is read.
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) takes only file paths; network uris need the headers form
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            // On success the caller owns the retriever and must release it.
            return retriever;
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                // Released here, since the caller gets null and has nothing to release.
                retriever.release();
            } catch (IOException ignored) {
            }
            return null;
        }
    }
}
