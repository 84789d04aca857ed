/*
 * Tests Playlist's building blocks without any screen. PlaylistStore writes every field to a file
 * and reads it back into a Playlist. hasSameContent decides when two lists hold the same tracks.
 * PlaylistExpander and PlaylistStore each have a cancel flag, which is checked here. Playlists are
 * built with Playlist.Builder over remote-file items made by tracks().
 */
package id.pritafen.laguindiaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the playlist manager rests on: the store, content comparison and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void storeSavesAndLoadsEveryField() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "name";
        builder.id = "id";
        builder.timestamp = 1234L;
        builder.playlistMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.items = tracks("a", "b", "c");
        Playlist p = builder.build();
        p.title = "title";
        p.description = "description";
        p.author = "author";
        p.category = "category";
        p.artwork = "artwork";
        p.folder = "folder";
        p.startIndex = 1;
        // Index 2 differs from startIndex 1, so the two are checked as separate fields.
        p.setCurrentIndex(2);
        AudioItem item = p.items.get(0);
        item.artist = "artist";
        item.album = "album";
        item.year = "1999";

        new Playlist.PlaylistStore(p).save(app, "p.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "p.json");
        // The loaded playlist is built from the store and compared field by field, with items and
        // shuffle order included.
        assertEquals(fields(p), fields(new Playlist(store, app, (byte) 0)));
        assertTrue(store.timestamp > 0);
    }

    @Test
    public void sameContentMeansSameTracksInTheSameFolder() {
        Playlist a = playlist("a", "b");
        Playlist b = playlist("a", "b");
        b.setCurrentIndex(1);
        b.playlistMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        b.state = AudioService.State.Playing;
        // Current index, shuffle and repeat modes, and play state do not count as content.
        assertTrue(a.hasSameContent(b));
        assertFalse(a.hasSameContent(null));
        Playlist c = playlist("a", "b");
        c.folder = "other";
        // A different folder counts as different content, and so does one track fewer.
        assertFalse(a.hasSameContent(c));
        assertFalse(a.hasSameContent(playlist("a")));

        // items is public: a change counts once prepareComparison drops the cached signatures
        b.items.get(1).description = "changed";
        Playlist.prepareComparison();
        assertFalse(a.hasSameContent(b));
    }

    @Test
    public void cancelStopsTheExpanderAndTheStore() throws Exception {
        String[] one = {"a"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // When cancelled before it starts, expand yields no playlist.
        expander.cancel();
        assertNull(expander.expand(one, one, one, new String[] {"ASSET"}).toPlaylist());
        assertTrue(expander.isCancelled());

        Playlist kept = playlist("a");
        // A first save holding track a, which the cancelled save below must leave untouched.
        new Playlist.PlaylistStore(kept).save(app, "p.json");
        Playlist.PlaylistStore saver = new Playlist.PlaylistStore(playlist("b"));
        saver.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        try {
            // A save on a store that is already cancelled throws InterruptedIOException instead of
            // writing.
            saver.save(app, "p.json");
            fail("a cancelled save wrote the file");
        } catch (InterruptedIOException expected) {
        }
        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        // A cancelled load stays cancelled. Reset to IDLE, the same store loads the file and shows
        // it still holds track a.
        loader.load(app, "p.json");
        assertTrue(loader.isCancelled());
        loader.state = Playlist.PlaylistStore.PlaylistStoreState.IDLE;
        loader.load(app, "p.json");
        assertTrue(new Playlist(loader, app, (byte) 0).hasSameContent(kept));
    }

    private Playlist playlist(String... titles) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.items = tracks(titles);
        return builder.build();
    }

    private static List<AudioItem> tracks(String... titles) {
        List<AudioItem> items = new ArrayList<>();
        for (String title : titles) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "http://127.0.0.1/" + title + ".mp3";
            item.title = title;
            item.description = title + " description";
            item.type = AudioItem.Type.REMOTE_FILE;
            items.add(item.build());
        }
        return items;
    }

    /**
     * The fields compared across a save and a load. The current index is read through its getter.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.name, p.id, p.title, p.description, p.author, p.category, p.artwork, p.folder,
                p.loadMode, p.playlistMode, p.repeatMode, p.timestamp, p.startIndex, p.getCurrentIndex(), p.items, p.order);
    }
}
