package id.pritafen.laguindiaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one file per intent, one after another, and tells each step through local broadcasts
 * that AudioCacheService's FileDownloaderReceiver reads.
 */
public class FileDownloader extends IntentService {
    // Uris whose download is cancelled; the worker thread checks them while it copies.
    private static final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * This runs on the main thread as each intent arrives, while onHandleIntent runs the queue one
     * intent at a time on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is flagged on arrival: in the queue it would wait behind the very download it
        // has to stop.
        if (intent != null && "id.pritafen.laguindiaoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FROM_URI");
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.FROM_URI");
        if ("id.pritafen.laguindiaoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download queued before the cancel has been handled by now, so the flag must
            // not stop a later download of the same uri.
            cancelledUris.remove(fromUri);
            return;
        }
        // Only an intent with no action is a download; any other action is ignored.
        if (intent.getAction() != null) {
            return;
        }
        String toPath = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.TO_PATH");
        // A missing uri or path still gets a reply, so the receiver can clear its entry.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            send(reply("id.pritafen.laguindiaoffline.FileDownloader.broadcast.ERROR", intent));
            return;
        }
        // A cancel that came before this download started consumes its flag here and nothing is
        // fetched.
        if (cancelledUris.remove(fromUri)) {
            send(reply("id.pritafen.laguindiaoffline.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE, an existing file counts as done and the network is not touched.
        if (!intent.getBooleanExtra("id.pritafen.laguindiaoffline.extra.OVERWRITE", false) && target.exists()) {
            send(reply("id.pritafen.laguindiaoffline.FileDownloader.broadcast.DOWNLOADED", intent));
            return;
        }
        send(reply("id.pritafen.laguindiaoffline.FileDownloader.broadcast.DOWNLOADING", intent));

        // Written beside the target and renamed at the end, so a file at toPath is always whole.
        File partial = new File(toPath + ".part");
        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            // Up to 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int status = http.getResponseCode();
                // An HTTP status of 400 or above ends the download before any byte is written.
                if (status >= 400) {
                    sendError(intent, getString(R.string.cache_error_http, status, http.getResponseMessage()));
                    return;
                }
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "id.pritafen.laguindiaoffline.extra.UNACCEPTABLE_MIME_TYPES"
            );
            if (mimeType != null && unacceptable != null) {
                // Parameters are cut off before matching: "audio/mpeg; charset=x" becomes
                // "audio/mpeg", which is then compared ignoring case.
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0) {
                    mimeType = mimeType.substring(0, semicolon);
                }
                mimeType = mimeType.trim();
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        sendError(intent, getString(R.string.cache_error_mime_type, mimeType));
                        return;
                    }
                }
            }

            // Zero when the server does not say how long the file is.
            long total = Math.max(connection.getContentLength(), 0);
            long written = 0;
            File dir = target.getParentFile();
            if (dir != null) {
                // The result is ignored; a directory that cannot be made shows up as the
                // IOException from FileOutputStream.
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[16384];
                    long reportedBytes = 0;
                    long reportedTime = System.currentTimeMillis();
                    int count;
                    // The flag is read before every read, so a cancel takes effect after at most
                    // one 16384-byte buffer, or one read timeout.
                    while (!cancelledUris.contains(fromUri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        written += count;
                        long now = System.currentTimeMillis();
                        // Throttled, so a fast download does not flood the notification.
                        if (written - reportedBytes >= 65536 || now - reportedTime >= 500) {
                            sendProgress(intent, written, total);
                            reportedBytes = written;
                            reportedTime = now;
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Also catches a cancel that arrived after the last read; the finished data is then
            // dropped as the partial file.
            if (cancelledUris.remove(fromUri)) {
                send(reply("id.pritafen.laguindiaoffline.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }
            // The throttle may have held back the last count, so the final total is always sent
            // once.
            sendProgress(intent, written, total);
            // renameTo does not promise to replace an existing file, so the old one is deleted
            // first; if either step fails the reply is ERROR.
            if ((target.exists() && !target.delete()) || !partial.renameTo(target)) {
                sendError(intent, getString(R.string.cache_error_write, toPath));
                return;
            }
            send(reply("id.pritafen.laguindiaoffline.FileDownloader.broadcast.DOWNLOADED", intent));
        } catch (IOException e) {
            // Some IOExceptions have no message; the exception's text is sent instead.
            sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Gone already after a rename; otherwise a cancel or failure leaves nothing behind.
            partial.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * A broadcast echoing what the service needs to match it with its request.
     */
    private Intent reply(String action, Intent request) {
        // Every reply carries the request's uri, path, cache file name and autoplay flag, so the
        // receiver can match it to its entry.
        Intent intent = new Intent(action);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.FROM_URI",
                request.getStringExtra("id.pritafen.laguindiaoffline.extra.FROM_URI"));
        intent.putExtra("id.pritafen.laguindiaoffline.extra.TO_PATH",
                request.getStringExtra("id.pritafen.laguindiaoffline.extra.TO_PATH"));
        intent.putExtra("id.pritafen.laguindiaoffline.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("id.pritafen.laguindiaoffline.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY",
                request.getBooleanExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY", false));
        Parcelable onComplete = request.getParcelableExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY_INTENT");
        // Only copied when the request had one, so the receiver can tell whether it was set.
        if (onComplete != null) {
            intent.putExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY_INTENT", onComplete);
        }
        return intent;
    }

    /**
     * A total of 0 means the length is unknown.
     */
    private void sendProgress(Intent request, long progress, long total) {
        Intent intent = reply("id.pritafen.laguindiaoffline.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("id.pritafen.laguindiaoffline.extra.PROGRESS_BYTES", progress);
        intent.putExtra("id.pritafen.laguindiaoffline.extra.TOTAL_BYTES", total);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply("id.pritafen.laguindiaoffline.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("id.pritafen.laguindiaoffline.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
