package id.pritafen.laguindiaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, or only null or empty ones, the result is true.
        boolean success = true;
        for (String path : paths) {
            // Null and empty paths are skipped and do not affect the result.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                file.delete();
                // Success means the file is gone, whether or not this task removed it.
                success &= !file.exists();
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener is optional; the result is then dropped.
        if (listener != null) {
            listener.onFileDeleted(success);
        }
    }
}
