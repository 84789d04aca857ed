package id.pritafen.laguindiaoffline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast (v1) status page, /7.html at the server's root. Its body is one
 * comma-separated line: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate, song title. Any failure gives TrackMetadata.empty().
 */
public class RemoteMetadataTask extends MetadataTask<String, TrackMetadata> {

    private static final int TIMEOUT_MILLISECS = 10000;
    // The page is a few hundred bytes; the cap stops a server that answers with audio instead
    private static final int MAX_PAGE_CHARS = 16384;

    public RemoteMetadataTask(AsyncTaskCallback<TrackMetadata> callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // SHOUTcast serves the status page only to browsers; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return TrackMetadata.empty();

            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[2048];
                int count;
                // The cap is checked before each read, so the page can pass MAX_PAGE_CHARS by at
                // most one buffer, up to 18431 chars. On cancel, whatever was read is still
                // parsed.
                while (page.length() < MAX_PAGE_CHARS && !isCancelled() && (count = reader.read(buffer)) != -1)
                    page.append(buffer, 0, count);
            } finally {
                reader.close();
            }
            return parse(page.toString());
        } catch (IOException e) {
            // Unreachable server, bad uri or a broken connection
            return TrackMetadata.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static TrackMetadata parse(String page) {
        // Only the body holds the list; the head has no text but its tags go too
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        int end = lower.indexOf("</body>");
        if (start >= 0 && end > start)
            page = page.substring(start, end);
        // Tags are stripped after the crop. Entities such as &amp; stay as written.
        String text = page.replaceAll("<[^>]*>", "").trim();

        // The song title may hold commas itself, so it is whatever follows the sixth comma
        String[] fields = text.split(",", 7);
        if (fields.length < 7)
            return TrackMetadata.empty();
        try {
            return new TrackMetadata(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
