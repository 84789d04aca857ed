/*
 * Plays the tracks of one Playlist through a MediaPlayer and reports each change as a local
 * broadcast. Start intents carry PLAY, PAUSE, STOP, PREVIOUS and NEXT; play, previous and next end
 * in playTrack, which swaps in a fresh player and prepares it asynchronously, and onPrepared then
 * starts it. setState copies the state into the held playlist, broadcasts it, and shows the
 * foreground notification for Playing and Paused or removes it for Stopped. A PLAY for a playlist
 * not held waits in waitingPlaylistId until the playlist manager hands that playlist over through
 * the static instance.
 */
package id.pritafen.laguindiaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds to it for direct calls and
 * starts it with action intents; every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing runs from prepareAsync to onPrepared; isPrepared lets player calls through only in
     * Playing and Paused.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    /**
     * One id for every startForeground call, so each Playing or Paused change replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running service, so the playlist manager's static calls can reach it
    private static volatile AudioService instance;

    /**
     * Milliseconds to seek to when a prepared track starts, only while autoResume is on and it is
     * above zero; nothing resets it, so later tracks use it too.
     */
    public int startPosition;
    private boolean autoResume;

    private Playlist playlist;
    // Used while there is no playlist to hold the mode
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private State state = State.Stopped;
    private MediaPlayer player;
    // The track loaded into the player; the playlist's index may already point elsewhere
    private AudioItem currentItem;

    // A PLAY intent named a playlist the service did not hold: play this track once it arrives
    private String waitingPlaylistId;
    /**
     * Meaningful only while waitingPlaylistId is set; it is -1 when the PLAY had no index and no
     * playlist was held.
     */
    private int waitingTrackIndex;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    public String getPlayAction() {
        return "id.pritafen.laguindiaoffline.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "id.pritafen.laguindiaoffline.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "id.pritafen.laguindiaoffline.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "id.pritafen.laguindiaoffline.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "id.pritafen.laguindiaoffline.audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0 (API 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, once handler exists, so deliverPlaylist never reaches a service without one.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a playlist delivered during shutdown is not posted to this service.
        instance = null;
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only keeps the service running
        String action = intent != null ? intent.getAction() : null;
        // A null or unknown action matches none of these and does nothing.
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious())
                playTrack(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action)) {
            // MANUAL here and TRACK_COMPLETED in onCompletion tell moveToNext whether the user
            // skipped or the track ended; no move means no play.
            if (playlist != null && playlist.moveToNext(Playlist.MoveReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // Without TRACK_INDEX the playlist's current index is used, or -1 with no playlist, which
        // playTrack ignores; PLAY with no extras while paused at index 3 resumes index 3.
        int index = intent.getIntExtra("id.pritafen.laguindiaoffline.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : -1);
        String playlistId = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.PLAYLIST_ID");
        // A PLAY without PLAYLIST_ID always goes to the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The service may have been restarted since the intent was made: have the playlist
            // loaded and play when the manager hands it over.
            waitingPlaylistId = playlistId;
            waitingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra("id.pritafen.laguindiaoffline.extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent the request waits until that playlist arrives some other way
            // or a later play or stop clears it.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // A paused track resumes where it was
        if (state == State.Paused && playlist != null && playlist.isValidIndex(index) &&
                AudioItem.sameItem(playlist.getItem(index), currentItem)) {
            // Reached only when Paused and the track at index equals the loaded one field by
            // field; the player kept its position, so start resumes without preparing.
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else
            playTrack(index);
    }

    private void playTrack(int index) {
        // The latest request wins over one still waiting for its playlist
        waitingPlaylistId = null;
        // The waiting request is already dropped, but an invalid index leaves the current player
        // and state as they were.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // Released before the new one exists, so two never sound together; onPrepared ignores the
        // old one.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent("id.pritafen.laguindiaoffline.broadcast.TRACK_CHANGED"));
        sendNowPlayingText();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example folder "songs" and uri "a.mp3" give "songs/a.mp3"; with no folder
                // the uri is the asset path.
                String path = folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri;
                // Closed even when the player refuses the track
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    // MediaPlayer allows the descriptor to be closed once setDataSource returns,
                    // so the block's end is soon enough.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // A downloaded copy whose file still exists plays instead of the network uri.
                String path = downloadedPath(currentItem);
                player.setDataSource(path != null ? path : currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source goes to fail, so the state never reaches
            // Preparing.
            fail();
            return;
        }
        setState(State.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player released before it got ready is no longer ours
        if (mp != player)
            return;
        if (autoResume && startPosition > 0)
            mp.seekTo(startPosition);
        mp.start();
        setState(State.Playing);
    }

    /**
     * With no playlist or no next track, playback stops and the notification goes away.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides what follows from its repeat and shuffle modes
        if (playlist != null && playlist.moveToNext(Playlist.MoveReason.TRACK_COMPLETED))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // True marks the error handled, so MediaPlayer does not also call onCompletion and move to
        // the next track.
        return true;
    }

    private void fail() {
        // Read before stop, which clears currentItem and would turn the title into an empty
        // string.
        String title = getNowPlayingText();
        stop();
        // Sent after the stop, since the screen clears its status line on the Stopped state
        Intent intent = new Intent("id.pritafen.laguindiaoffline.broadcast.ERROR");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, title));
        broadcast(intent);
    }

    private void pause() {
        // A pause while Preparing is dropped, so the track still starts once prepared.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Dropped so a playlist arriving later cannot start playback after a stop.
        waitingPlaylistId = null;
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        sendNowPlayingText();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Copied into the playlist so whoever holds it sees the player's state.
        if (playlist != null)
            playlist.state = newState;
        Intent intent = new Intent("id.pritafen.laguindiaoffline.broadcast.STATE_CHANGED");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.STATE", newState.name());
        intent.putExtra("id.pritafen.laguindiaoffline.extra.PLAYER_TYPE", 0);
        broadcast(intent);

        // The notification is rebuilt on each Playing or Paused change so its icon follows the
        // state; Preparing leaves it as it was.
        if (newState == State.Playing || newState == State.Paused)
            startForeground(NOTIFICATION_ID, buildNotification());
        else if (newState == State.Stopped)
            stopForeground(true);
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio261768.class);
        // Tells the screen not to start playing track 0 as a fresh start would
        intent.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.Audio261768_activity_title))
                .setContentText(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent("id.pritafen.laguindiaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("id.pritafen.laguindiaoffline.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // The screen's filter lists the default category
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    // Called on the playlist manager's worker thread: the check and the play run on the main one
    private static void deliverPlaylist(final Playlist p) {
        // Read once into a local, so a concurrent onDestroy cannot null it between check and post.
        final AudioService service = instance;
        if (service != null && p != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, where waitingPlaylistId is also written; another id
                    // or a bad index leaves the request waiting.
                    if (service.waitingPlaylistId != null && service.waitingPlaylistId.equals(p.id) &&
                            p.isValidIndex(service.waitingTrackIndex)) {
                        service.setPlaylist(p);
                        // playTrack clears the wait, so one delivery plays at most once.
                        service.playTrack(service.waitingTrackIndex);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Does not touch the player: the new playlist only takes over the current state.
        this.playlist = playlist;
        if (playlist != null)
            playlist.state = state;
    }

    public AudioItem getCurrentItem() {
        if (currentItem != null)
            return currentItem;
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    // Remote files and live streams both come over the network, unless the track was downloaded
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && !item.isAsset() && downloadedPath(item) == null;
    }

    // The track's file in the cache the screen shares, when it was downloaded and is still there
    private static String downloadedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // getItem returns a copy or an empty item, never null; with no map the path is "", which
        // isFile rejects.
        String path = cache != null && cache.getItem(item.uri).downloaded ? cache.getItemPath(item.uri) : "";
        // isFile also catches a file deleted since the cache recorded it.
        return new File(path).isFile() ? path : null;
    }

    public int getCurrentPosition() {
        // -1 while Stopped or Preparing, when the player is missing or not ready.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Ignored unless a track is prepared; only then does POSITION_CHANGED go out.
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = new Intent("id.pritafen.laguindiaoffline.broadcast.POSITION_CHANGED");
            intent.putExtra("id.pritafen.laguindiaoffline.extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the field answers only without a playlist or when its mode
        // is null.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in both places; setPlaylist does not copy the field into a playlist set later.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getPlaylistMode() {
        return playlist != null && playlist.playlistMode != null ? playlist.playlistMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // With auto-resume on, the next prepared track starts at startPosition
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }
}
