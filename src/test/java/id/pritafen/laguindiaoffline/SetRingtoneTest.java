/*
 * Checks that choosing the ringtone, notification or alarm entry from a track's context menu in
 * Audio261768 copies that track into the matching public folder, adds it to the MediaStore and
 * makes it the default sound for that type. It also checks that a refused write-settings screen, a
 * denied storage permission or a live stream leaves nothing set. LegacyMediaStore is registered
 * under the "media" authority, so the activity's inserts land in its list and the tests read back
 * the row whose id the default URI carries. GROUPS and TYPES line up by index, so the i-th menu
 * group maps to the i-th RingtoneManager type.
 */
package id.pritafen.laguindiaoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The MediaStore as the app (target 28, legacy storage) finds it. Robolectric's own
     * FakeMediaProvider is the scoped one: it refuses a _data path and throws on a delete that
     * matches nothing.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Rows in insert order. A deleted row is set to null rather than removed, so every later
         * id still equals its list index plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new list size, so the first insert gets id 1 and tests find its row at
            // index parseId minus one.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Nulls each live row whose _data equals the first selection argument and returns how
            // many there were, so a delete that matches nothing returns 0.
            int count = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) != null && rows.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
                    rows.set(i, null);
                    count++;
                }
            }
            return count;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Index-aligned with TYPES: GROUPS[i] is the menu group whose choice must set TYPES[i].
     */
    private static final int[] GROUPS = {Audio261768.CONTEXT_MENU_GROUP_ID_RINGTONE,
            Audio261768.CONTEXT_MENU_GROUP_ID_NOTIFICATION, Audio261768.CONTEXT_MENU_GROUP_ID_ALARM};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private final AppHost host = new AppHost();
    /**
     * Registered under "media", the MediaStore authority, so the activity's content resolver calls
     * reach this instance.
     */
    private final LegacyMediaStore store = Robolectric.setupContentProvider(LegacyMediaStore.class, "media");

    private Audio261768 launch(AudioItem... items) throws Exception {
        // Granted before launch so choosing an entry goes straight on to copying;
        // deniedPermissionSetsNothing revokes it later.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return TrackInfoTest.launch(host, items).get();
    }

    /** Settings.System.canWrite asks the WRITE_SETTINGS app op, which Robolectric allows by default. */
    private void writeSettings(int mode) {
        // Sets the op for this process's uid and package, so MODE_ERRORED makes canWrite false and
        // MODE_ALLOWED makes it true again.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Passes only if no type has a default sound and the provider got no insert; a deleted row
     * would still be a null entry and fail isEmpty.
     */
    private void assertNothingSet(Audio261768 activity) {
        host.idle();
        for (int type : TYPES)
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        assertTrue(store.rows.isEmpty());
    }

    @Test
    public void eachTypeCopiesTheTrackAndBecomesTheDefault() throws Exception {
        Audio261768 activity = launch();
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        long length;
        // The asset descriptor's length is the byte count each copied file must match.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("track2.wav")) {
            length = afd.getLength();
        }
        // Each pass picks the row at position 1 with group i, then checks folder i, type i and
        // flag i.
        for (int i = 0; i < 3; i++) {
            TrackInfoTest.choose(activity, 1, GROUPS[i]);
            host.idle();
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track2.wav");
            assertEquals(length, copy.length());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[i]);
            // The default URI's id leads back to the inserted row; for example, id 1 is read from
            // index 0.
            ContentValues row = store.rows.get((int) ContentUris.parseId(sound) - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Track 2", row.getAsString(MediaStore.MediaColumns.TITLE));
            // Only the flag of the current type may be true; the other two must be stored as
            // false.
            for (int j = 0; j < 3; j++)
                assertEquals(i == j, row.getAsBoolean(flags[j]));
        }
    }

    @Test
    public void deniedPermissionSetsNothing() throws Exception {
        Audio261768 activity = launch();
        // With the op errored, canWrite is false, so choosing shows a dialog whose positive button
        // opens the system write-settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        TrackInfoTest.choose(activity, 1, GROUPS[1]);
        host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        ShadowActivity shadow = shadowOf(activity);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The screen returns RESULT_CANCELED while the op is still errored, so no default or row
        // may appear.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNothingSet(activity);

        // Second case: settings may be written, but storage is denied, so choosing must ask for
        // WRITE_EXTERNAL_STORAGE.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TrackInfoTest.choose(activity, 1, GROUPS[1]);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The denial is delivered directly, with the request code the activity used, and must also
        // leave everything unset.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNothingSet(activity);
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        Audio261768 activity = launch(
                TrackInfoTest.item(TrackInfoTest.deadUri(), "Radio", "On air", AudioItem.Type.LIVE_STREAM));
        // The live stream is at position 0. The alarm choice must be refused with a toast that
        // names the alarm sound label.
        TrackInfoTest.choose(activity, 0, GROUPS[2]);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNothingSet(activity);
    }
}
