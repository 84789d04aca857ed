/*
 * Sets a downloaded or bundled track as a system default sound, one request at a time on the
 * IntentService worker thread. onHandleIntent reads the item, asset folder and sound type from the
 * intent, maps the type to a public folder and a label, and checks the item and storage before any
 * work. It then calls copyTrack to write the file, addToMediaStore to register it, and
 * RingtoneManager to make the new content uri the default. Every failure path ends in
 * sendErrorBroadcast, whose message names the label where one is known.
 */
package id.pritafen.laguindiaoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied into
 * the matching public folder of external storage and added to the MediaStore, because the system
 * can only play a default sound that the MediaStore knows. The outcome is broadcast as RINGTONE_SET
 * or ERROR through LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Used for both the connect and the read timeout of a download, so each may wait up to 15
     * seconds.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("id.pritafen.laguindiaoffline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("id.pritafen.laguindiaoffline.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra gives -1, which matches no case and so reaches the default branch's
        // error.
        int type = intent.getIntExtra("id.pritafen.laguindiaoffline.SetRingtoneService.RINGTONE_TYPE", -1);

        String directory;
        int labelId;
        // Each accepted type picks its own folder and a label, and the label is reused in every
        // later error message.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                labelId = R.string.alarm_sound;
                break;
            default:
                // No label exists yet here, so this message is built from the raw number rather
                // than a string resource.
                sendErrorBroadcast("Invalid type: " + type);
                return;
        }
        String label = getString(labelId);

        if (item == null || item.uri == null) {
            sendErrorBroadcast(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // A live stream has no file to copy
        if (item.type.isLiveStream()) {
            sendErrorBroadcast(getString(R.string.unable_to_set_live_stream, label));
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendErrorBroadcast(getString(R.string.unable_to_set_no_external_storage, label));
            return;
        }

        try {
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0)
                throw new IOException("No file name in " + item.uri);
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs returns false when the folder already exists, so isDirectory must be checked
            // first or an existing folder would count as a failure.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Unable to create " + dir.getAbsolutePath());
            File file = new File(dir, name);

            // The file must be fully written before the MediaStore row is added, and the default
            // is set only with the content uri that insert returns.
            copyTrack(item, folder, file);
            Uri soundUri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            Intent broadcastIntent = new Intent("id.pritafen.laguindiaoffline.SetRingtoneService.RINGTONE_SET");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("id.pritafen.laguindiaoffline.SetRingtoneService.RINGTONE_TYPE", type);
            // The uri travels as a string, so receivers must parse it back.
            broadcastIntent.putExtra("id.pritafen.laguindiaoffline.SetRingtoneService.RINGTONE_URI", soundUri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            // IOException and SecurityException give the same message, with the label and the
            // exception's reason.
            sendErrorBroadcast(getString(R.string.unable_to_set_sound, label, reason(e)));
        } catch (SecurityException e) {
            // No storage or WRITE_SETTINGS permission
            e.printStackTrace();
            sendErrorBroadcast(getString(R.string.unable_to_set_sound, label, reason(e)));
        }
    }

    /**
     * Assets open from the playlist folder (uri alone when there is none); other tracks are
     * downloaded. A partly written file is removed.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        // With folder "songs" and uri "a.mp3" the asset opened is "songs/a.mp3"; a null or empty
        // folder opens "a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection)new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // A non-OK response disconnects here because the finally block below is not yet
            // active, so it would not release the connection.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        // done becomes true only after the output is closed, so a failed read, write or close
        // leaves a partial file that the finally block deletes.
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
            done = true;
        } finally {
            in.close();
            // connection stays null for assets, so only downloads are disconnected.
            if (connection != null)
                connection.disconnect();
            if (!done)
                file.delete();
        }
    }

    /**
     * A row left from an earlier copy of the same file is deleted first, so the new row carries
     * this type's flags.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String extension = "";
        // "Song.MP3" gives extension "mp3"; a name with no dot gives "", which finds no mime type
        // and falls back to "audio/mpeg".
        int dot = file.getName().lastIndexOf('.');
        if (dot >= 0)
            extension = file.getName().substring(dot + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // The type is one of the three accepted values, so exactly one of these flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The content uri is chosen from the path, so the row lands in the volume that holds the
        // file.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The old row is matched by its file path, the same DATA value the new row is given.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null)
            throw new IOException("MediaStore refused " + path);
        return soundUri;
    }

    private static String reason(Exception e) {
        // Some exceptions have no message, so their class name and description stand in.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private void sendErrorBroadcast(String message) {
        Intent broadcastIntent = new Intent("id.pritafen.laguindiaoffline.SetRingtoneService.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.laguindiaoffline.SetRingtoneService.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
