/*
 * Drives the player screen in Robolectric. Each test launches Audio261768 through the AppHost,
 * acts on its buttons, rows, menu items or seek bar, and then checks both the bound AudioService
 * and the views. The helpers follow every action with host.idle(), so the service's callbacks and
 * the screen's refresh have landed before an assertion reads them. Elapsed-time text, blinking and
 * track completion are reached through host.idleFor with a length in milliseconds. The error tests
 * make ShadowMediaPlayer fail on chosen sources so that playback takes its error paths.
 */
package id.pritafen.laguindiaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/** The music controls of Audio261768 with AudioService bound through the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Recreated in setUp for each test, and once more in shuffleAndRepeatAreKeptAndFollowed to
     * stand for a new process.
     */
    private AppHost host;
    /**
     * Kept so a test can drive the activity's later lifecycle (pause, stop, destroy) after the
     * launch.
     */
    private ActivityController<Audio261768> controller;
    private Audio261768 activity;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * A null bundle means a fresh start. A non-null bundle, even an empty one, goes through the
     * restore path, which the first test uses to show that a restored screen does not start
     * playback. Idling afterwards lets the service bind and the first refresh run.
     */
    private Audio261768 launch(Intent intent, Bundle saved) {
        controller = Robolectric.buildActivity(Audio261768.class, intent);
        activity = (saved == null ? controller.setup() : controller.setup(saved)).get();
        host.idle();
        return activity;
    }

    /**
     * The same intent the system launcher would send, so the screen sees no fromNotification extra
     * unless a test adds one.
     */
    private Intent launcher() {
        return host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
    }

    /**
     * Returns an empty string when the row's state label is hidden, so a row that is neither
     * playing nor paused compares equal to "".
     */
    private String rowState(int i) {
        TextView state = (TextView) row(i).findViewById(R.id.item_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.idle();
    }

    private void tapRow(int i) {
        row(i).performClick();
        host.idle();
    }

    /**
     * Gives the now-playing text while the service plays and the state name otherwise, so one
     * assertEquals covers both "Track 2" and "Stopped".
     */
    private String playing() {
        return service().isPlaying() ? service().getNowPlayingText() : service().getState().name();
    }

    @Test
    public void freshLaunchPlaysFirstTrackOnlyWhenNotFromNotificationOrRestore() {
        // Three launches in one test: from the notification, from a saved state, and a plain fresh
        // start. Only the last one starts Track 1.
        Intent fromNotification = launcher().putExtra("fromNotification", true);
        launch(fromNotification, null);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("No track", text(R.id.track_title));
        launch(launcher(), new Bundle());
        assertEquals(AudioService.State.Stopped, service().getState());
        launch(launcher(), null);
        assertEquals("Track 1", playing());
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void tappingRowPlaysItAndScreenFollows() {
        launch(launcher(), null);
        tapRow(2);
        assertEquals("Track 3", playing());
        assertEquals("Track 3", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // At 1500 ms into the track the elapsed time reads 0:01, because the partial second is
        // dropped. The total time reads 0:03.
        host.idleFor(1500);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("Playing", rowState(2));
        assertEquals("", rowState(0));
    }

    @Test
    public void playPauseButtonsAndStopMenu() {
        launch(launcher(), null);
        // Lets a second of the track play, so that resuming can be checked against the paused
        // position.
        host.idleFor(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertTrue(shows(R.id.play));
        assertEquals("Paused", rowState(0));
        click(R.id.play);
        assertEquals("Track 1", playing());
        // Play resumes where pause left off rather than starting the track again.
        assertTrue(service().getCurrentPosition() >= 1000);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void previousAndNextMoveServiceOrCurrentRow() {
        launch(launcher(), null);
        click(R.id.next);
        assertEquals("Track 2", playing());
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", playing());
        menu(R.id.stop);
        // Another playlist in the service: the buttons move this list's current row only
        service().setPlaylist(null);
        // The screen is stopped with its row on Track 1 (index 0). Next, next, prev moves the row
        // to 1, then 2, then back to 1, so play then starts Track 2.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(AudioService.State.Stopped, service().getState());
        click(R.id.play);
        assertEquals("Track 2", playing());
    }

    @Test
    public void seekBarSeeksAndTimeBlinksWhilePaused() {
        launch(launcher(), null);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, to seek to 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle();
        assertEquals(1500, service().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
        // Playback goes on from the seek point: 1500 + 1000 = 2500 ms, which reads 0:02.
        host.idleFor(1000);
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.pause);
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // the next 500 ms.
        host.idleFor(500);
        assertFalse(shows(R.id.time_current));
        host.idleFor(500);
        assertTrue(shows(R.id.time_current));
        click(R.id.play);
        // Once playing again, the time is still visible at the same 500 ms mark.
        host.idleFor(500);
        assertTrue(shows(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowed() {
        launch(launcher(), null);
        // Each tap on the repeat indicator steps the mode OFF to ONE_TRACK to ALL_TRACKS and back
        // to OFF. The first tap also toasts the new mode.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        // The final settings, repeat one and shuffle on, are set through both the menu and the
        // indicators before the screen is torn down.
        menu(R.id.repeat_mode_single);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylistMode());
        click(R.id.indicator_shuffle);
        menu(R.id.stop);
        controller.pause().stop().destroy();

        // A new host stands for a new process, so the modes checked below must come back from what
        // the app kept.
        host = new AppHost();
        launch(launcher(), null);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylistMode());
        // With ONE_TRACK kept, Track 1 plays again once its length has passed.
        host.idleFor(AppHost.TRACK_MS);
        assertEquals("Track 1", playing());
    }

    @Test
    public void shareSendsWhatPlaysElseCurrentRowAndGotoShowsToast() {
        launch(launcher(), null);
        // Row 1 is Track 2.
        tapRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 2", sent.getStringExtra(Intent.EXTRA_TEXT));
        // After stop, share falls back to the current row, which is still Track 2.
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to Track 2", shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationShowsWhilePlayingAndReopensWithoutRestart() {
        launch(launcher(), null);
        tapRow(1);
        host.idleFor(1000);
        // Exactly one notification shows while a track plays.
        assertEquals(1, notifications().getAllNotifications().size());
        click(R.id.pause);
        // The track is paused and the screen is stopped, as when the user leaves it. The
        // notification stays, and its content intent is read back.
        controller.pause().stop();
        Notification notification = notifications().getAllNotifications().get(0);
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        // Relaunching with that intent keeps the paused track and its position (1000 ms, shown as
        // 0:01) instead of starting Track 1.
        launch(reopen, null);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        menu(R.id.stop);
        assertEquals(0, notifications().getAllNotifications().size());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Registers an IOException with ShadowMediaPlayer for the data source named by the asset's
     * start offset, so setting that source on a player throws. The descriptor is opened only to
     * read the offset and is closed by try-with-resources.
     */
    private void cannotOpen(String asset) throws IOException {
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(asset)) {
            ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + afd.getStartOffset()), new IOException("bad"));
        }
    }

    @Test
    public void unopenableTrackEndsInErrorOnStatusLine() throws Exception {
        cannotOpen("track2.wav");
        launch(launcher(), null);
        tapRow(1);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("Unable to play Track 2", text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void movesAndCompletionAtTheEndsFollowRepeatMode() {
        launch(launcher(), null);
        // Each repeat mode is set from the menu. In every mode, next from Track 3 wraps to Track 1
        // and prev from Track 1 wraps to Track 3. The end of Track 3 follows the mode: stop,
        // replay Track 3, or go on to Track 1.
        int[] modes = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        String[] afterLast = {"Stopped", "Track 3", "Track 1"};
        for (int m = 0; m < modes.length; m++) {
            menu(modes[m]);
            tapRow(2);
            click(R.id.next);
            assertEquals("Track 1", playing());
            click(R.id.prev);
            assertEquals("Track 3", playing());
            host.idleFor(AppHost.TRACK_MS);
            assertEquals(afterLast[m], playing());
        }
        // With repeat off, the end of Track 1 moves on to Track 2, and the screen follows.
        menu(R.id.repeat_mode_off);
        tapRow(0);
        host.idleFor(AppHost.TRACK_MS);
        assertEquals("Track 2", playing());
        assertEquals("Track 2", text(R.id.track_title));
    }

    @Test
    public void shuffledOrderDrivesMovesAndCompletion() {
        launch(launcher(), null);
        menu(R.id.repeat_mode_all);
        List<Integer> order;
        // Reshuffle until the order differs from a sequential walk
        do {
            click(R.id.indicator_shuffle);
            order = service().getPlaylist().order;
        } while (service().getPlaylistMode() != Playlist.ShuffleMode.SHUFFLE || order.get(1) == (order.get(0) + 1) % 3);
        // From order[0], next goes to order[1], completion goes to order[2], next wraps to
        // order[0] under repeat all, and prev goes back to order[2]. Row index i plays Track i +
        // 1.
        tapRow(order.get(0));
        click(R.id.next);
        assertEquals("Track " + (order.get(1) + 1), playing());
        host.idleFor(AppHost.TRACK_MS);
        assertEquals("Track " + (order.get(2) + 1), playing());
        click(R.id.next);
        assertEquals("Track " + (order.get(0) + 1), playing());
        click(R.id.prev);
        assertEquals("Track " + (order.get(2) + 1), playing());
    }

    @Test
    public void playerErrorsStopWithErrorOnStatusLine() throws Exception {
        cannotOpen("track2.wav");
        launch(launcher(), null);
        // Track 1 plays from the launch. When it ends, the move to Track 2 hits the registered
        // open failure and playback stops.
        host.idleFor(AppHost.TRACK_MS);
        assertEquals("Stopped", playing());
        assertEquals("Unable to play Track 2", text(R.id.track_title));

        // From here every source reports a length of TRACK_MS, no preparation delay and an error
        // 1000 ms in. Track 3 therefore starts and then fails mid-play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tapRow(2);
        assertEquals("Track 3", text(R.id.track_title));
        host.idleFor(1000);
        assertEquals("Stopped", playing());
        assertEquals("Unable to play Track 3", text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void timesFormatAsMinutesOrHours() {
        // Milliseconds are shown as m:ss, or as h:mm:ss from one hour up. Seconds are truncated
        // (59999 gives 0:59), negative input shows 0:00, and 3725000 ms is 1 h 2 min 5 s, which
        // gives 1:02:05.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
