/*
 * Exercises the track-info dialog of Audio261768 and RemoteMetadataTask's reading of a stream
 * status page, under Robolectric. Tests write a playlist file, launch the activity, long-press a
 * row and pick a context-menu group; SetRingtoneTest reuses the static launch, item, choose and
 * deadUri helpers. A local HttpServer answers with whatever page[0] holds, and the answer latch
 * lets a test hold the response until it has cancelled the read. PlatformDialogs runs Activity's
 * real showDialog and removeDialog, so managed dialogs are dismissed and restored across recreate.
 */
package id.pritafen.laguindiaoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.PlatformDialogs.class)
public class TrackInfoTest {
    /**
     * Robolectric's ShadowActivity keeps managed dialogs in a map of its own: its removeDialog
     * leaves the dialog up and no dialog survives a recreate. The platform's own methods run here.
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        /**
         * The activity this shadow belongs to; the reflector calls run on it.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct methods call Activity's own code and bypass this shadow, so the call
            // does not loop back into this method.
            return reflector(Platform.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Platform.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Platform {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    private final AppHost host = new AppHost();
    /**
     * A one-element array lets the handler lambda read whatever page the test set last, including
     * changes made between reads of the same server.
     */
    private final String[] page = {""};
    /**
     * It opens once and stays open, so after that every request is answered at once.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;

    /** A stream server on 127.0.0.1 whose /7.html answers with page[0] once answer opens. */
    private String stream(boolean held) throws Exception {
        // An unheld server opens the latch first, so its handler never blocks.
        if (!held)
            answer.countDown();
        // Port 0 lets the system pick a free port, which is read back when building the URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // An interrupt only ends the wait; the page is still sent.
                answer.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = page[0].getBytes("UTF-8");
            // Declares the exact body length, so the response has a fixed length rather than
            // chunks.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URI ends in /stream, but only /7.html is served; statusPageRules reads figures
        // through this URI, so the reader under test must request /7.html on the same host and
        // port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stop() {
        // Releases any handler still waiting before the server stops; stop(0) does not wait for
        // exchanges to finish.
        answer.countDown();
        if (server != null)
            server.stop(0);
    }

    static String deadUri() throws Exception {
        // Binds a free port, notes it and closes it, giving a URI with no server behind it.
        HttpServer dead = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = dead.getAddress().getPort();
        dead.stop(0);
        return "http://127.0.0.1:" + port + "/stream";
    }

