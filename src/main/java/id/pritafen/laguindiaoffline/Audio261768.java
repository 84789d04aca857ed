/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService for playback and a bound AudioCacheService for
 * downloads. The playlist either arrives from Audio261768_PlaylistManager, which loads the saved
 * JSON file or expands the track resource arrays and answers through local broadcasts to
 * PlaylistManagerReceiver, or is built directly in onCreate from those same arrays. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters. Each
 * service connection reconciles the activity's playlist with the service's before CacheSyncTask
 * corrects per-track cache states. State shared across callbacks includes the playlist field, the
 * pending ringtone request that survives the permission and settings round trips, and the
 * track-info fields that onSaveInstanceState carries across recreation.
 */
package id.pritafen.laguindiaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every transport and mode button wired in onCreate, and as the
 * item-click and context-menu listener that refreshPlaylistView hands to PlaylistAdapter by
 * passing this three times.
 */
public class Audio261768 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean defaultsEnabled = true;
	
	// Decides whether the parent activity can be reached
	private static AndromoActivity.ParentHelper parentNavigator =
		new AndromoActivity.ParentHelper();

	@Override
	protected boolean isToolbarEnabled() {
	    return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
	    return false;
	}

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates entirely to the static helper, passing this activity and the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string-array resource, so the list can change without
     * touching code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
	    // The same localized title is set on the toolbar in onCreate.
	    return getString(R.string.Audio261768_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
	    return "Audio";
	}

	/**
	 * Lower-cases the type label and appends a suffix, so "Audio" becomes "audio" and then
	 * "audio_event".
	 */
	private static String getEventName() {
	    return "Audio".toLowerCase() + "_event";
	}

    // Set while the activity is being recreated for a configuration change
    private boolean retainingConfig = false;
    // App theme ID
    int themeId = -1;

    /**
     * Request codes 1 to 3 go to ActivityCompat.requestPermissions and are also parked in
     * pendingRequestCode; onRequestPermissionsResult switches on them to pick the ringtone type.
     * Code 50 goes to startActivityForResult for the write-settings screen and is matched in
     * onActivityResult. None of them may equal -1, which marks "nothing pending".
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Both hold -1 when no ringtone request is pending. The two request methods fill them, the
     * dialog cancel paths and the permission callbacks reset them, and onActivityResult resumes
     * only when both differ from -1, so a cancelled flow leaves nothing for the settings return to
     * resume.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    /**
     * Created on first use by showToast and then reused, so a quick run of mode changes replaces
     * the text of one toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Tints applied as SRC_IN color filters and as text colors. Both start as white with alpha
     * 0xDF (223 of 255) until applyToolbarColor replaces them from the theme or from the toolbar
     * swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set only by onToolbarSwatchReady when it receives a color other than -1, and painted onto
     * the music controls background.
     */
    private int toolbarColor;

    /**
     * bindRequested is raised before bindService so a second onStart, or playTrack, does not bind
     * again while the connection is still pending; serviceBound turns true only when
     * onServiceConnected runs. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needsRefresh
     * caused that item to be removed; the spinner methods then skip the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * needsRefresh keeps the refresh menu item, playlistExpandable marks a playlist that comes
     * through the playlist manager (it gates saving in onStop and reloading in onRestart), and
     * refreshSpinning records a spinner requested before the menu existed. All three travel
     * through the instance-state bundle.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    private boolean refreshSpinning;

    /**
     * True only for a new launch, with no saved state and no "fromNotification" extra. The first
     * of onServiceConnected and refreshPlaylistView that sees both playlist and service acts on it
     * and clears it: onServiceConnected plays track 0 outright, while refreshPlaylistView does so
     * only when the service is stopped or paused on another playlist.
     */
    private boolean freshStart;

    // Context menu and action bar options
    private boolean showRingtoneOption = true;
    /**
     * Nothing in this class reassigns these flags, so every context-menu option and the share
     * action are offered; onContextItemSelected rechecks each option flag before acting.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    // Is the time label showing to indicate play/stop/pause state?
    private boolean timeLabelVisible = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so runnables posted from metadata callbacks touch views and dialogs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    // Display rotation when the activity was created
    private int lastRotation = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none. It
     * takes priority over freshStart and is reset to -1 once onServiceConnected or
     * refreshPlaylistView has acted on it.
     */
    private int autoPlayTrack = -1;
	
	// Save/restore instance state stuff
    private String statusText;
	
	// Track info retrieval
    MetadataTask pendingMetadataTask;
    /**
     * The item whose info the progress dialog is fetching. It is parceled into the saved state and
     * read back in onCreate, where a non-null value also counts as a track-info dialog being
     * shown; every completion, cancel or failure path sets it back to null.
     */
    AudioItem pendingItem;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own object
     * when the contents match, after which index and state changes made through either reference
     * apply to that one object.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * The layout manager that saveListScroll queries and restoreListScroll moves.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // View that we'll be showing track info in, if desired
    private View trackInfoView;

    // URI of the most recent stream whose status page gave no metadata
    volatile String lastBadStreamUri;

    // Track info data
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog, written by showTrackInfo or the media-file callback and
     * read in onPrepareDialog. They and showingTrackInfo go into the saved state and come back in
     * onCreate, so the dialog keeps its text after rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    // Playback Views
    private ImageButton playButton;
    /**
     * View references looked up lazily with findViewById by the setters below. onStop clears
     * titleView and seekBar and playTrack clears titleView, so the next use looks them up again.
     */
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each run shows or hides the current-time label according to timeLabelVisible and then flips
     * the flag, which gives the blink used while paused. startTimeBlink posts the task and
     * resetTimeBlink stops it and forces the label visible.
     */
    private BlinkScheduler blinkScheduler =
		new BlinkScheduler(new Runnable() {
		    @Override
		    public void run() {
		        // currentTimeView stays null until setCurrentTime first finds it, so an early tick
		        // does nothing and leaves the flag unchanged.
		        if (currentTimeView != null) {
		            currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
		            timeLabelVisible = !timeLabelVisible;
		        }
		    }
		});

    /**
     * Polls the service once per second while it plays. It reschedules itself only while isPlaying
     * is true, so a pause or stop ends the chain; refreshPlaybackUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
		    if (audioService != null) {
		        if (seekBar != null) {
		            int seekPos = audioService.getCurrentPosition();
		            // The service returns -1 when it has no position; the label then shows "0:00"
		            // instead of a formatted negative time.
		            if (seekPos != -1) {
		                seekBar.setProgress(seekPos);
		                setCurrentTime(TimeFormatter.format(seekPos));
		            } else {
		                seekBar.setProgress(seekPos);
		                setCurrentTime("0:00");
		            }

		            // Reset the timer if needed
		            if (audioService.isPlaying())
		                seekBar.postDelayed(progressRunnable, 1000 /* milliseconds */);
		        }
		    }
		}
    };

    /**
     * Builds share text for one item. With a title, the optional artist, album and year go in
     * parentheses joined by ", ", and a shareable URI follows after a space; for title "Song",
     * artist "A", no album and year "1999" the data is "Song (A, 1999)". Without a title the URI
     * stands alone, and a null item gives empty data. The data then fills the listening_to format
     * string.
     */
    private String buildListeningText(AudioItem item) {
        String trackData = "";

        if (item != null) {
            trackData = item.title;
            // An empty title falls back to the URI, and this branch adds neither details nor the
            // URI a second time.
            if (trackData == null || trackData.length() <= 0) {
                trackData = item.uri;
                if (trackData == null || trackData.length() <= 0)
                    trackData = "";
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of the three fields is non-empty, so a
                // bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    trackData += " (";
                    if (hasArtist) {
                        trackData += artist;
                        if (hasAlbum)
                            trackData += ", " + album;
                        if (hasYear)
                            trackData += ", " + year;
                    } else if (hasAlbum) {
                        trackData += album;
                        if (hasYear)
                            trackData += ", " + year;
                    } else if (hasYear) {
                        trackData += year;
                    }
                    trackData += ")";
                }

                if (item.hasShareableUri()) {
                    if (trackData.length() > 0)
                        trackData += " ";
                    // Example: "Song (A, 1999)" with a shareable URI becomes "Song (A, 1999) "
                    // followed by the URI.
                    trackData += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackData);
    }

    /**
     * While lastBadStreamUri is still null, every non-null URI counts as new; a null URI never
     * does.
     */
    private boolean isNewStreamUri(String uri) {
        // We return true if the URI is non-null, and different from the bad one that we got last time.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    private void requestStorageAndSetRingtone(int requestCode, int itemPosition) {
        // This stores the request code in pendingRequestCode and the playlist position in
        // pendingItemPosition; onRequestPermissionsResult and onActivityResult read them back in
        // that order.
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        // With storage access already granted the ringtone is set at once and the pending fields
        // cleared, so no permission callback is expected for this request.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio261768.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Only the three storage codes map to a ringtone type; any other code sets nothing but
            // still clears the pending fields.
            switch (requestCode) {
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the pending request info
            pendingRequestCode = -1;
            pendingItemPosition = -1;

            return;
        }

        // When Android reports that a rationale should be shown, a confirm dialog explains the
        // need first and only its OK button issues the permission request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(Audio261768.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Audio261768.this.showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // showConfirmDialog attaches this listener to both OK and Cancel, so
                            // the button index tells them apart; Cancel lands in default and drops
                            // the pending request.
                            switch (whichButton) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    // The request uses pendingRequestCode as read at click time,
                                    // which still holds the code stored above unless another
                                    // request replaced it in the meantime.
                                    ActivityCompat.requestPermissions(Audio261768.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
            }
            );
        } else {
            // The answer arrives in onRequestPermissionsResult, which takes the position from
            // pendingItemPosition rather than from this call.
            ActivityCompat.requestPermissions(Audio261768.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Sends the LOAD action to the playlist manager service with the saved JSON file name and a
     * maximum age in milliseconds. Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcasts to PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxTimeSince) {
        Intent loadIntent = new Intent("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.action.LOAD",
                null, Audio261768.this, Audio261768_PlaylistManager.class);
        loadIntent.putExtra("id.pritafen.laguindiaoffline.PlaylistManager.extra.FILENAME", "Audio261768_playlist.json");
        loadIntent.putExtra("id.pritafen.laguindiaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeSince);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields for a stream from its item and the fetched metadata, then shows
     * the info dialog. The work is posted to the handler, so removing the progress dialog happens
     * after the current call has returned; that call can be onPrepareDialog of the progress dialog
     * itself.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // We're no longer "getting track info", we finished this time (one way or another)
        pendingMetadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_METADATA);

                    String shoutcastInfo = "";
                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // counts as "no metadata"; a failed fetch may also pass null.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // With item title "Station" and song title "Tune", the title reads
                        // "Station", two line separators, then "Tune"; an empty song title leaves
                        // just "Station".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle += newLine + newLine + metadata.getSongTitle();

                        // Every status line but the last (bitrate) ends with a line separator; a
                        // status of 0 reads as offline and any other value as online.
                        shoutcastInfo += getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine;

                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newLine;

                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newLine;

                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newLine;

                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no artist, album or year here, so these are cleared and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog the first time and fills
                    // it through onPrepareDialog on every show.
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose metadata could not be read is not fetched again
                    if (metadata == null || metadata == TrackMetadata.empty())
                        lastBadStreamUri = item.uri;
                }
            });
        }
    }

    /**
     * Ids for the managed dialogs. The progress dialog is removed, not just dismissed, whenever a
     * fetch ends, so the next showDialog builds a fresh one; onPrepareDialog, which runs on each
     * show, is what starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_METADATA = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(Audio261768.this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(Audio261768.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override 
							public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancel clears showingTrackInfo;
                                // onPrepareDialog fills the view only while it is set, and
                                // onSaveInstanceState records it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
							public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_METADATA: {
                    ProgressDialog pdlg = new ProgressDialog(Audio261768.this);
                    dlg = pdlg;
                    pdlg.setMessage(getString(R.string.getting_track_info));
                    pdlg.setIndeterminate(true);
                    // Cancelling abandons the running fetch, interrupting its thread, and removes
                    // the dialog; with no task pending, the cancel does nothing more.
                    pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
						public void onCancel(DialogInterface dialog) {
                            if (pendingMetadataTask != null) {
                                // Abandon the metadata request
                                pendingMetadataTask.cancel(true);
                                pendingMetadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_TRACK_METADATA);
                            }
                        }
                    });
                }
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * For the info dialog, copies the track-info fields into the inflated view, hiding each
     * heading, divider and text whose value is empty. For the progress dialog, starts the fetch
     * that suits pendingItem: RemoteMetadataTask for a live stream, AssetMetadataTask for a
     * bundled asset, or MediaFileMetadataTask for anything else, each callback clearing the
     * pending state when it ends.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set and the view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View line;
                View sep;
                // Show the title
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title string instead of a blank
                // line.
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                // Show artist string iff we have one
                sep = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (sep != null)
                        sep.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sep != null)
                        sep.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // Show album string iff we have one
                sep = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (sep != null)
                        sep.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sep != null)
                        sep.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // Show year string iff we have one
                sep = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (sep != null)
                        sep.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sep != null)
                        sep.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // Show SHOUTcast info iff we have any
                sep = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sep != null)
                        sep.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sep != null)
                        sep.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // Show the description
                sep = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (sep != null)
                        sep.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the dialog's
                        // views are laid out, since ScrollView limits scrollTo to its content
                        // size. The offset is restored only when there is a description to scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (sep != null)
                        sep.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_METADATA) {
            // A progress dialog prepared with no pending item has nothing to fetch, so its removal
            // is posted and runs after preparation finishes.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A live stream whose URI matches lastBadStreamUri is not fetched again. It
                    // shows the dialog with empty metadata straight away.
                    if (isNewStreamUri(pendingItem.uri)) {
                        // Copied to a final local because the callbacks run later and clear the
                        // pendingItem field before using the item.
                        final AudioItem item = pendingItem;
                        final AsyncTaskCallback<TrackMetadata> callback =
                            new AsyncTaskCallback<TrackMetadata>() {
                                @Override
                                public void onPostExecute(TrackMetadata metadata) {
                                    // Set the global reference to null
                                    pendingMetadataTask = null;
                                    pendingItem = null;
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onCancelled() {
                                    // If we were cancelled, just set the global reference to null.
                                    pendingMetadataTask = null;
                                    pendingItem = null;

                                    removeDialog(DIALOG_TRACK_METADATA);
                                }
                            };

                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        // Held in pendingMetadataTask so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        pendingMetadataTask = task;
                        // The result reaches onPostExecute, which passes it to showTrackInfo; a
                        // stream whose metadata comes back null or empty ends up in
                        // lastBadStreamUri there.
                        task.execute(new String[]{item.uri});
                    } else {
                        // Bad metadata. Don't try to load it again.
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;

                    final AsyncTaskCallback<MediaMetadataRetriever> callback =
                        new AsyncTaskCallback<MediaMetadataRetriever>() {
                            @Override
                            public void onPostExecute(MediaMetadataRetriever metadataRetriever) {
                                // Set the global reference to null
                                pendingMetadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_TRACK_METADATA);
                                // A null retriever only removes the progress dialog; no info
                                // dialog appears for that item.
                                if (metadataRetriever != null) {
                                    String title = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                    // The embedded title wins when present, otherwise the playlist
                                    // title is used; artist, album and year may be null, and
                                    // onPrepareDialog hides null values.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                    trackInfoAlbum = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                    trackInfoYear = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                                    trackInfoDescription = item.description;
                                    trackInfoShoutcast = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            }

                            @Override
                            public void onCancelled() {
                                // If we were cancelled, just set the global reference to null.
                                pendingMetadataTask = null;
                                pendingItem = null;

                                removeDialog(DIALOG_TRACK_METADATA);
                            }
                        };

                    // Assets are opened by path relative to the playlist folder: folder "tracks"
                    // and URI "a.mp3" give "tracks/a.mp3", while a null or empty folder leaves
                    // "a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingMetadataTask = task;
                        try {
                            // OK to use filename because it's an asset, not a media store item
                            String filename = item.uri;
                            // A restore prepares this dialog before the playlist is back
                            String itemBasePath = playlist != null ? playlist.folder : null;
                            if (itemBasePath != null && !"".equals(itemBasePath))
                                filename = itemBasePath + "/" + filename;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // below then drops the task and posts showTrackInfo(item, null), which
                            // shows the item's own title and description and, as with any null
                            // metadata, records its URI in lastBadStreamUri.
                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // Close out the dialog and show what we have.
                            e.printStackTrace();
                            pendingMetadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show what we've got
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        // The return keeps an asset item from also starting MediaFileMetadataTask
                        // below.
                        return;
                    }

                    // Any other item is read by its URI.
                    MediaFileMetadataTask task = new MediaFileMetadataTask(callback);
                    pendingMetadataTask = task;
                    task.execute(new String[]{item.uri});
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_METADATA);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sequential mode resets the drawable and uses the inactive tint; shuffle only switches to the
     * active tint and keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator;
        if ((shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle)) != null) {
            switch (mode) {
            default:
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, persists it and
     * optionally toasts. When shuffling, the service list copies the activity's order if the
     * service list is empty or the same size, so both play one order; otherwise it shuffles on its
     * own. Example: an activity order of 5 and a service list of 5 copies; a service list of 6
     * reshuffles. Menu paths pass a null message and show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Update the playlist if there is one
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // Same goes for the audio service
        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null) {
            p.playlistMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Make sure that the orders match.
                boolean orderSet = false;
                if (playlist != null) {
                    if (playlist.order != null) {
                        if (p.items == null || p.items.size() == 0
                                || playlist.order.size() == p.items.size()) {
                            // A copy, not the same list, so later changes to one order do not
                            // alter the other.
                            p.order = new ArrayList<>(playlist.order);
                            orderSet = true;
                        }
                    }
                }
                if (!orderSet)
                    p.shuffle();
            }
        }
        // Update icon
        updateShuffleIcon(mode);
        // Save preference
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name and read back by readPlaylistModePref; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Tell the user we changed the mode on him.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator;
        if ((repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat)) != null) {
            switch (mode) {
            default:
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio261768.this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, updates the icon,
     * persists the name under "REPEAT_MODE" and toasts when a message is given; a null service or
     * playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit(); // Make sure we don't lose this on app crashes
            }
        }

        // Tell the user we changed the mode on him.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One listener serves both OK and Cancel, so callers branch on the button index; the cancel
     * listener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio261768.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows, so a service playing another list leaves this screen
     * offering play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
    }

    // Bound services
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Receives the AudioService through LocalServiceBinder's service reference. On connect it
     * refreshes the controls, reconciles playlists, honors autoPlayTrack or freshStart, updates
     * the mode icons and tries to start the cache sync.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the audio service has been established,
            // giving us the service object we can use to interact with the service.
            audioService = (AudioService)((LocalServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Refreshing first means the blink below starts only after the controls reflect the
            // service's state.
            refreshPlaybackUi();
            // If the service thinks it's paused, we need to make sure the UI is synced correctly
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            // Reconcile playlists
            if (playlist != null && audioService != null) {
                // If the service has no playlist or an empty one it takes ours; if it holds the
                // same content, the activity and adapter adopt the service's object so both share
                // index and state. Either way startPosition is reset to 0 and auto-resume turned
                // off.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Service doesn't have a playlist or the playlist is empty. Set the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameContent(svcPlaylist)) {
                    // Playlist has same content as the service list. Use the service list.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // Example: launched with "AutoPlayTrack" 3, track 3 plays and freshStart is
                // dropped; a cold launch without the extra plays track 0. Both need a non-null
                // playlist here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    freshStart = false;
                } else if (freshStart) {
                    playTrack(0);
                    freshStart = false;
                }
            }

            // Make sure we understand how things are right now
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
            // The sync needs the playlist and both services, so whichever of this connection, the
            // cache connection and refreshPlaylistView completes that set is the call that starts
            // it.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected --
            // its process crashed.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService, points it at the shared cache file and merges this
     * activity's own cache file if one exists. If the service already has a cache under another
     * name, that cache is saved and closed before the switch; with no current name the switch
     * passes true as its second argument.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been established,
            // giving us the service object we can use to interact with the service.
            audioCacheService = (AudioCacheService)((LocalServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // Switch the cache service over to the shared cache file
            AudioCacheService cacheService = audioCacheService;
            String sharedFilename = "audio_cache.dat";
            if (sharedFilename.length() > 0) {
                if (cacheService.cache != null) {
                    if (!sharedFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCache(sharedFilename, true);
                        } else {
                            // Save the current cache before switching
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.switchCache(sharedFilename, false);
                        }
                    }
                } else {
                    cacheService.switchCache(sharedFilename, false);
                }
            }

            // Load this activity's own cache if it exists and isn't the current one
            String cacheFilename = "Audio261768_cache.dat";
            // The per-activity file is handed to AudioCacheLoader with the MERGE_AND_DELETE extra
            // only when isNotFound does not rule it out and it is not already the current cache
            // file.
            if (cacheFilename.length() > 0 &&
                    !AudioCacheService.isNotFound(audioCacheService, cacheFilename) &&
                    !cacheFilename.equals(audioCacheService.currentFilename)) {
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                // Set the file to load
                loadIntent.putExtra("id.pritafen.laguindiaoffline.extra.FILENAME", cacheFilename);
                // Merge on top of whatever data we've got, and then delete the file
                loadIntent.putExtra("id.pritafen.laguindiaoffline.extra.MERGE_AND_DELETE", true);
                // Go!
                audioCacheService.startService(loadIntent);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected --
            // its process crashed.
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    /**
     * Holds the result of bindService from onStart, so a failed bind stays false and onStop does
     * not unbind it.
     */
    private boolean cacheServiceBound;
    /**
     * A non-null task blocks a second sync; onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask = null;

    private AudioCacheController cacheController;

    // Runs the cache sync once per start, when the playlist and both services are there
    private void startCacheSync() {
        if (cacheSyncTask == null && playlist != null && audioService != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs off the UI thread, walking the playlist to bring each cached item's state in line with
     * the files on storage and with the player, and returns whether anything changed so
     * onPostExecute can redraw the list. Without a bound player it performs only the file checks.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
            boolean listNeedsRefresh = false;

            if (playlist != null && audioCacheService != null) {
                String extStorageState = Environment.getExternalStorageState();
                // A read-only mount counts as available, since the checks below only test whether
                // files exist.
                boolean extStorageWritable =
                        Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                boolean canDownload = ConnectivityUtils.canDownload();

                if (audioService != null) {
                    AudioItem currentItem;

                    // Query the player to see what it thinks is going on
                    boolean isCurrentPlaylist = playlist.hasSameContent(audioService.getPlaylist());
                    // When the service plays another playlist, no item is treated as the playing
                    // track by the state updates below.
                    currentItem = isCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    // Go through the list of values and update the Audio service to reflect the cache
                    int len = playlist.size();
                    for (int i = 0; i < len; ++i) {
                        // Checked for each item so the cancel from onStop ends the loop early.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingTrack;
                            // URIs are normalized and compared ignoring case; a null URI on either
                            // side means "not the playing track".
                            if (currentItem != null && item.uri != null && currentItem.uri != null)
                                isPlayingTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            else
                                isPlayingTrack = false;

                            if (audioCacheService.isCached(uri)) {
                                // Item is in cache. Decide if the file exists or not.
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when storage is unavailable, the
                                // file name is empty or the file is gone. A DOWNLOADED state
                                // without the flag gets the flag if the file exists, or falls back
                                // to NONE.
                                if (cacheItem.downloaded) {
                                    // If external storage is unavailable, it doesn't exist...
                                    boolean isDownloaded = extStorageWritable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getItemPath(uri)).exists();
                                    if (!isDownloaded) {
                                        audioCacheService.setItemFlag(uri, false); // was file where it shouldn't be
                                        listNeedsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // Do the same check as above
                                    boolean isDownloaded = extStorageWritable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getItemPath(uri)).exists();
                                    if (isDownloaded)
                                        audioCacheService.setItemFlag(uri, true);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    listNeedsRefresh = true;
                                }

                                CacheItem.CacheItemState curState = cacheItem.state;
                                // A queued item is queued again only when downloading is possible
                                // and the item is downloadable and not a live stream.
                                if (canDownload && curState == CacheItem.CacheItemState.QUEUED) {
                                    // Kick off download if we can
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (curState == CacheItem.CacheItemState.PLAYING ||
                                        curState == CacheItem.CacheItemState.STREAMING) {
                                    // Example: track 2 still marked PLAYING while the service
                                    // plays track 5 becomes STOPPED.
                                    if (!isCurrentPlaylist || !isPlayingTrack) {
                                        // This isn't the track the player is on.
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        listNeedsRefresh = true;
                                    }
                                }
                            }

                            // The code below doesn't need to check for cache item existence
                            if (isCurrentPlaylist && isPlayingTrack) {
                                // Player is in the Playing, Paused, or Streaming state
                                CacheItem.CacheItemState newState = null;
                                // The playing track gets STREAMING or PLAYING while the player
                                // plays, or PAUSED; any other player state leaves it unchanged.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    else
                                        newState = CacheItem.CacheItemState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                if (newState != null) {
                                    audioCacheService.setItemStatus(uri, newState);
                                    listNeedsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Sync states so that there aren't any weird paused or playing conditions
                    int len = playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // If external storage is unavailable, it doesn't exist...
                                    boolean isDownloaded = extStorageWritable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getItemPath(uri)).exists();
                                    if (!isDownloaded) {
                                        audioCacheService.setItemFlag(uri, false); // was file where it shouldn't be
                                        listNeedsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // Do the same check as above
                                    boolean isDownloaded = extStorageWritable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getItemPath(uri)).exists();
                                    if (isDownloaded)
                                        audioCacheService.setItemFlag(uri, true);
                                    else
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    listNeedsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return listNeedsRefresh;
        }

        /**
         * Runs on the UI thread; a change redraws every row so they reflect the corrected cache
         * states.
         */
        @Override
        protected void onPostExecute(Boolean listNeedsRefresh) {
            // Refresh the item list if that's a good idea
            if (!isCancelled() && listNeedsRefresh) {
                // Might not have a playlist to work with
                RecyclerView rv;
                RecyclerView.Adapter adapter;
                if ((rv = recyclerView) != null && (adapter = rv.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the player's local broadcasts, and every broadcast is ignored
     * unless the service holds this playlist. STATE_CHANGED drives the buttons, seek bar, time
     * label and blink; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR
     * update the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update the view if the player state is for the current playlist
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("id.pritafen.laguindiaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.STATE");
                int playerTypeInt = intent.getIntExtra("id.pritafen.laguindiaoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact AudioService.State name, since valueOf accepts
                // nothing else.
                switch (AudioService.State.valueOf(stateName)) {
                    // Paused shows the play button and starts the blink; Playing refreshes all
                    // controls; Preparing shows the service's text and the pause button with the
                    // time reset to zero.
                    case Paused: {
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                        }
                        break;
                    case Stopped: {
                            // Stopped rewinds the seek bar and time, shows play, stops the blink
                            // and blanks the status unless it is the no_track text.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetTimeBlink();
                            // Clear what was hopefully a temporary error message, if present
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setStatusText("");
                        }
                        break;
                    case Playing: {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            resetTimeBlink();
                        }
                        break;
                    case Preparing: {
                            if (audioService != null)
                                // Let the service tell us what's going on
                                setStatusText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            resetTimeBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                        }
                        break;
                    default:
                        break;
                }
                // Any state change redraws the list so rows show the new track state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("id.pritafen.laguindiaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra("id.pritafen.laguindiaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                }
            } else if ("id.pritafen.laguindiaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the player is
                // stopped and the status line shows anything other than no_track, such as an error
                // message set earlier.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setStatusText(nowPlayingText);
            } else if ("id.pritafen.laguindiaoffline.broadcast.ERROR".equals(action)) {
                // A missing message leaves the status line unchanged.
                String errMsg = intent.getStringExtra("id.pritafen.laguindiaoffline.extra.ERROR_MESSAGE");
                if (errMsg != null)
                    setStatusText(errMsg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"id.pritafen.laguindiaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.pritafen.laguindiaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The stored name must be a RepeatMode constant; with nothing stored, OFF is used. The result
     * is null only when no preferences object is obtained.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeString);
        }
        return result;
    }

    /**
     * Same rules for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode readPlaylistModePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeString);
        }
        return result;
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are consulted only when
     * readRepeatModePref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readRepeatModePref();
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same fallback order for the shuffle mode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = readPlaylistModePref();
        if (result == null) {
            if (playlist != null)
                result = playlist.playlistMode;
            else if (audioService != null)
                result = audioService.getPlaylistMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Mode preferences live in this named file, apart from the activity-private preferences that
     * hold the list scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("id.pritafen.laguindiaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    // Make this as close to Toast.show() as possible, but reuse the Toast object.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; setText then swaps in each message.
            if (toast == null)
                toast = Toast.makeText(Audio261768.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Syncs the controls with the player when the seek bar exists. If the service holds this
     * playlist, the bar is enabled and, once prepared, gets the duration as its maximum, the
     * position and both time labels, the progress poller starts while playing, and the drag
     * listener and button state are set. Otherwise the controls return to "0:00", no_track and a
     * disabled bar, and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        if ((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null) {
            boolean gotValidState = false;
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    gotValidState = true;
                    // Once prepared, the status line takes the service's text only when the title
                    // view has not been looked up, there is no status yet or it still shows
                    // no_track, so an error message already shown is kept.
                    seekBar.setEnabled(true);
                    // Set the UI here
                    if (audioService.isPrepared()) {
                        // Set max for seek bar
                        seekBar.setMax(audioService.getDuration());
                        // Set title text to correctly read the current song
                        if (titleView == null || statusText == null ||
                                statusText.equals(getString(R.string.no_track)))
                            setStatusText(audioService.getNowPlayingText());
                        // Set current seek time
                        int cur = audioService.getCurrentPosition();
                        if (cur != -1) {
                            seekBar.setProgress(cur);
                            setCurrentTime(TimeFormatter.format(cur));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        // A duration of -1 shows "0:00" as the total.
                        int end = audioService.getDuration();
                        if (end != -1)
                            setTotalTime(TimeFormatter.format(end));
                        else
                            setTotalTime("0:00");

                        // Reset the timer if needed
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable, 1000 /* milliseconds */);
                    } else
                        seekBar.setProgress(0);
                    // Let's have people seek around on the SeekBar
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
						public void onStopTrackingTouch(SeekBar seekBar) {}

                        @Override
						public void onStartTrackingTouch(SeekBar seekBar) {}

                        // Callback function for when the SeekBar is manipulated
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Manage the seek time
                            if (fromUser && audioService != null) {
                                // Only drags by the user seek; the poller's own setProgress calls
                                // arrive with fromUser false. The label follows the drag even if
                                // the service has moved to another playlist, but then no seek is
                                // sent.
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                // Display the current time we'll skip to
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    });

                    // Make sure we get the correct Play/Pause state
                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
            // Make sure we have things set reasonably
            if (!gotValidState) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Is the service playing our playlist?
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameContent(audioService.getPlaylist());
    }

    // Determine whether this app can write system settings or not
    private boolean canWriteSettings() {
        boolean result;
        // Settings.System.canWrite exists from API 23 (M); earlier releases have no runtime check
        // here, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio261768.this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Counts as telephony unless the phone type is NONE; a null manager also counts as telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null && tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts here, while CacheSyncTask also accepts a read-only mount.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present the action view expands and no replay is needed; without it
     * refreshSpinning is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshSpinning = refreshMenuItem == null;
    }

    /**
     * Collapses the action view if there is one and drops any pending replay.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index holds an item, the
     * item is not a live stream, and telephony exists for ringtones. The first failure shows a
     * long toast and stops; otherwise SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        Intent intent;

        // Is storage here?
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Get the selected audio object
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    // Live streams can't be used
                    if (!item.type.isLiveStream()) {
                        // Ringtones need telephony
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Only the ringtone type needs telephony; notification and alarm
                            // sounds can still be set on a device without it.
                            Toast.makeText(Audio261768.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        intent = new Intent(Audio261768.this, SetRingtoneService.class);
                        intent.putExtra("id.pritafen.laguindiaoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("id.pritafen.laguindiaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("id.pritafen.laguindiaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else
                        Toast.makeText(Audio261768.this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(Audio261768.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(Audio261768.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(Audio261768.this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getTypeLabel(int ringtoneType) {
        int resid = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resid);
    }

    /**
     * Dispatches by view id. Play hands this playlist to the service and starts it at the
     * playlist's current index. Prev and next go to the service when it holds this playlist,
     * otherwise they only move the local index and redraw. Shuffle toggles between its two modes
     * and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The track index defaults to 0 when there is no playlist, and the player type
                    // extra is fixed at 0.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Audio261768.this, audioService.getClass());
                    int itemIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("id.pritafen.laguindiaoffline.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("id.pritafen.laguindiaoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio261768.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio261768.this, audioService.getClass());
                    startService(stopIntent);
                }
			} else if (vid == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio261768.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Nothing plays here; only the highlighted current track changes until play is
                    // pressed.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio261768.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio261768.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio261768.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (vid == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The group id picks the action in onContextItemSelected and the item id carries the playlist
     * position. Play-related groups are numbered from PLAY_BASE, so DOWNLOAD_AND_PLAY is 11 and
     * PLAY is 14; all values must stay distinct.
     */
    static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;

    static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;

    static final int CONTEXT_MENU_GROUP_ID_PLAY_BASE = 10;
    static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = CONTEXT_MENU_GROUP_ID_PLAY_BASE + 1;
    static final int CONTEXT_MENU_GROUP_ID_CACHE_QUEUE = CONTEXT_MENU_GROUP_ID_PLAY_BASE + 2;
    static final int CONTEXT_MENU_GROUP_ID_CACHE_CANCEL = CONTEXT_MENU_GROUP_ID_PLAY_BASE + 3;
    static final int CONTEXT_MENU_GROUP_ID_PLAY = CONTEXT_MENU_GROUP_ID_PLAY_BASE + 4;
    static final int CONTEXT_MENU_GROUP_ID_PLAY_NOW = CONTEXT_MENU_GROUP_ID_PLAY_BASE + 5;
    static final int CONTEXT_MENU_GROUP_ID_PAUSE = CONTEXT_MENU_GROUP_ID_PLAY_BASE + 6;
    static final int CONTEXT_MENU_GROUP_ID_STOP = CONTEXT_MENU_GROUP_ID_PLAY_BASE + 7;
    static final int CONTEXT_MENU_GROUP_ID_RESTART = CONTEXT_MENU_GROUP_ID_PLAY_BASE + 8;
    static final int CONTEXT_MENU_GROUP_ID_CACHE_DELETE = CONTEXT_MENU_GROUP_ID_PLAY_BASE + 9;

    /**
     * Builds the menu for one row with only the actions that apply: track info for a real item,
     * the sound options, play unless this track is playing now, pause, stop and restart for the
     * current non-stopped track, and one download choice for downloadable non-stream items. An
     * invalid position gets no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Create new track info menu item
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneOption && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);

            // Each entry shows only where onContextItemSelected acts on it
            boolean isCurrentTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)
                    && !audioService.isStopped();
            // isPlayingCurrentPlaylist guarantees a non-null service, and short-circuiting
            // dereferences audioService only when isCurrentTrack holds.
            if (!isCurrentTrack || !audioService.isPlaying())
                menu.add(CONTEXT_MENU_GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
            if (isCurrentTrack) {
                if (audioService.isPlaying())
                    menu.add(CONTEXT_MENU_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_GROUP_ID_RESTART, position, 0, R.string.audio_context_menu_restart);
            }
            // An in-progress download with a bound cache service offers cancel, a downloaded file
            // offers delete, and an item in neither state offers download-and-play and plain
            // download; an in-progress item without a bound cache service gets no download entry.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                boolean inProgress = cacheItem.state == CacheItem.CacheItemState.QUEUED
                        || cacheItem.state == CacheItem.CacheItemState.DOWNLOADING;
                if (inProgress && audioCacheService != null)
                    menu.add(CONTEXT_MENU_GROUP_ID_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                else if (cacheItem.downloaded)
                    menu.add(CONTEXT_MENU_GROUP_ID_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                else if (!inProgress) {
                    menu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_GROUP_ID_CACHE_QUEUE, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Returns true for every handled group and defers to the base class for unknown groups or when
     * the id is NO_POSITION.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the playlist position
        int position = item.getItemId();

        Intent intent = null;
        if (position != RecyclerView.NO_POSITION) {
            // Do the right thing depending on what group the option belongs to
            int groupId = item.getGroupId();
            switch (groupId) {
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem tmpItem = playlist.getItem(position);
                    if (tmpItem != null) {
                        pendingItem = tmpItem;
                        showDialog(DIALOG_TRACK_METADATA);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                // Write-settings access is obtained first; requestWriteSettingsAndSetRingtone
                // returns through onActivityResult to the storage step.
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        requestStorageAndSetRingtone(REQUEST_STORAGE_FOR_RINGTONE, position);
                    else
                        requestWriteSettingsAndSetRingtone(REQUEST_STORAGE_FOR_RINGTONE, position);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings())
                        requestStorageAndSetRingtone(REQUEST_STORAGE_FOR_NOTIFICATION, position);
                    else
                        requestWriteSettingsAndSetRingtone(REQUEST_STORAGE_FOR_NOTIFICATION, position);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings())
                        requestStorageAndSetRingtone(REQUEST_STORAGE_FOR_ALARM, position);
                    else
                        requestWriteSettingsAndSetRingtone(REQUEST_STORAGE_FOR_ALARM, position);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SHARE:
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem tmpItem = playlist.getItem(position);
                        if (tmpItem != null) {
                            String listeningText = buildListeningText(tmpItem);
                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to, AppTheme.getTitle(Audio261768.this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else
                            Toast.makeText(Audio261768.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                    } else
                        Toast.makeText(Audio261768.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                // Builds a PendingIntent for AudioService's PLAY action at this position, carrying
                // the playlist id, the manager's action prefix, the title and a nested
                // PendingIntent that reloads the saved playlist, and passes it with the download
                // request. Separate RequestCodes.next() values keep the two PendingIntents from
                // resolving to one existing PendingIntent.
                if (playlist != null) {
                    AudioItem tmpItem = playlist.getItem(position);
                    if (tmpItem != null && tmpItem.isDownloadable() && !tmpItem.type.isLiveStream()) {
                        // Get the code for a service activity
                        int autoplayRequestCode = RequestCodes.next();

                        Playlist pl = playlist;
                        String title = tmpItem.title;

                        // Create the intent to fire when the download is ready to play
                        Intent resultIntent = new Intent("id.pritafen.laguindiaoffline.audio.action.PLAY",
                                null, Audio261768.this, AudioService.class);
                        resultIntent.putExtra("id.pritafen.laguindiaoffline.extra.TRACK_INDEX", position);
                        resultIntent.putExtra("id.pritafen.laguindiaoffline.extra.PLAYER_TYPE", 0);
                        // Also add the playlist info
                        if (pl != null) {
                            resultIntent.putExtra("id.pritafen.laguindiaoffline.extra.PLAYLIST_ID", pl.id);
                        }
                        resultIntent.putExtra("id.pritafen.laguindiaoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio261768_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            resultIntent.putExtra("id.pritafen.laguindiaoffline.extra.TITLE", title);
                        // Also force-load the specified playlist, in case the service gets restarted
                        Intent loadIntent = Audio261768_PlaylistManager.createLoadIntent(Audio261768.this, "Audio261768_playlist.json");
                        resultIntent.putExtra("id.pritafen.laguindiaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio261768.this, RequestCodes.next(), loadIntent, 0));

                        // Put everything into the service start intent
                        PendingIntent autoplayIntent = PendingIntent.getService(Audio261768.this, autoplayRequestCode,
                                resultIntent, 0);

                        // Without a bound cache service the same request goes out as a DOWNLOAD
                        // intent with the autoplay extras.
                        if (autoplayIntent != null) {
                            // Launch the thing
                            if (audioCacheService != null)
                                audioCacheService.download(tmpItem.uri, false, true, autoplayIntent);
                            else {
                                Intent fetchIntent = new Intent("id.pritafen.laguindiaoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                fetchIntent.putExtra("id.pritafen.laguindiaoffline.extra.FROM_URI", tmpItem.uri);
                                fetchIntent.putExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY", true);
                                // Autoplay pending intent
                                fetchIntent.putExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(fetchIntent);
                            }
                            // Send analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio261768.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_CACHE_QUEUE:
                if (playlist != null) {
                    AudioItem tmpItem = playlist.getItem(position);
                    // Queues directly when the cache service is bound, otherwise sends a DOWNLOAD
                    // intent with AUTOPLAY false.
                    if (tmpItem != null && tmpItem.isDownloadable() && !tmpItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                        	audioCacheService.queueDownload(tmpItem.uri);
                        else {
                            intent = new Intent("id.pritafen.laguindiaoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("id.pritafen.laguindiaoffline.extra.FROM_URI", tmpItem.uri);
                            // Don't autoplay
                            intent.putExtra("id.pritafen.laguindiaoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                	}
                }
                break;
            case CONTEXT_MENU_GROUP_ID_CACHE_CANCEL:
                // Needs a bound cache service; the state is read from its cache and the CANCEL
                // intent goes to FileDownloader through the cache service's context, with the URI,
                // the current time and the cache file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem tmpItem = playlist.getItem(position);
                    if (tmpItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = tmpItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            // Only queued or running downloads can be cancelled
                            CacheItem.CacheItemState state = cacheService.cache.getState(uri);
                            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("id.pritafen.laguindiaoffline.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("id.pritafen.laguindiaoffline.extra.FROM_URI", uri);
                                cancelIntent.putExtra("id.pritafen.laguindiaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("id.pritafen.laguindiaoffline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_PLAY:
            case CONTEXT_MENU_GROUP_ID_PLAY_NOW:
                // PLAY and PLAY_NOW both start the chosen track at once.
                playTrack(position);
                // Send analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_ID_PAUSE:
                // Pause and stop act only on the current track of this playlist in the service,
                // after clearing the start position and auto-resume.
                if (audioService != null &&
                    playlist != null &&
                    playlist.hasSameContent(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio261768.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_STOP:
                if (audioService != null &&
                    playlist != null &&
                    playlist.hasSameContent(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio261768.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart on the current track seeks to 0 and clears the stored resume position; on
            // any other track it only clears the resume position, which needs the cache service.
            // The list redraws only if something changed.
            case CONTEXT_MENU_GROUP_ID_RESTART:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.hasSameContent(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        	audioCacheService.setResumePosition(playlist.getUri(position), 0);
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem tmpItem = playlist.getItem(position);
                    if (tmpItem != null) {
                        // Deletes directly when the cache service is bound, otherwise through a
                        // DELETE intent to it.
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(tmpItem.uri);
                        else {
                            intent = new Intent("id.pritafen.laguindiaoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("id.pritafen.laguindiaoffline.extra.FROM_URI", tmpItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Views are looked up on first use, so the setters work in any order; a missing view makes
     * them no-ops.
     */
    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeString);
    }

    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeString);
    }

    /**
     * statusText is stored even when the view is missing, so it still reaches the saved state and
     * the checks in refreshPlaybackUi.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Sets the index on the activity's playlist, then, if the adapter has an item there and the
     * service is bound, hands the playlist to the service and sends the play intent for that
     * position. Without a bound service only the index moves. When no bind has completed, the same
     * intent is also used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // Play the new track, no matter what mode the audio service is in when we call this
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Play for real
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audio261768.this, audioService.getClass());
            playIntent.putExtra("id.pritafen.laguindiaoffline.extra.TRACK_INDEX", position);
            // Start the service if necessary
            startService(playIntent);
            // Whether the service is going or not, the name will probably change
            titleView = null;
            if (!serviceBound) {
                // Bind to the service if we haven't yet
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays into a
     * new empty playlist with the same name onCreate uses, the current modes and this class name
     * as id; the manager saves it afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist from resources
        Intent loadIntent = new Intent("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio261768_PlaylistManager.class);

        // Build an empty playlist with the current settings
        Playlist.Builder builder = new Playlist.Builder(Audio261768.this);
        builder.name = "Audio261768/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Set starting values
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Provide a reference to the locally built playlist
        Audio261768_PlaylistManager.setCurrentPlaylist(builder.build());

        // Here it is
        loadIntent.putExtra("id.pritafen.laguindiaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio261768_track_files);
        loadIntent.putExtra("id.pritafen.laguindiaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio261768_track_titles);
        loadIntent.putExtra("id.pritafen.laguindiaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio261768_track_descriptions);
        loadIntent.putExtra("id.pritafen.laguindiaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio261768_track_types);

        loadIntent.putExtra("id.pritafen.laguindiaoffline.PlaylistManager.extra.FILENAME", "Audio261768_playlist.json");
        // Save the playlist after it's created
        loadIntent.putExtra("id.pritafen.laguindiaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Here we go!
        startService(loadIntent);

        startRefreshSpinner();
    }

    /**
     * Reads the position saved under "listIndex", defaulting to 0.
     */
    private void restoreListScroll() {
        // Scroll back to the saved list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first completely visible row, turning NO_POSITION, as for an empty list, into 0.
     * The playlist state and current index are stored beside it, and commit writes at once.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            // Save this in the preferences
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Also save playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Make sure we don't lose this on app crashes
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll. Auto-start here plays only when the service is stopped, or paused on a different
     * playlist, so an active session is not interrupted; autoPlayTrack and freshStart are cleared
     * either way.
     */
    private void refreshPlaylistView() {
        // We might not have a View to work with yet...
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAlreadyPlaying = playlist.hasSameContent(audioService.getPlaylist());
                // Actually play if necessary
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying))
                    playTrack(autoPlayTrack);
                // Example: the service is paused on this same playlist and autoPlayTrack is 2;
                // nothing plays and the request is dropped.
                autoPlayTrack = -1;
                freshStart = false;
            } else if (freshStart) {
                boolean isAlreadyPlaying = playlist.hasSameContent(audioService.getPlaylist());
                boolean isInPlayablePlaybackState = audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying);
                if (isInPlayablePlaybackState)
                    playTrack(0);
                freshStart = false;
            }
        }
        startCacheSync();
    }

    /**
     * Points the service at pl while trying to keep its playback position. When the service's
     * playlist is a different object that does not equal the activity's field by field, it is
     * replaced only if the contents match, and pl's index is then moved to the track the service
     * plays, found by equals and then by URI ignoring case. The player state is copied into pl.
     */
    private void reconcileServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            // Get the current playlist for service
            Playlist svcPlaylist = audioService.getPlaylist();
            // If there is one, then attempt to reconcile it with the one that was loaded
            if (svcPlaylist != null) {
                Playlist.prepareComparison();
                boolean playlistMatches = false;
                // Is this the same playlist as the one that's loaded?
                if (playlist == svcPlaylist)
                    playlistMatches = true;
                else if (playlist instanceof Playlist) {
                    // The instanceof test is true for any non-null playlist, and the comparison
                    // covers every listed field, including the order.
                    Playlist cp = svcPlaylist;
                    Playlist np = playlist;

                    if (ObjectUtils.equal(cp.name, np.name) &&
                        ObjectUtils.equal(cp.id, np.id) &&
                        ObjectUtils.equal(cp.loadMode, np.loadMode) &&
                        ObjectUtils.equal(cp.folder, np.folder) &&
                        ObjectUtils.equal(cp.playlistMode, np.playlistMode) &&
                        ObjectUtils.equal(cp.timestamp, np.timestamp) &&
                        ObjectUtils.equal(cp.repeatMode, np.repeatMode) &&
                        ObjectUtils.equal(cp.startIndex, np.startIndex) &&
                        ObjectUtils.equal(cp.items, np.items) &&
                        ObjectUtils.equal(cp.order, np.order))
                        playlistMatches = true;
                }
                // When contents differ the method returns early, leaving the service's playlist
                // and start position untouched.
                if (!playlistMatches) {
                    // Only replace the playlist if it has the same content
                    if (!svcPlaylist.hasSameContent(pl))
                        return;
                    int newTrackIdx = svcPlaylist.getCurrentIndex();
                    // If the service's index doesn't point at the track it is playing,
                    // find that track in the loaded playlist.
                    if (newTrackIdx == -1 || !AudioItem.sameItem(svcPlaylist.getItem(newTrackIdx),
                                audioService.getCurrentItem())) {
                        // Example: the service index is -1 but it plays "b.mp3"; if pl holds
                        // "B.MP3" at index 4 and equals finds nothing, pl's index becomes 4.
                        AudioItem tmpItem = audioService.getCurrentItem();
                        newTrackIdx = -1;
                        if (tmpItem != null) {
                            if (pl.items != null) {
                                int size = pl.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (tmpItem.equals(pl.items.get(i))) {
                                        newTrackIdx = i;
                                        break;
                                    }
                                }
                            }
                            if (newTrackIdx == -1) {
                                // Fall back to matching the URI
                                String tmpUri = tmpItem.uri;
                                if (pl.items != null && tmpUri != null) {
                                    int size = pl.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (tmpUri.equalsIgnoreCase(pl.items.get(i).uri)) {
                                            newTrackIdx = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A track that is not found leaves -1, which fails the check and keeps pl's
                    // index as it was.
                    if (pl.isValidIndex(newTrackIdx))
                        pl.setCurrentIndex(newTrackIdx);
                }
                // Put the player state in the new playlist.
                pl.state = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * A non-null receiver is a registered one; onStart creates and registers each, and onStop
     * unregisters and clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED take the manager's current
     * playlist, reapply the saved modes, reconcile with the service, refresh the list and icons,
     * and reattach the service when it had this playlist's content before; LOADED also saves and
     * resyncs the controls. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tells whether the service had no
                // playlist or one with the old playlist's content. Example: a service playing
                // another activity's list is not reattached.
                boolean didHookPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().hasSameContent(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // Set the playlist
                Playlist pl;
                if ((pl = Audio261768_PlaylistManager.getCurrentPlaylist()) != null) {
                    // Pre-populate the playlist data
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // Reconcile service playlist with ours if possible.
                    reconcileServicePlaylist(playlist);
                    // Reconciling first means the list and any auto-start see the index already
                    // moved to the service's track.
                    refreshPlaylistView();
                    // Pop these controls because we reset them
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save the playlist we're using
                    savePlaylistToStorage();
                    // Get the playlist reference updated one more time, if we need to
                    if (didHookPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Our playlist just changed. We'll need to update the UI for it.
                    refreshPlaybackUi();
                    // Make sure we're paused if we should be
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from resources instead
                expandPlaylist();
            } else if ("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean didHookPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().hasSameContent(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // Set the playlist
                Playlist pl;
                if ((pl = Audio261768_PlaylistManager.getCurrentPlaylist()) != null) {
                    // Pre-populate the playlist data
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // Reconcile service playlist with ours if possible.
                    reconcileServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Pop these controls because we reset them
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Get the playlist reference updated one more time, if we need to
                    if (didHookPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpinner();
            } else if ("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing yet
            } else if ("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("id.pritafen.laguindiaoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // is acted on.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
					case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
					default:
						break;
					}
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static holder and asks it to write the
     * JSON file; the PLAYLIST_SAVED reply is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylistToStorage() {
        // Ask the playlist manager to save the playlist
        Intent saveIntent = new Intent("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.action.SAVE",
                null, this, Audio261768_PlaylistManager.class);
        saveIntent.putExtra("id.pritafen.laguindiaoffline.PlaylistManager.extra.FILENAME", "Audio261768_playlist.json");

        // Set the playlist object
        Audio261768_PlaylistManager.setCurrentPlaylist(playlist);

        // Here we go!
        startService(saveIntent);
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores the track-info and refresh
     * state and works out auto-play. It then obtains the playlist through the manager when
     * playlists are expandable, or builds it at once from resources; the manager path is skipped
     * while the manager is already loading. Finally it sets the volume stream, ads and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Audio261768.this);

        // Set the activity title
        setToolbarTitle(R.string.Audio261768_activity_title);

        // Inflate the music controls
        ViewStub controlsView;
        if ((controlsView = (ViewStub)findViewById(R.id.music_controls)) != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            controlsView.setInflatedId(View.NO_ID);
            if (controlsView.inflate() == null)
                controlsView.setVisibility(View.GONE);
        }
        // Grab references to Views in the controls
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Audio261768.this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Audio261768.this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(Audio261768.this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(Audio261768.this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(Audio261768.this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(Audio261768.this);

        // Set up the playlist view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; there is no null check.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppTheme.getId(Audio261768.this);

        // Initialize from bundle
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing track info, which makes the playlist load below
            // pass a maximum age of 0.
            if (pendingItem != null)
                wasShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            // Progress
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh =  savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine if we need to auto-play a track
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a restored activity, or one opened with "fromNotification" true, is not a fresh
        // start; a cold launch is.
        freshStart = savedInstanceState == null && !fromNotification;

        // Load or build the playlist unless the playlist manager is already loading one
        if (!Audio261768_PlaylistManager.isLoading(this)) {
            // The assignment inside the condition records which path was taken, for onStop and
            // onRestart to check later.
            if ((playlistExpandable = Playlist.isExpandable(this))) {
                // Start the process of loading the playlist
                needsRefresh = true;
                // A saved playlist older than one day is not reused.
                startPlaylistLoad(wasShowingTrackInfo ? 0 : Audio261768_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            } else {
                // Build the playlist from the track resources
                Playlist.Builder builder = new Playlist.Builder(Audio261768.this);
                builder.name = "Audio261768/playlist_4";
                builder.state = Playlist.Builder.State.LOADING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio261768_track_files);
                String[] titles = resources.getStringArray(R.array.Audio261768_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio261768_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio261768_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;
                // break loading jumps past the timestamp and LOADED state if the builder state
                // turns CANCELLED. When any array is null or the lengths differ, items stays null
                // and the playlist is still marked loaded; for example 10 files with 9 titles
                // build no items.
                loading: {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED)
                                break loading;
                            String file = files[i];
                            // Each entry in the types array must be an exact AudioItem.Type name.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem audioItem = itemBuilder.build();
                            builder.items.add(audioItem);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.LOADED;
                }
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from preferences so the built playlist starts in the last shuffle and
                // repeat settings.
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is busy; just restore the refresh state
            if (savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this);
            // A manager that is still expanding gets the spinner back, replayed later if the menu
            // is not there yet.
            if (Audio261768_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // Hardware volume keys control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Set up the toolbar color
        applyToolbarColor(-1);
    }

    /**
     * A primaryColor of -1 leaves the background unchanged; the text color is passed on either
     * way, where -1 again selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // Update the toolbar color
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarLayout != null)
                toolbarLayout.setBackgroundColor(toolbarColor);
        }
        // Update the toolbar content
        applyToolbarColor(textColor);
    }

    /**
     * Takes the active tint from textColor, or from the toolbar theme when it is -1, and derives
     * the inactive tint from that theme, keeping it equal to the active one when no toolbar theme
     * is set. Playback buttons, title and time labels get the active tint; shuffle and repeat get
     * the inactive one until their update methods run.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            // No text color given; use the toolbar theme's
            int toolbarThemeId = ThemeUtils.resolveResourceId(Audio261768.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(Audio261768.this, toolbarThemeId));
            }
        } else
            activeColor = textColor;
        inactiveColor = activeColor;
        int compatToolbarThemeId = ThemeUtils.resolveResourceId(Audio261768.this, R.attr.toolbar_theme);
        if (compatToolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(Audio261768.this, compatToolbarThemeId), activeColor);
        }
        // Play
        ImageView internalPlay;
        if ((internalPlay = (ImageView)findViewById(R.id.play)) != null)
            internalPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Pause
        ImageView internalPause;
        if ((internalPause = (ImageView)findViewById(R.id.pause)) != null)
            internalPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Song title
        TextView internalTitle;
        if ((internalTitle = (TextView)findViewById(R.id.track_title)) != null)
            internalTitle.setTextColor(activeColor);
        // Time
        TextView internalTimeCurrent;
        if ((internalTimeCurrent = (TextView)findViewById(R.id.time_current)) != null)
            internalTimeCurrent.setTextColor(activeColor);
        // Previous track
        ImageView internalPrev;
        if ((internalPrev = (ImageView)findViewById(R.id.prev)) != null)
            internalPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Next track
        ImageView internalNext;
        if ((internalNext = (ImageView)findViewById(R.id.next)) != null)
            internalNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle
        ImageView internalShuffleIndicator;
        if ((internalShuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle)) != null)
            internalShuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        // Repeat
        ImageView internalRepeatIndicator;
        if ((internalRepeatIndicator = (ImageView)findViewById(R.id.indicator_repeat)) != null)
            internalRepeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        // Total time
        TextView internalTimeTotal;
        if ((internalTimeTotal = (TextView)findViewById(R.id.time_total)) != null)
            internalTimeTotal.setTextColor(activeColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The position comes from pendingItemPosition, which requestStorageAndSetRingtone filled
        // with the item position. An empty grantResults array, as on an interrupted request, is
        // treated as a denial.
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                break;
            // Other codes go to the base class, yet the pending fields are still cleared below.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending request info
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Decides by canWriteSettings instead of resultCode. With the permission it resumes the stored
     * request at the storage step; otherwise it drops it. The base class still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Continue with the request that needed the permission
                if (pendingRequestCode != -1 && pendingItemPosition != -1)
                    requestStorageAndSetRingtone(pendingRequestCode, pendingItemPosition);
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteSettingsAndSetRingtone(int requestCode, int itemPosition) {
        // As in requestStorageAndSetRingtone; onActivityResult passes both values back unchanged.
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case AlertDialog.BUTTON_POSITIVE: {
                                Intent requestPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app, and
                                // the return arrives in onActivityResult with
                                // REQUEST_SYSTEM_WRITE_SETTINGS_PERMISSION.
                                requestPermissionIntent.setData(Uri.parse("package:id.pritafen.laguindiaoffline"));
                                startActivityForResult(requestPermissionIntent,
                                        REQUEST_SYSTEM_WRITE_SETTINGS_PERMISSION);
                            }
                            break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        );
    }

    /**
     * Pins share to the action bar when enabled, keeps the refresh item only when needsRefresh is
     * set, and replays a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the share action
        if (showShareAction) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                itemShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so their checked
     * state follows changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Handle playlist mode menu
        MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeItem != null) {
            SubMenu playlistModeSubMenu = playlistModeItem.getSubMenu();
            if (playlistModeSubMenu != null) {
                Playlist.ShuffleMode playMode = getPlaylistMode();
                MenuItem itemToSelect = playlistModeSubMenu.findItem(playMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToSelect != null)
                    itemToSelect.setChecked(true);
            }
        }
        // Handle repeat mode menu
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem itemToSelect = repeatModeSubMenu.findItem(repeatModeId);
                if (itemToSelect != null)
                    itemToSelect.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share text comes from the player's now-playing text when it is prepared, else from the
     * playlist's current item, else from the app title. The shuffle items return false after
     * applying the mode, and the repeat items do so only without a playlist, so the base class
     * also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(Audio261768.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share:
            String listeningText = null;
            // Example: now-playing text "Song" with a shareable current item gives the
            // listening_to text for "Song", a space and the URI; a no_track text contributes only
            // the URI.
            if (audioService != null && audioService.isPrepared()) {
                String titleString = audioService.getNowPlayingText();
                if (titleString != null && titleString.length() > 0 && !titleString.equals(getString(R.string.no_track)))
                    listeningText = getString(R.string.listening_to, titleString);
                if (listeningText == null)
                    listeningText = "";
                // Append the item's URI if it should be shared
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningText = buildListeningText(playlist.getCurrentItem());
            }
            if (listeningText == null || listeningText.length() == 0)
                listeningText = getString(R.string.listening_to, AppTheme.getTitle(Audio261768.this, themeId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(intent);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Audio261768.this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        // Saves the scroll first so the rebuilt list can return to it, then re-expands from
        // resources.
        case R.id.refresh:
            saveListScroll();
            expandPlaylist();
            // Send analytics
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            retVal = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            retVal = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                retVal = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                retVal = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                retVal = false;
            break;
        default:
            retVal = false;
        }
        if (!retVal)
            retVal = super.onOptionsItemSelected(item);

        return retVal;
    }

    /**
     * The running flag keeps a second call from posting the task again while the blink is on.
     */
    private void startTimeBlink() {
        if (blinkScheduler != null) {
            if (!blinkScheduler.running) {
                blinkScheduler.handler.postDelayed(blinkScheduler.task, blinkScheduler.delayMillis);
                blinkScheduler.running = true;
            }
        }
    }

    /**
     * Needs currentTimeView; without it the blink is left as it is.
     */
    private void resetTimeBlink() {
        if (blinkScheduler != null && currentTimeView != null) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is taken from the live dialog only while
     * track info is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Pending track info
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastBadStreamUri);
        // Saving track info
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh spinner
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needsRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // State text
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only manager-sourced playlists are refreshed on return: an EXPANDED status rebuilds from
     * resources, SAVED reloads the file with the default age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Decide whether to expand the playlist again or reload the saved one
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio261768_PlaylistManager.readStatus(Audio261768.this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(Audio261768_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type, binds the player with the START action unless a bind is done or
     * pending, binds the cache service, registers the three local receivers once each and
     * refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Find out what type of player to use
        playerType = PodcastPreferences.getPlayerType(this);
        // Set up bindings
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("id.pritafen.laguindiaoffline.audio.action.START", null, Audio261768.this, AudioService.class);
            intent.putExtra("id.pritafen.laguindiaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent intent = new Intent("id.pritafen.laguindiaoffline.AudioCache.action.START", null, Audio261768.this, AudioCacheService.class);
            cacheServiceBound = bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register player broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.laguindiaoffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.laguindiaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.laguindiaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.laguindiaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.laguindiaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Register the ringtone report broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.laguindiaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.laguindiaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.laguindiaoffline.Audio261768.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Make sure UI is correct
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        // Clear this on the way out
        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters the receivers and drops cached control views. The spinner is collapsed
     * so no stale action view remains.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist
        if (playlistExpandable && !Audio261768_PlaylistManager.isSaving(this))
            savePlaylistToStorage();
        // Cancel the cache sync if it's running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service
        // A binding still waiting for its connection is released too
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unregister player broadcast receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the ringtone report broadcast receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Reset any pointers to existing player controls
        titleView = null;
        seekBar = null;
        // Turn off spinner so we don't leak what used to be a valid action item
        stopRefreshSpinner();
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        // Kill any references to prevent leaks
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // The layout must provide the music_controls stub, the recycler list and the ad container
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * A negative position, such as NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        // Send analytics
        getEventName();
        getActivityTitleForAnalytics();
    }
}
