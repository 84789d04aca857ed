/*
 * Checks how Audio261768 gets its track list from Audio261768_PlaylistManager. Covered are
 * expanding the resource arrays on first launch, loading the saved file while it is under a day
 * old, refreshing, and cancelling. A local-broadcast recorder logs each manager broadcast as
 * "ACTION STATUS", so a test can assert the exact sequence of outcomes. rows() and saved() read
 * what reached the screen and the file. Tests that need the manager's work to wait pause its
 * service looper before starting the screen.
 */
package id.pritafen.laguindiaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track list of Audio261768 through Audio261768_PlaylistManager, launched in the host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One hour in milliseconds, used to age the savedAt stamp on either side of the one-day limit.
     */
    private static final long HOUR = 3600000L;
    private AppHost host;
    private ActivityController<Audio261768> controller;
    private File file;
    /**
     * Filled by recorder in delivery order. start() clears it before each launch.
     */
    private final List<String> heard = new ArrayList<>();
    // Each manager broadcast with the status it carries, else the one readStatus gives when the screen hears it
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(Audio261768_PlaylistManager.EXTRA_STATUS);
            // Keeps only the action's last dot-separated segment, such as PLAYLIST_SAVED, and
            // joins the status to it.
            heard.add(action.substring(action.lastIndexOf('.') + 1) + " "
                    + (status != null ? status : Audio261768_PlaylistManager.readStatus(host.app).name()));
        }
    };

    @Before
    public void setUp() {
        host = new AppHost();
        // The file the manager saves under the app's files dir. Tests read and rewrite it
        // directly.
        file = new File(host.app.getFilesDir(), "Audio261768_playlist.json");
        IntentFilter filter = new IntentFilter();
        // The five broadcast actions, built from the manager's prefix the same way the manager
        // names them.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(Audio261768_PlaylistManager.getActionPrefix() + "broadcast." + name);
        // Android matches a filter only if every category in the intent is also in the filter, so
        // the default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // A test that left the screen open is closed first, so its pending work finishes before
        // the receiver is removed.
        if (controller != null)
            close();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
    }

    @Test
    public void firstLaunchExpandsTheTracksShowsAndSavesThem() throws Exception {
        Audio261768 activity = launch();
        // With no file yet, the order is NOT_FOUND, then the expand from resources, then its save.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);
        assertEquals(titles(), rows(activity));
        assertEquals(titles(), saved("title"));
        // Each saved uri comes from the track-files array, in the same order as the titles.
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.Audio261768_track_files)), saved("uri"));
    }

    @Test
    public void expandedTracksReachAPlayerWaitingForThem() {
        // A player started afresh by a play request for track 2 of this playlist waits for it
        AudioService player = host.service(AudioService.class);
        // Sent before any playlist exists. It asks for index 1 of the playlist whose id is the
        // activity's class name.
        player.onStartCommand(new Intent(player.getPlayAction())
                .putExtra("id.pritafen.laguindiaoffline.extra.TRACK_INDEX", 1)
                .putExtra("id.pritafen.laguindiaoffline.extra.PLAYLIST_ID", Audio261768.class.getName()), 0, 1);
        // The screen opened from the player's notification, so no fresh start plays track 1
        controller = Robolectric.buildActivity(Audio261768.class, host.app.getPackageManager()
                .getLaunchIntentForPackage(host.app.getPackageName()).putExtra("fromNotification", true)).setup();
        host.idle();
        // Once the screen's expand finishes, the waiting player takes the playlist's second item.
        assertEquals(titles().get(1), player.getCurrentItem().title);
    }

    @Test
    public void laterLaunchShowsTheFileUnderADayOldElseExpandsAgain() throws Exception {
        launch();
        close();
        JSONObject json = new JSONObject(read());
        long savedAt = json.getLong("savedAt");
        // The first title is changed, so the rows show whether the file or the resources fed the
        // screen.
        json.getJSONArray("items").getJSONObject(0).put("title", "Kept");
        // A file 23 hours old is still fresh: the edited file is shown and then saved again.
        json.put("savedAt", savedAt - 23 * HOUR);
        write(json.toString());
        assertEquals("Kept", rows(launch()).get(0));
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), heard);
        close();

        // A file 25 hours old is stale: the manager expands afresh and overwrites the edit.
        json.put("savedAt", savedAt - 25 * HOUR);
        write(json.toString());
        assertEquals(titles(), rows(launch()));
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));
        assertEquals(titles(), saved("title"));
        close();

        // A truncated JSON file fails to parse. It is reported as ERROR_LOADING, and the list is
        // expanded again.
        write("{\"items\": [");
        assertEquals(titles(), rows(launch()));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.get(0));
        assertEquals(titles(), saved("title"));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerUntilDone() throws Exception {
        Audio261768 activity = launch();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        heard.clear();
        // The refresh item's action view stays expanded while the manager works and collapses once
        // its result arrives.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);

        // Arrays of unequal length: no files for three titles
        heard.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The refresh's service intent is taken before delivery, pointed at a files array of
        // another length, and then delivered by hand.
        Intent expand = shadowOf(host.app).getNextStartedService();
        expand.putExtra(Audio261768_PlaylistManager.EXTRA_FILES_RES_ID, R.array.activity_000_classes);
        host.deliver(expand);
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard);
        // The failed expand leaves the rows that were shown before it.
        assertEquals(titles(), rows(activity));
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception {
        Intent cancel = new Intent(Audio261768_PlaylistManager.ACTION_CANCEL, null, host.app, Audio261768_PlaylistManager.class);
        // The manager's worker is held, so the CANCEL comes in while the LOAD is still in its hands
        pauseManager();
        Audio261768 activity = start();
        // Sent while the LOAD still waits in the paused looper.
        host.app.startService(cancel);
        host.idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard);

        pauseManager();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.app.startService(cancel);
        host.idle();
        // Index 1 is checked because the first cancel's broadcast stays in heard. No rows were
        // ever shown and nothing was saved.
        assertEquals("ERROR CANCELLED_EXPANDING", heard.get(1));
        assertEquals(0, rows(activity).size());
        assertFalse(file.exists());
    }

    private void pauseManager() {
        // Reads the manager's private looper field by reflection and pauses it, so the work it
        // queues waits instead of running as soon as it is started.
        Looper looper = ReflectionHelpers.getField(host.service(Audio261768_PlaylistManager.class), "mServiceLooper");
        shadowOf(looper).pause();
    }

    /**
     * Starts the screen without idling, so the manager's work has not run yet and heard starts
     * empty.
     */
    private Audio261768 start() {
        heard.clear();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        controller = Robolectric.buildActivity(Audio261768.class, launch).setup();
        return controller.get();
    }

    private Audio261768 launch() {
        start();
        host.idle();
        return controller.get();
    }

    private void close() {
        // Runs the full teardown, then idles so any work the teardown leaves behind finishes.
        controller.pause().stop().destroy();
        controller = null;
        host.idle();
    }

    private List<String> titles() {
        return Arrays.asList(host.app.getResources().getStringArray(R.array.Audio261768_track_titles));
    }

    /**
     * Titles of the rows the RecyclerView has laid out, from top to bottom.
     */
    private static List<String> rows(Audio261768 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        return rows;
    }

    private List<String> saved(String key) throws Exception {
        JSONArray items = new JSONObject(read()).getJSONArray("items");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < items.length(); i++)
            values.add(items.getJSONObject(i).getString(key));
        return values;
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void write(String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