    static ActivityController<Audio261768> launch(AppHost host, AudioItem... items) throws Exception {
        // With no items, no playlist file is written and the activity starts with the list it has
        // without one.
        if (items.length > 0) {
            Playlist.Builder builder = new Playlist.Builder(host.app);
            builder.id = Audio261768.class.getName();
            builder.items = Arrays.asList(items);
            new Playlist.PlaylistStore(builder.build()).save(host.app, "Audio261768_playlist.json");
        }
        // Starts the activity from the package's launch intent; setup takes it through create,
        // start and resume.
        ActivityController<Audio261768> controller = Robolectric.buildActivity(Audio261768.class,
                host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup();
        host.idle();
        return controller;
    }

    static AudioItem item(String uri, String title, String description, AudioItem.Type type) {
        // The three nulls are constructor fields these tests leave unset.
        return new AudioItem(uri, title, null, null, null, description, type);
    }

    /** Long-presses the row and picks the entry of that group from the context menu dialog. */
    static void choose(Audio261768 activity, int position, int group) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // performLongClick must report the click as handled, and doing so shows the context menu
        // as an AlertDialog.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Matches by group id rather than position, so menu order does not matter; the first
            // match is clicked.
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == group) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail("No menu entry of group " + group);
    }

    /**
     * Checks the two stages: first a ProgressDialog is showing, then after idling a different
     * dialog is showing and the progress dialog is gone.
     */
    private Dialog trackInfo(Audio261768 activity, int position) {
        choose(activity, position, Audio261768.CONTEXT_MENU_GROUP_ID_TRACK_INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(progress, info);
        assertTrue(info.isShowing());
        assertFalse(progress.isShowing());
        return info;
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A field that is not VISIBLE reads as null, so tests assert a hidden field with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAssetTagsStreamFiguresAndItemTextWhenUnreachable() throws Exception {
        DataSource asset;
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("track1.wav")) {
            // The shadow retriever looks up metadata by data source, so this key must equal the
            // source the activity gives track1.wav, or no tags appear.
            asset = DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The body's comma fields, in order, are current listeners 12, status 1, peak 30, max 100,
        // unique 9 and bitrate 128. The rest, "Band - Song, live", keeps its comma as the song
        // title.
        page[0] = "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>";
        Audio261768 activity = launch(host, item("track1.wav", "One", "First", AudioItem.Type.ASSET),
                item(stream(false), "Radio", "On air", AudioItem.Type.LIVE_STREAM),
                item(deadUri(), "Gone", "Off air", AudioItem.Type.LIVE_STREAM)).get();

        Dialog info = trackInfo(activity, 0);
        assertEquals("Tagged", shown(info, R.id.title_text));
        assertEquals("Singer", shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        // With no album tag, both the album heading and its text are hidden.
        assertNull(shown(info, R.id.album_heading));
        assertEquals("1999", shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("First", shown(info, R.id.description_text));
        info.dismiss();

        info = trackInfo(activity, 1);
        // A stream's title is the item title and the song title with a blank line between; status
        // 1 shows as "Online".
        assertEquals("Radio\n\nBand - Song, live", shown(info, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                shown(info, R.id.shoutcast_text));
        assertNull(shown(info, R.id.artist_text));
        assertEquals("On air", shown(info, R.id.description_text));
        info.dismiss();

        info = trackInfo(activity, 2);
        assertEquals("Gone", shown(info, R.id.title_text));
        // An unreachable stream hides the stream figures but still shows the item's own title and
        // description.
        assertNull(shown(info, R.id.shoutcast_heading));
        assertEquals("Off air", shown(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogAbandonsTheRead() throws Exception {
        // The server is held, so the read cannot finish until the test opens the latch.
        page[0] = "12,1,30,100,9,128,Song";
        Audio261768 activity = launch(host, item(stream(true), "Radio", "On air", AudioItem.Type.LIVE_STREAM)).get();
        choose(activity, 0, Audio261768.CONTEXT_MENU_GROUP_ID_TRACK_INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // The main-looper work caused by the cancel runs before the server is released, so the
        // read is abandoned before any answer arrives.
        shadowOf(Looper.getMainLooper()).idle();
        answer.countDown();
        host.idle();
        // The late answer must bring no info dialog, and the activity's pending task reference
        // must be cleared.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(activity.pendingMetadataTask);
    }

    @Test
    public void rotationDuringEitherDialogBringsBackTrackInfoWithItsScroll() throws Exception {
        ActivityController<Audio261768> controller = launch(host,
                item("track1.wav", "One", "line\n".repeat(80), AudioItem.Type.ASSET));
        choose(controller.get(), 0, Audio261768.CONTEXT_MENU_GROUP_ID_TRACK_INFO);
        // The first recreate happens while the progress dialog is up, and the info dialog must
        // still appear afterwards.
        controller.recreate();
        host.idle();
        ScrollView scroll = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());
        // The second recreate happens while the info dialog is up; it must come back with the same
        // scroll offset.
        controller.recreate();
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("One", shown(info, R.id.title_text));
        assertEquals(120, info.findViewById(R.id.scrollview).getScrollY());
    }

    private TrackMetadata read(String uri) {
        // The array lets the anonymous callback store the result; it stays null if onPostExecute
        // never runs.
        TrackMetadata[] result = new TrackMetadata[1];
        new RemoteMetadataTask(new AsyncTaskCallback<TrackMetadata>() {
            @Override
            public void onPostExecute(TrackMetadata metadata) {
                result[0] = metadata;
            }

            @Override
            public void onCancelled() {
            }
        }).execute(uri);
        // The result is read only after idling; a callback that has not run by then leaves null.
        host.idle();
        return result[0];
    }

    @Test
    public void statusPageRules() throws Exception {
        String uri = stream(false);
        // Spaces around a number (" 0 ") are allowed and the head is ignored; everything from the
        // seventh field on, "A, B", is the title.
        page[0] = "<html><head><title>x</title></head><body>7, 0 ,21,50,5,64,A, B</body></html>";
        TrackMetadata metadata = read(uri);
        assertEquals(7, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(21, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B", metadata.getSongTitle());

        page[0] = "<body>7,1,21</body>";
        // Fewer than seven fields, a non-numeric field or an unreachable host each give the shared
        // empty instance, checked by identity.
        assertSame(TrackMetadata.empty(), read(uri));
        page[0] = "<body>7,on,21,50,5,64,Song</body>";
        assertSame(TrackMetadata.empty(), read(uri));
        assertSame(TrackMetadata.empty(), read(deadUri()));
    }
}
