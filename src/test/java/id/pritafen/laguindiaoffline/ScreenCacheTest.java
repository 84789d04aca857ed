/*
 * Tests the row context menu of Audio261768. Its entries play, pause, restart and stop through
 * AudioService, and queue, cancel and delete downloads through AudioCacheService. setUp serves
 * fixed bytes from a loopback HTTP server and saves a playlist of three remote tracks under the
 * activity's id, so each launch shows those rows. entry() builds a row's context menu as a long
 * press would and picks an entry by group id. choose() selects that entry and idles, so the
 * services act before the checks. The last two tests relaunch the screen, or replace the AppHost,
 * to check what the cache keeps across starts.
 */
package id.pritafen.laguindiaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * The screen's context menu entries that act through AudioService and AudioCacheService, and a
 * downloaded track kept by the next process and played from its file.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest {
    /**
     * 200 KiB of zero bytes, served for every path. A finished download's file must have exactly
     * this length.
     */
    private static final byte[] TRACK = new byte[200 * 1024];

    private HttpServer server;
    private AppHost host;
    private String[] uris = new String[3];

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the track
        // URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is declared up front, so the response must then carry exactly
            // TRACK.length bytes.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.start();
        host = new AppHost();
        // A saved playlist of remote tracks, as a refresh from a feed would leave it
        Playlist.Builder builder = new Playlist.Builder(host.app);
        // The activity's class name is the playlist id, so the screen takes this saved file as its
        // own list.
        builder.id = Audio261768.class.getName();
        builder.items = new ArrayList<>();
        for (int i = 0; i < uris.length; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uris[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/song" + i + ".mp3";
            item.title = "Song " + i;
            item.type = AudioItem.Type.REMOTE_FILE;
            builder.items.add(item.build());
        }
        // Written under the file name the screen's playlist is saved to, before any launch.
        new Playlist.PlaylistStore(builder.build()).save(host.app, "Audio261768_playlist.json");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ActivityController<Audio261768> launch() {
        // A bare MAIN intent, with no fromNotification extra.
        ActivityController<Audio261768> controller = Robolectric.buildActivity(Audio261768.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        host.idle();
        return controller;
    }

    /** The entry of that group in the row's context menu, as a long press builds it; null when absent. */
    private MenuItem entry(Audio261768 activity, int row, int groupId) {
        // Filled as a long press on the row would fill it, through the view's createContextMenu.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == groupId)
                return menu.getItem(i);
        return null;
    }

    private void choose(Audio261768 activity, int row, int groupId) {
        MenuItem item = entry(activity, row, groupId);
        assertNotNull("entry " + groupId + " on row " + row, item);
        // onContextItemSelected must report the item as handled. Idling then lets the services
        // carry it out.
        assertTrue(activity.onContextItemSelected(item));
        host.idle();
    }

    private CacheItem cached(int track) {
        return host.service(AudioCacheService.class).getItem(uris[track]);
    }

    @Test
    public void playPauseStopAndRestartFromTheContextMenu() {
        Audio261768 activity = launch().get();
        AudioService player = host.service(AudioService.class);
        // The launch makes track 0 the player's current item.
        assertEquals(uris[0], player.getCurrentItem().uri);

        choose(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_PLAY);
        assertTrue(player.isPlaying());
        assertEquals(uris[1], player.getCurrentItem().uri);
        // While row 1 plays it offers no play entry, and row 0, which is not playing, offers no
        // pause entry.
        assertNull(entry(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_PLAY));
        assertNull(entry(activity, 0, Audio261768.CONTEXT_MENU_GROUP_ID_PAUSE));

        choose(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_PAUSE);
        assertTrue(player.isPaused());
        // Stores a resume point of 1500 ms, which restart must clear along with the player
        // position.
        host.service(AudioCacheService.class).setResumePosition(uris[1], 1500);
        choose(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_RESTART);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cached(1).resumePosition);

        choose(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_STOP);
        assertTrue(player.isStopped());
        assertNull(entry(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_STOP));
    }

    @Test
    public void downloadAndPlayDownloadsTheTrackThenPlaysIt() {
        Audio261768 activity = launch().get();
        // One entry both downloads the track from the server and plays it.
        choose(activity, 2, Audio261768.CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY);

        CacheItem item = cached(2);
        assertTrue(item.downloaded);
        assertEquals(TRACK.length, new File(host.service(AudioCacheService.class).getItemPath(uris[2])).length());
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(uris[2], player.getCurrentItem().uri);
        // Plays from the downloaded file rather than streaming.
        assertFalse(player.isStreaming());
        assertNotNull(entry(activity, 2, Audio261768.CONTEXT_MENU_GROUP_ID_CACHE_DELETE));
    }

    @Test
    public void downloadCancelAndDeleteFromTheContextMenu() {
        Audio261768 activity = launch().get();
        MenuItem download = entry(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_CACHE_QUEUE);
        // Selected without idling, so the item is still QUEUED when it is checked.
        activity.onContextItemSelected(download);
        assertEquals(CacheItem.CacheItemState.QUEUED, cached(1).state);
        // Cancelled while still queued: the downloader stops before writing anything
        choose(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_CACHE_CANCEL);
        String path = host.service(AudioCacheService.class).getItemPath(uris[1]);
        assertEquals(CacheItem.CacheItemState.CANCELLED, cached(1).state);
        assertFalse(new File(path).exists());

        // Queued again and idled: the download finishes, the file exists, and the row offers
        // delete instead of queue.
        choose(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_CACHE_QUEUE);
        assertTrue(cached(1).downloaded);
        assertTrue(new File(path).exists());
        assertNull(entry(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_CACHE_QUEUE));

        // Delete removes the file and the downloaded flag and brings the queue entry back.
        choose(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_CACHE_DELETE);
        assertFalse(cached(1).downloaded);
        assertFalse(new File(path).exists());
        assertNotNull(entry(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_CACHE_QUEUE));
    }

    @Test
    public void theNextStartBringsTheCacheInLineWithFilesAndPlayer() {
        ActivityController<Audio261768> first = launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(first.get(), 1, Audio261768.CONTEXT_MENU_GROUP_ID_CACHE_QUEUE);
        // The downloaded file is removed behind the cache's back.
        assertTrue(new File(cache.getItemPath(uris[1])).delete());
        // Left over from a run that ended while the track was playing
        cache.setItemStatus(uris[1], CacheItem.CacheItemState.PLAYING);
        first.pause().stop().destroy();

        // The next start finds no file, so the item is no longer marked downloaded. No player is
        // on the item, so PLAYING becomes STOPPED.
        launch();
        assertFalse(cached(1).downloaded);
        assertEquals(CacheItem.CacheItemState.STOPPED, cached(1).state);
    }

    @Test
    public void aDownloadedTrackIsKeptByTheNextProcessAndPlaysFromItsFile() {
        choose(launch().get(), 1, Audio261768.CONTEXT_MENU_GROUP_ID_CACHE_QUEUE);
        // The file name the cache recorded, compared later with the player's data source.
        String path = cached(1).fileName;

        // A new process: the cache comes back from its file and is checked against the storage
        host = new AppHost();
        Audio261768 activity = launch().get();
        assertTrue(cached(1).downloaded);
        assertNotNull(entry(activity, 1, Audio261768.CONTEXT_MENU_GROUP_ID_CACHE_DELETE));
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.idle();
        AudioService player = host.service(AudioService.class);
        assertEquals(uris[1], player.getCurrentItem().uri);
        // Reads the player's private MediaPlayer field by reflection, to show it was given the
        // cached file's path.
        assertEquals(DataSource.toDataSource(path),
                shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "player")).getDataSource());
        assertFalse(player.isStreaming());
    }
}
