package id.pritafen.laguindiaoffline;

import android.os.AsyncTask;

/**
 * Base of the track info tasks. The result, or the cancel, goes on to the callback so that
 * Audio261768 can keep any of the tasks in one field.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    private final AsyncTaskCallback<Result> callback;

    protected MetadataTask(AsyncTaskCallback<Result> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Result result) {
        // The callback must not be null.
        callback.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
        // callback gets exactly one of the two.
        callback.onCancelled();
    }
}
