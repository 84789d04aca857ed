/*
 * Tests the audio cache service end to end under Robolectric. A local HTTP server sends a
 * 200000-byte body in two writes, a local receiver records status changes, other cache broadcasts
 * and download notification progress, and AppHost delivers service starts and runs workers. Before
 * each test, setUp starts and binds the service as the screen does and switches it to
 * audio_cache.dat. The last tests work on AudioCacheMap directly: eviction, merging, and saving
 * and loading.
 */
package id.pritafen.laguindiaoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import id.pritafen.laguindiaoffline.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action and extra name built here.
     */
    private static final String X = "id.pritafen.laguindiaoffline.";
    /**
     * Filled with 7s in setUp, so the downloaded file can be compared byte for byte.
     */
    private final byte[] body = new byte[200000];
    /**
     * Counts requests, so a cached track can be shown not to be fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * started opens once a /slow reply has sent its first part; release lets it send the rest, so
     * a cancel can arrive mid-transfer.
     */
    private final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Filled by the receiver: statuses from STATUS_CHANGE extras, progress as "current/max" read
     * from the notification, and broadcasts with the other action suffixes.
     */
    private final List<String> statuses = new ArrayList<>(), broadcasts = new ArrayList<>(), progress = new ArrayList<>();
    private HttpServer server;
    private AppHost host;
    private AudioCacheService svc;
    /**
     * Tests change the reply's type or code before calling download, to drive the service's
     * rejection paths.
     */
    private String type = "audio/mpeg";
    private int code = 200;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            ex.getResponseHeaders().set("Content-Type", type);
            // Declares the full length up front, so the client expects all 200000 bytes even while
            // the second write is held back.
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The first 16384 bytes are flushed before any /slow pause, so the client is
                // already reading when the server stops.
                out.write(body, 0, 16384);
                out.flush();
                if (ex.getRequestURI().getPath().startsWith("/slow")) {
                    started.countDown();
                    // Waits at most ten seconds, so a test that never releases cannot hold the
                    // handler forever.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 16384, body.length - 16384);
            } catch (IOException | InterruptedException e) {
                // the client went away after a cancel
            }
        });
        server.start();

        // Created before the receiver is registered, because AppHost resets the
        // LocalBroadcastManager instance it is registered with.
        host = new AppHost();
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED".split(" "))
            filter.addAction(X + "AudioCache.broadcast." + a);
        // Intents carrying CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot: a full AudioCache.broadcast.ERROR action
                // becomes "ERROR".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("STATUS_CHANGE")) {
                    statuses.add(intent.getStringExtra(X + "extra.STATUS"));
                } else if (action.equals("PROGRESS")) {
                    // The service has posted it by now: it registered first
                    Notification n = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                    // Progress comes from the posted notification, not the broadcast; a finished
                    // download reads "200000/200000".
                    progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else {
                    // Errors are kept with their message, so tests can check the reason.
                    broadcasts.add(action.equals("ERROR") ? "ERROR " + intent.getStringExtra(X + "extra.ERROR_MESSAGE") : action);
                }
            }
        }, filter);

        // Started and bound as the screen does, which then switches to the shared cache file
        Intent start = new Intent(X + "AudioCache.action.START", null, host.app, AudioCacheService.class);
        // Started first, then bound; AppHost answers the bind with the service's own binder, whose
        // serviceRef yields the service instance.
        host.app.startService(start);
        host.app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                svc = (AudioCacheService) ((LocalServiceBinder) binder).serviceRef.get();
                svc.switchCache("audio_cache.dat", true);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the start, the bind callback and the switch to completion; setup's broadcasts are
        // cleared so each test sees only its own.
        host.idle();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends a DOWNLOAD start with the URL and autoplay extras and runs it to completion. AUTOPLAY
     * is true only when a PendingIntent is given. Returns the full URL, which is the cache key.
     */
    private String download(String path, PendingIntent autoplay) {
        Intent intent = new Intent(X + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", url(path))
                .putExtra(X + "extra.AUTOPLAY", autoplay != null)
                .putExtra(X + "extra.AUTOPLAY_INTENT", autoplay);
        host.app.startService(intent);
        host.idle();
        return url(path);
    }

    private PendingIntent autoplay() {
        return PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        // Scans the broadcasts the shadow application recorded for the autoplay action.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if ("test.AUTOPLAY".equals(intent.getAction()))
                return true;
        return false;
    }

    private void assertNoDownloadNotification() {
        // Both must hold: the service left the foreground, and the download notification is gone.
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadsTrackIntoCache() throws IOException {
        String uri = download("/song.mp3", autoplay());
        // Exactly these statuses, in this order, with none repeated.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(broadcasts.containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
        CacheItem item = svc.getItem(uri);
        assertTrue(item.downloaded);
        // The item's file is the path the cache chooses for this URL, on external storage, which
        // AppHost reports as mounted.
        assertEquals(svc.cache.getSavingPath(uri), item.fileName);
        assertTrue(item.fileName.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(item.fileName).toPath()));
        // The first progress update comes before completion and the last is complete, so progress
        // is reported during the transfer.
        assertNotEquals("200000/200000", progress.get(0));
        assertEquals("200000/200000", progress.get(progress.size() - 1));
        assertTrue(autoplaySent());
        // The download ran in the foreground under the same id as the progress notification.
        assertEquals(R.id.audio_download_notification, shadowOf(svc).getLastForegroundNotificationId());
        assertNoDownloadNotification();
    }

    @Test
    public void rejectedReplyAndServerErrorEndInError() {
        // The first download gets status 200 but an HTML type; the second gets an audio type but
        // status 500. Each must fail for its own reason.
        type = "text/html";
        String page = download("/page.mp3", autoplay());
        type = "audio/mpeg";
        code = 500;
        String failed = download("/fail.mp3", null);
        assertEquals(CacheItemState.ERROR, svc.getItem(page).state);
        assertEquals(CacheItemState.ERROR, svc.getItem(failed).state);
        // No file is left behind for either failure.
        assertFalse(new File(svc.getItemPath(page)).exists());
        assertFalse(new File(svc.getItemPath(failed)).exists());
        assertTrue(broadcasts.containsAll(Arrays.asList("ERROR The server sent text/html, not audio",
                "ERROR The server replied 500 Internal Server Error")));
        // Only the rejected download was given autoplay, and it must not fire.
        assertFalse(autoplaySent());
        assertNoDownloadNotification();
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws InterruptedException {
        String uri = url("/slow.mp3");
        // Queues the download directly, so the test can step through it: deliver the one queued
        // start, then wait until the server has sent its first part.
        svc.download(uri, false, false, null);
        host.deliver(shadowOf(host.app).getNextStartedService());
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // As the screen's cancel item does for a queued or running download
        assertEquals(CacheItemState.QUEUED, svc.cache.getState(uri));
        host.app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", uri));
        // The cancel is delivered before the server is released, so it arrives while the transfer
        // is still held.
        host.deliver(shadowOf(host.app).getNextStartedService());
        // Released only after the cancel; idle then runs the rest of the download work.
        release.countDown();
        host.idle();
        assertEquals(CacheItemState.CANCELLED, svc.getItem(uri).state);
        assertFalse(new File(svc.getItemPath(uri)).exists());
        // Neither the final file nor its .part file remains.
        assertFalse(new File(svc.getItemPath(uri) + ".part").exists());
        assertNoDownloadNotification();
    }

    @Test
    public void trackAlreadyCachedIsNotDownloadedAgain() {
        String uri = download("/song.mp3", null);
        statuses.clear();
        download("/song.mp3", null);
        // One hit: the second request is answered from the cache without contacting the server.
        assertEquals(1, hits.get());
        // The second request reports only READY, with no QUEUED or DOWNLOADING.
        assertEquals(Arrays.asList("READY"), statuses);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue(new File(svc.getItemPath(uri)).exists());
        assertNoDownloadNotification();
    }

    @Test
    public void deletesDownload() {
        String uri = download("/song.mp3", null);
        String path = svc.getItemPath(uri);
        host.app.startService(new Intent(X + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri));
        host.idle();
        assertFalse(new File(path).exists());
        assertTrue(broadcasts.contains("DELETED"));
        // Deleting clears the downloaded flag but keeps the entry, back in READY.
        assertFalse(svc.getItem(uri).downloaded);
        assertEquals(CacheItemState.READY, svc.getItem(uri).state);
    }

    @Test
    public void savesCacheAndLoadsItBack() throws IOException {
        String uri = download("/song.mp3", null);
        assertTrue(broadcasts.contains("SAVED"));
        // The download already triggered a save, so reading the file shows the item as downloaded.
        assertTrue(AudioCacheLoader.readCache(host.app, "audio_cache.dat").getItem(uri).downloaded);
        host.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FILENAME", "copy.dat"));
        host.idle();
        // As after a restart: nothing registered, so the switch loads the file
        AudioCacheService.putCache("copy.dat", null);
        svc.switchCache("copy.dat", false);
        host.idle();
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(CacheItemState.DOWNLOADED, svc.getItem(uri).state);
        assertTrue(svc.getItem(uri).downloaded);
        // Marks the entry ERROR in memory only; LOAD_CACHE reloads the current cache file and
        // restores DOWNLOADED from it.
        svc.setItemStatus(uri, CacheItemState.ERROR);
        host.app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.idle();
        assertEquals(CacheItemState.DOWNLOADED, svc.getItem(uri).state);
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNextTime() throws IOException {
        svc.setItemStatus("http://cur/b.mp3", CacheItemState.QUEUED);
        // One change is made, then saved, so a save is under way.
        svc.saveCache(svc.currentFilename);
        // The saver writes the file; its SAVED reply still waits on the main looper
        host.deliver(shadowOf(host.app).getNextStartedService());
        shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        AppHost.sleep(5);
        // This change comes after the file was written but before SAVED is handled, so it must
        // stay marked as unsaved.
        svc.setItemStatus("http://cur/b.mp3", CacheItemState.ERROR);
        host.idle();
        // ONLY_IF_CHANGED saves only when something changed; the assertion shows the change made
        // during the earlier save still counted.
        host.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.idle();
        assertEquals(CacheItemState.ERROR, AudioCacheLoader.readCache(host.app, "audio_cache.dat").getState("http://cur/b.mp3"));
    }

    @Test
    public void mergesOldCacheFileAndDeletesIt() throws IOException {
        // A cache file written under Audio261768_cache.dat, holding one downloaded entry.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("http://old/a.mp3", "/sdcard/a.mp3");
        old.setFlag("http://old/a.mp3", true);
        AudioCacheSaver.writeCache(host.app, "Audio261768_cache.dat", old);
        svc.setItemStatus("http://cur/b.mp3", CacheItemState.QUEUED);
        // gone.dat never exists, so its load can only end in "not found".
        for (String name : new String[] {"Audio261768_cache.dat", "gone.dat"})
            host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                    .putExtra(X + "extra.FILENAME", name).putExtra(X + "extra.MERGE_AND_DELETE", true));
        host.idle();
        assertTrue(svc.getItem("http://old/a.mp3").downloaded);
        assertEquals(CacheItemState.QUEUED, svc.getItem("http://cur/b.mp3").state);
        // Merging updates the current map in place: the registered map for audio_cache.dat is
        // still the service's.
        assertSame(svc.cache, AudioCacheService.getCache("audio_cache.dat"));
        // The merged file is deleted, and both names are remembered as not found; the current file
        // is not.
        assertFalse(host.app.getFileStreamPath("Audio261768_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio261768_cache.dat"));
        assertTrue(AudioCacheService.isNotFound(host.app, "gone.dat"));
        assertFalse(AudioCacheService.isNotFound(host.app, "audio_cache.dat"));
    }

    @Test
    public void downloadFinishingAfterSwitchGoesToItsOwnCacheFile() throws IOException {
        String uri = url("/song.mp3");
        // Queued but not yet run: the switch below comes first, so the download finishes after its
        // cache was closed.
        svc.download(uri, false, true, autoplay());
        // The screen's switch from another cache file
        svc.saveCache(svc.currentFilename);
        svc.closeCache(svc.currentFilename);
        svc.switchCache("other.dat", false);
        host.idle();
        // The finished download is recorded in audio_cache.dat on disk, while the now-current
        // other.dat map has no entry for it.
        AudioCacheMap saved = AudioCacheLoader.readCache(host.app, "audio_cache.dat");
        assertTrue(saved.getItem(uri).downloaded);
        assertEquals(CacheItemState.DOWNLOADED, saved.getState(uri));
        assertTrue(new File(saved.getItemPath(uri)).exists());
        assertFalse(svc.hasItem(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(autoplaySent());
        assertNoDownloadNotification();
    }

    @Test
    public void mapPushesOutOldestAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener recording each deletion's name and third argument.
        AudioCacheMap map = new AudioCacheMap(2, (name, path, ok) -> deleted.add(name + " " + ok));
        File a = File.createTempFile("aaa", ".mp3"), b = File.createTempFile("bbb", ".mp3");
        map.setPath("a", a.getPath());
        map.setFlag("a", true);
        map.setPath("b", b.getPath());
        map.setStatus("c", CacheItemState.QUEUED);
        // Adding c and d to a full map of two pushes out a and b. The listener hears only about a,
        // the one with its flag set, and only a's file is deleted.
        map.setStatus("d", CacheItemState.QUEUED);
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertFalse(map.hasItem("a") || map.hasItem("b"));
        assertTrue(map.hasItem("c") && map.hasItem("d"));
    }

    @Test
    public void mergeKeepsDownloadedEntries() {
        AudioCacheMap map = new AudioCacheMap(10, null), other = new AudioCacheMap(10, null);
        map.setPath("kept", "/mine");
        map.setFlag("kept", true);
        // planned has a path but no flag, unlike kept.
        map.setPath("planned", "/mine2");
        for (String key : new String[] {"kept", "planned", "new"}) {
            other.setPath(key, "/other-" + key);
            other.setFlag(key, true);
        }
        // Downloaded entries here stay, the unflagged entry takes the other map's downloaded path,
        // and keys new to this map are added.
        map.merge(other);
        assertEquals("/mine", map.getItemPath("kept"));
        assertEquals("/other-planned", map.getItemPath("planned"));
        assertTrue(map.getItem("planned").downloaded);
        assertEquals("/other-new", map.getItemPath("new"));
    }

    @Test
    public void saveAndLoadKeepEveryField() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("u", "/music/u.mp3");
        map.setFlag("u", true);
        // Size, status and resume position are set, so the round trip checks every field.
        map.setSizeAndStatus("u", 42, CacheItemState.DOWNLOADED);
        map.setResumePosition("u", 1234);
        map.setStatus("v", CacheItemState.DOWNLOADING);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.save(out);
        AudioCacheMap back = new AudioCacheMap(10, null);
        back.load(new ByteArrayInputStream(out.toByteArray()));
        CacheItem item = back.getItem("u");
        assertEquals("/music/u.mp3", item.fileName);
        assertTrue(item.downloaded);
        assertEquals(CacheItemState.DOWNLOADED, item.state);
        assertEquals(42, item.size);
        assertEquals(1234, item.resumePosition);
        // A download cut short by the app stopping is queued again
        assertEquals(CacheItemState.QUEUED, back.getState("v"));
        try {
            // Bytes that are not a saved cache make load throw IOException.
            back.load(new ByteArrayInputStream("<html>".getBytes()));
            fail();
        } catch (IOException expected) {
        }
    }
}
