/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls. It drives
 * playback through a bound AudioService and keeps cache records in line through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * Radio104185_PlaylistManager; PlaylistManagerReceiver turns that manager's load, expand and error
 * broadcasts into a new playlist, which syncServicePlaylist attaches to the service. onStart binds
 * both services and registers three local receivers, and onStop undoes all of it, so service
 * references and receivers are valid only between those calls and are null-checked elsewhere.
 * Playback commands go to the service as intents, and its state and position broadcasts update
 * buttons, elapsed time, blinking and rows, but only while the service holds this playlist.
 */
package net.mivorio.dev260045.app472738;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * Activity for playing a collection of audio items.
 */
public class Radio104185 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Appended to the lowercased activity type by getAnalyticsEventName, so the event name comes
     * out as "radio_event".
     */
    private static final String ANALYTICS_EVENT_NAME_SUFFIX = "_event";
    /**
     * Maximum playlist age handed to loadPlaylistFromService when onCreate finds the track info
     * dialog open or its lookup pending, in place of the one-day limit below.
     */
    private static final int LOAD_PLAYLIST_FROM_USER_EVENT_MAX_AGE_MS = 0;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, well within int range; used for the ordinary
     * onCreate load and for the reload onRestart makes after a SAVED status.
     */
    private static final int LOAD_PLAYLIST_FROM_ACTIVITY_CREATE_MAX_AGE_MS = 24 * 60 * 60 * 1000;
    /**
     * Dialog ids for the managed-dialog calls: showDialog and removeDialog pass them, and
     * onCreateDialog and onPrepareDialog switch on them; the progress dialog is swapped for the
     * info dialog once a lookup finishes.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Each of these three codes serves as the permission request code, as the value kept in
     * pendingRingtoneType, and as the selector that prepareRingtoneSet and
     * onRequestPermissionsResult map to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code
     * and then retries the pending sound request.
     */
    private static final int SETTINGS_REQUEST = 50;
    /**
     * These keys name the Bundle entries that onSaveInstanceState writes and onCreate reads back;
     * a key renamed on one side only would silently restore defaults on the other.
     */
    private static final String LAST_BAD_HTML_INSTANCE_STATE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOW_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Read from the launching intent in onCreate only when there is no saved state, so a recreated
     * activity does not start the track again.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    /**
     * Keys in the activity's own getPreferences(0) store, written by savePlaybackPosition;
     * updatePlaylistView reads LIST_INDEX_KEY to scroll back to the saved row.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static boolean ready = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; both share paths pass it to
     * AppInfo.getAppName for their fallback caption.
     */
    int notificationIconId = -1;
    /**
     * Kept from onToolbarSwatchReady when a real color, not -1, arrives, and painted on the player
     * controls background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It survives recreation through the Bundle, and the Stopped
     * and now-playing handlers compare it with the no_track string to decide whether the title
     * stays blank.
     */
    private String statusText;
    /**
     * Set only by the connection callback and cleared in onDestroy; nearly every playback path
     * tests it for null first, because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound marks a live connection and bindRequested a bind still in flight; onStart binds
     * only when both are false, which prevents a second bindService before the callback arrives,
     * and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so they are non-null only while the activity is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Read directly by CacheSyncTask on its worker thread and by the cache menu actions, which
     * fall back to service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again in the connection callback; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Together these carry one sound request through the permission dialog, the settings screen
     * and the permission callback; -1 in either means nothing is pending, and each exit path
     * resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync does not run on past the bindings it reads.
     */
    private Radio104185.CacheSyncTask cacheSyncTask;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than stacking another.
     */
    private Toast toast = null;
    /**
     * Defaults until applyToolbarTint replaces them; the widgets are painted with tintColor, while
     * tintColorAdjusted is recomputed through the toolbar theme alongside it.
     */
    private int tintColor = 0xdfffffff;
    private int tintColorAdjusted = 0xdfffffff;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and are checked again in
     * onContextItemSelected before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar and removing
     * it.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies; it starts false, so the first tick hides the time.
     */
    private boolean titleBlinkState = false;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /* package */ int trackInfoScrollY;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ AudioItem pendingTrackItem;
    /* package */ TrackInfoTask trackInfoLoader;
    /**
     * Compared with a stream's uri by isDifferentFromLastHtml; when they match, the stream lookup
     * is skipped and empty info is shown. It is volatile so a write from another thread is seen at
     * once by the UI thread, and it survives recreation through the Bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need expanding; it selects the
     * service load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and the playlist are both ready;
     * onServiceConnected and updatePlaylistView consume it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; while it is null the refresh
     * indicator methods record the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onCreate uses the restored
     * value to choose the zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread's
     * looper; this is how lookup results reach the dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Replaced as a whole by the load and expand broadcasts or by the resource build in onCreate;
     * after onServiceConnected it may be the very object the audio service plays from, so changes
     * to it reach the service too.
     */
    private Playlist playlist;

    /**
     * Cache helper
     */
    private CacheHelper cacheHelper;

    /**
     * Looked up lazily by the Stopped handler and dropped in onStop; progressUpdater and the
     * position handler branch on whether it is present.
     */
    private SeekBar seekBar;

    /**
     * Found lazily and cached by setCurrentTimeText; the blink timer and the progress updater use
     * only that cached reference.
     */
    private TextView currentTimeView;

    /**
     * Doubles as a flag: updatePlaybackUi rewrites the title only while this is null, so playTrack
     * and onStop null it to force a fresh title.
     */
    private TextView trackTitleView;

    /**
     * Blinks the elapsed time while playback is paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each blink tick. Worked: with state false the time is hidden and state becomes
        // true; the next tick shows it and sets false; the pair repeats until stopBlinking stops
        // the timer and forces the time visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);

                // Alternate blink state for next time
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Cached on first lookup; onCreate attaches this activity as their click listener, and
     * updatePlayControls toggles play and pause so only one of them is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Track index taken from the launch intent, -1 for none; consumed once by onServiceConnected
     * or updatePlaylistView and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the audio service. Its callback is where work that needs the binding waits:
     * UI refresh, resuming the Paused blink, attaching the playlist and auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service whose get() can yield null, which is
            // why the steps below test audioService again. updatePlaybackUi is called only after
            // this assignment, since it does nothing while audioService is null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            /// Now update display
            updatePlaybackUi();

            // Resume blinking time to represent Paused state
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Auto-play?
            if (playlist != null && audioService != null) {
                // Make sure playlist is correctly attached to audio service's current playlist.
                final Playlist activePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty copy of this playlist, so the
                // activity adopts the service's object and both share one current index; it holds
                // a different non-empty list, which is left playing untouched; or it holds
                // nothing, so this playlist is attached.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // This is the current playlist, but is it the right actual list object?
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // recyclerView is set in onCreate, which runs before onStart issues the
                        // bind, so it is present by the time this callback arrives.
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // No active playlist yet, so attach to audio service properly
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track wins over the generic request. Worked: autoPlayTrack 5 plays
                // index 5; with -1 and a pending request, index 0 plays. Both flags are cleared so
                // a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: once bound it selects the shared cache file and then
     * passes the activity's own file to mergeAndDelete, in that order so the selection is in place
     * before the merge call.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio104185_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops cacheHelper, while audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Get text to show for sharing and so forth
     *
     * @param currentItem Current track
     * @return Text representing currently playing track
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        // Builds the caption in pieces. Worked: title "Song", no album, artist "Band", year "1999"
        // gives "Song (Band, 1999)"; a downloadable item then gains a space and its uri. An
        // untitled item falls back to its uri alone, and a null item to "". The result always
        // passes through the listening_to format string.
        String nowPlaying = "";
        if (currentItem != null) {
            final String title = currentItem.title;
            if (title != null && title.length() > 0) {
                final String album = currentItem.album;
                final String artist = currentItem.artist;
                final String year = currentItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    // Album leads when present, then artist and year, each behind ", "; without an
                    // album the artist leads; a year alone stands by itself inside the
                    // parentheses.
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) nowPlaying += ", " + artist;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Only titled items reach this, so an untitled downloadable item shows its uri
                // once, through the branch below.
                if (currentItem.isDownloadable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else {
                final String station = currentItem.uri;
                if (station != null && station.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
        }

        // Formatting happens even for an empty nowPlaying, so the returned text always carries the
        // listening_to wording.
        return getString(R.string.listening_to, nowPlaying);
    }

    private void prepareRingtoneSet(final int requestCode, final int trackIndex) {
        // Stored first so the permission callback, which receives only the request code, can find
        // the track again.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        // Three paths: permission already granted sets the sound at once; a rationale case shows
        // an explanation before requesting; otherwise the system request is made directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        switch (button) {
                                            // OK requests the permission with pendingRingtoneType
                                            // as the code and leaves the pending values in place,
                                            // because onRequestPermissionsResult needs
                                            // pendingTrackIndex.
                                            case Dialog.BUTTON_POSITIVE: {
                                                // Ask for permission
                                                ActivityCompat.requestPermissions(Radio104185.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRingtoneType);
                                                break;
                                            }
                                            // Cancel has no break, so it falls into default and
                                            // clears the pending request, just as dismissing the
                                            // dialog does through the cancel listener.
                                            case Dialog.BUTTON_NEGATIVE: {
                                                // Do nothing -- no permission
                                            }
                                            default: {
                                                pendingRingtoneType = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                            }
                                        }
                                    }
                                }, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already have permission -- proceed to set sound
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Codes outside the three known ones set nothing, but the pending values are still
            // cleared.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Start reading playlist from file and generating items
     *
     * @param maxAgeMillis Maximum age, in milliseconds, before new playlist is generated
     */
    private void loadPlaylistFromService(long maxAgeMillis) {
        // The outcome is one of the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED actions
        // PlaylistManagerReceiver listens for; the latter leads to expandPlaylist.
        final Intent loadIntent = new Intent("net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.action.LOAD",
                null, this, Radio104185_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104185_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The same listener serves both buttons, so callers tell them apart by the button value; a
     * back press or an outside touch reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Replace the progress dialog with the track information dialog.
     *
     * @param trackItem Track for which information is shown.
     * @param result    Stream information, if any
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo result) {
        // Cleared before the post, so onSaveInstanceState no longer records a lookup in progress.
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posted to the handler so the dialog swap runs on the UI thread whichever thread
            // calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss progress dialog
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // Show info dialog
                    setTrackInfo(trackItem, result);
                    // A new result always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * The track info callbacks clear the finished lookup task, as showTrackInfo does.
     */
    void hideTrackInfoProgress() {
        trackInfoLoader = null;
    }

    /**
     * New track information opens at the top, as in showTrackInfo.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info callbacks clear the pending track, as showTrackInfo does.
     */
    void clearTrackInfo() {
        pendingTrackItem = null;
    }

    /**
     * Fill the track information fields from the track and its stream information
     */
    private void setTrackInfo(AudioItem trackItem, StreamInfo streamInfo) {
        String shoutcastText;
        // Compared by reference with StreamInfo.empty(), the marker passed when the lookup was
        // skipped. Worked: song title "Live Set" makes the title the item title, two line
        // separators, then "Live Set"; an empty song title leaves just the item title.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? trackItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : trackItem.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each from its own format string.
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            streamInfo.bitrate)).toString();
        } else {
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections;
        // only title, stream details and description can show.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Update play and pause state
     */
    private void updatePlayControls(boolean playing) {
        // Play and Pause swap only when this activity's playlist is the one attached to the
        // service; a service playing another list still leaves Play showing here.
        final boolean playingThis = playing && isPlayingThisPlaylist();

        /// Configure Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                // Now playing this list, so hide Play
                playButton.setVisibility(View.GONE);
            } else {
                // Show Play because this list isn't playing
                playButton.setVisibility(View.VISIBLE);
            }
        }

        /// Configure Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                // Now playing this list, so show Pause
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Not playing, so hide Pause
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determine whether the supplied value differs from the last bad one
     *
     * @return Return <code>true</code> if the value is non-null and differs from the last bad one
     */
    private boolean isDifferentFromLastHtml(String currentItem) {
        // A null value counts as not different, so a stream without a uri skips the lookup.
        return null != currentItem && !currentItem.equals(lastBadHtml);
    }

    /**
     * Ask the user to allow modifying system settings
     */
    private void showWriteSettingsPermissionDialog(final int requestCode, final int trackIndex) {
        // Stored before the dialog so onActivityResult can retry the same request after the
        // settings screen closes.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Ask for permission by launching Settings activity.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app; its
                                // result returns under SETTINGS_REQUEST.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
                                startActivityForResult(intent, SETTINGS_REQUEST);
                                break;
                            }
                            // Cancel has no break and falls into default, dropping the pending
                            // request; only OK keeps it for onActivityResult.
                            case Dialog.BUTTON_NEGATIVE: {
                                // Do nothing -- no permission
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Briefly show a message in a Toast message. Used to report when the shuffle or
     * repeat settings change.
     *
     * @param toastMessage Message to be shown
     */
    private void showToast(String toastMessage) {
        // Null or empty text shows nothing; the single Toast is created lazily with empty text and
        // then given the message.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio104185.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        // Apply to playlist if specified
        if (playlist != null) {
            // The activity's list and the service's list may be one object; setting both also
            // covers the case where they are separate.
            playlist.shuffleMode = playlistMode;
        }

        // Apply to audio service's playlist if it exists
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;
        }

        // Store playlist mode in preferences
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE so getPlaylistModeSetting can restore it
                // with valueOf; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Show a message, if any
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Notify audio service
        if (audioService != null) {
            // The service is told through its setter, while the activity's list gets the field
            // directly below.
            audioService.setRepeatMode(repeatMode);
        }

        // Apply to playlist if it exists
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Store setting in preferences
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE; the playlist load handlers in this class
                // set repeat to OFF rather than reading it back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a message, if any
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setCurrentTimeText(String formattedTime) {
        // The view is found once and cached; a layout without time_current makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Apply toolbar tint color to UI
     *
     * @param color Color value to be applied to widgets, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTint(int color) {
        // Unassigned tint color?
        if (color == -1) {
            // With -1 the tint is taken from the toolbar theme's text color when that theme
            // attribute resolves; otherwise the previous tintColor stays.
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final int toolbarTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                tintColor = toolbarTint;
            }
        } else {
            // specified tint color
            tintColor = color;
        }
        // The adjusted value starts as the plain tint and is replaced by ThemeUtils.getTintColor
        // when a toolbar theme exists.
        tintColorAdjusted = tintColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColorAdjusted = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), tintColor);
        }

        // Each widget is looked up anew, so controls inflated from the stub in onCreate are tinted
        // too; absent views are skipped.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set an audio item as the ringtone, alarm, or notification sound
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        // Make sure external storage is available
        final String state = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // telephony for ringtones; each failure ends in its own long Toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Make sure item to be set as alarm/ringtone/etc. is media, not stream
                    if (item.type.isLiveStream()) {
                        // Stream
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Media file

                        // If no telephony, don't set ringtone
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Set the item in the background
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The work runs in SetRingtoneService, which receives the item, the
                            // playlist folder and the RingtoneManager type; RINGTONE_SET and ERROR
                            // are the result actions SetRingtoneReceiver registers for.
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Show an error message to explain why media files are not set
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remember and show the status text
     */
    private void setTrackTitle(final String title) {
        // Recorded even when the view is absent, so the text still survives recreation through the
        // Bundle.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Start playing the track at the given index
     */
    private void playTrack(int trackIndex) {
        // The index is set on the playlist before the service is given it, so the service starts
        // from the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is read without a null check, so this must run after onCreate. The item
        // comes from the adapter, and a null item or an unbound service leaves only the index
        // change.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // The play action is started as a service command, and TRACK_INDEX tells the
                // service which track.
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Forces updatePlaybackUi to re-read the now-playing title for the new track.
                trackTitleView = null;

                // Need to wait for service to bind?
                if (!serviceBound) {
                    // Binding here with the play intent covers a tap made before onStart's bind
                    // completed; the connection callback then refreshes the UI.
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Interpret ringtone type as human-readable text
     *
     * @param ringtoneType One of RingtoneManager constants
     * @return Human-readable name of type of ringtone-like sound
     */
    private String getSoundTypeName(int ringtoneType) {
        // Any value other than the three RingtoneManager types throws IllegalArgumentException;
        // every caller in this class passes one of those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Return activity type name as analytics event name
     *
     * @return Event name, in lowercase, consisting of activity type followed by "_event"
     */
    private static String getAnalyticsEventName() {
        // "Radio".toLowerCase() gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + ANALYTICS_EVENT_NAME_SUFFIX;
    }

    /**
     * Ask the playlist manager to expand the playlist from resources
     */
    private void expandPlaylist() {
        // The result comes back as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING; both
        // hide the refresh indicator that this method shows.
        final Intent expandIntent = new Intent("net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio104185_PlaylistManager.class);

        // Create a template playlist for the expand action
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio104185/radio_playlist_472738_260045_104185";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeSetting();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The template is published through this static slot before the service starts, and the
        // expanded list is read back from the same slot with getCurrentPlaylist.
        Radio104185_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays give files, titles, descriptions and track types;
        // SAVE_AFTER_EXPANDING asks for the JSON file to be written afterwards.
        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio104185_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio104185_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio104185_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio104185_track_types);

        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104185_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshIndicator();
    }

    private void updatePlaylistView() {
        // Only take action if recycler view has been initialized
        if (recyclerView == null) {
            // Called from broadcasts as well as onCreate; returning here keeps it from touching
            // the adapter before onCreate has found the view.
            return;
        }

        // Set adapter for recycler view
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls swap in the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio104185));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last spot
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Activity-private preferences, separate from getAppPreferences; 0 is the default when
            // no position has been saved.
            int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play?
        if (playlist != null && audioService != null) {
            // Auto-play here only starts when the service is stopped, or paused on another
            // playlist. Worked: a service that is playing any list, or is paused on this one,
            // drops the request. The flags are cleared either way.
            if (autoPlayTrack >= 0) {
                boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named preferences file, so every activity opening the same name shares the shuffle and
        // repeat settings stored here.
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistModeSetting() {
        // Order: stored preference, then the activity's playlist, then the service, then
        // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode playlistMode = null;
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final String modeName = preferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                playlistMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Save the currently showing item as the spot to return to, and store it in preferences
     */
    private void savePlaybackPosition() {
        // Does nothing before onCreate has made the layout manager.
        if (layoutManager != null) {
            // Get index of first item to view when returning to list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Get preferences so they can be edited
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(Radio104185.LIST_INDEX_KEY, listIndex);
                    // Player state and current index are stored only when a playlist exists;
                    // commit writes synchronously, which suits a call from onPause.
                    if (playlist != null) {
                        editor.putString(Radio104185.PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(Radio104185.CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Tests attachment, not playback: true when the service's list is the same playlist as
        // this one, even while it is stopped or paused.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Determine whether the app may modify system settings
     */
    private boolean canWriteSystemSettings() {
        // Settings.System.canWrite exists from API 23; earlier releases have no such runtime
        // check, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(Radio104185.this);
        } else {
            return true;
        }
    }

    /**
     * Return <code>true</code> if device supports telephony -- typically a mobile device --
     * and <code>false</code> if not, as in only supporting WiFi.
     *
     * @return <code>true</code> if device has a phone, <code>false</code> if not
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final boolean telephonyExists;
        // A null manager counts as a phone so the ringtone option stays available;
        // PHONE_TYPE_NONE, as on a Wi-Fi-only device, counts as none.
        if (telephonyManager == null) {
            telephonyExists = true; // Just assume it has a phone so app can proceed
        } else {
            telephonyExists = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephonyExists;
    }

    /**
     * Determine whether the cached file with the given name exists
     */
    private boolean isCachedFilePresent(String fileName) {
        // Needs the cache service bound and a non-empty name; it is called from CacheSyncTask's
        // worker thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Periodically update the displays for elapsed time and seek bar, as long as
     * audio service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run shows the position and posts itself again after 1000 ms only while playing,
            // so the loop ends by itself at pause or stop. A position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    // Update position so user will see seek bar move
                    final int trackTimeMs = audioService.getPosition();
                    if (trackTimeMs != -1) {
                        seekBar.setProgress(trackTimeMs);
                        setCurrentTimeText(TimeFormatter.format(trackTimeMs));
                    } else {
                        seekBar.setProgress(trackTimeMs);
                        setCurrentTimeText("0:00");
                    }

                    // Wait for next marker, a second away
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar, or the time view in the other branch,
                        // queues the next run on that view's handler.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Update position so user will see time elapsing
                    final int trackTimeMs = audioService.getPosition();
                    if (trackTimeMs != -1) {
                        setCurrentTimeText(TimeFormatter.format(trackTimeMs));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // Wait for next marker, a second away
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Show the refresh progress action
     */
    private void showRefreshIndicator() {
        // Before the menu exists, the request is stored and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide the refresh progress action
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases so a later onCreateOptionsMenu does not restart the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Attach the given playlist to the audio service, carrying over the current track and state
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Worked cases: the service has no list, so loadedPlaylist is simply attached; it has
        // another playlist altogether, so this returns without attaching; it has this playlist as
        // a different object, so the current track and state carry over before attaching.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Both callers pass the playlist field itself, so this compares the service's list
                // with the newly loaded one; when they are equal, only the state copy below
                // applies.
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service list's index is reused on the loaded list while it still points
                    // at the service's current item; otherwise the item is sought by equality and
                    // then by uri. Worked: index 4 now holds another item and the playing uri sits
                    // at 7 in the new list, so 7 becomes current.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find item currently playing in the audio service's playlist
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's playback state, so rows can show it at once.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stop blinking the elapsed time and make it visible
     */
    private void stopBlinking() {
        // Stopping the timer can leave the time hidden mid-blink, so it is made visible
        // explicitly.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart through LocalBroadcastManager, which delivers on the main thread, so
     * the handlers below can touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are ignored, as are all broadcasts while the
            // service is unbound.
            final String action = intent.getAction();

            // Only take action if this is a broadcast about the playlist active in this activity
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                    // Update state
                    final String name = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws on an
                    // unknown name and on null.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

                    switch (state) {
                        case Stopped: {
                            // Move counter to start
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);

                            // Terminate blinking to represent Stopped state
                            stopBlinking();

                            // Remove name of media from display (but only if it wasn't set to text)
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // The title is blanked on stop, except when it shows the no_track
                                // text, which is kept.
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Preparing: {
                            // Show name of next media during prepare
                            if (audioService != null) {
                                // Preparing shows the next track's title and the Pause button
                                // before sound starts, and resets the time to the start.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);

                            // Non-blink while preparing
                            stopBlinking();

                            // Move counter to start
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayControls(true);

                            // Non-blink while playing
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            // Paused shows Play again and starts the blink so the frozen time
                            // flashes.
                            updatePlayControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Update views
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws all rows, since any row may reflect the play
                    // state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update time
                    if (seekBar != null) {
                        // Without the extra, the position defaults to 0 and the time reads as the
                        // start.
                        final int timeMs = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(timeMs);
                        setCurrentTimeText(TimeFormatter.format(timeMs));
                    } else {
                        final int timeMs = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(timeMs));
                    }
                } else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update title
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, new text is
                    // suppressed unless the current title is null or no_track, so a title blanked
                    // on stop stays blank.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Do not apply now playing text when blanked out due to Stopped state
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
                    // Notification of track which could not be played due to some error
                    final String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                    // Only the ERROR action reaches this branch; TRACK_CHANGED, though registered,
                    // changes nothing. A null message leaves the title as it is.
                    if (nowPlayingText != null) {
                        setTrackTitle(nowPlayingText);
                    }
                }
            }
        }
    }

    /**
     * Task to sync state of cached files with the currently showing playlist, if any
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the activity's playlist
         * and services through it.
         */
        Radio104185 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on the task's worker thread and reads the activity's fields directly; each loop
            // stops early once cancel has been called. The returned flag tells onPostExecute
            // whether any cache record changed.
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.audioCacheService != null) {
                // With cache reading off, every saved file counts as absent in the checks below.
                boolean canReadFiles = CachePreferences.isCacheEnabled();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Audio service is running and so may or may not be relevant to this activity
                    final boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Look at every item in the list
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            final boolean current = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // Worked: a SAVED entry whose file is gone becomes unsaved; a
                                // DOWNLOADED entry becomes SAVED if its file exists, otherwise
                                // NONE. Each such change sets changed.
                                if (cacheItem.saved) {
                                    // Is SAVED, but file may be gone
                                    if (!(canReadFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Still present -- mark as SAVED
                                        activity.audioCacheService.setSaved(key, true);
                                    } else {
                                        // Gone -- mark as NONE
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Check download state to correct out-of-synch problems
                                final CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries are requested again when auto-download is on and
                                // the item is a downloadable file, not a live stream. PLAYING or
                                // STREAMING marks on any track that is not the service's current
                                // one are reset to STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Item is media file, not audio stream
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !current)) {
                                    // Not the current track, so cancel the streaming or playing state
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Current track reflects the true play state
                            if (currentPlaylist && current) {
                                // The current track's entry is set from the service itself:
                                // STREAMING or PLAYING while playing, PAUSED while paused,
                                // untouched when stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service isn't active at this time
                    int playlistSize = activity.playlist.size();
                    // With no service, only the file checks apply and play-state marks are left as
                    // they are.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.saved) {
                                    // Is SAVED, so verify that file is still there
                                    if (!(canReadFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed for AsyncTask's Object result; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the list is redrawn only when something changed and the task
            // was not cancelled in the meantime.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the manager's loaded, not loaded, saved, expanded and error
     * broadcasts; PLAYLIST_SAVED matches no branch below.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the previous playlist: true when the service has no list or holds the old one.
                boolean reset = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The new list's repeat mode is forced to OFF and its shuffle mode taken from the
                // stored setting.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistModeSetting();
                Playlist loadedPlaylist = Radio104185_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Adjust playlist so state is correct
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // Only the load path saves straight away; the expand path leaves saving to the
                    // SAVE_AFTER_EXPANDING extra.
                    savePlaylist();

                    // Notify audio service
                    if (reset) {
                        // syncServicePlaylist may already have attached the list; this attaches it
                        // again where the service held nothing or the old list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a load, the controls and the Paused blink are brought into line with
                    // the service.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is built again from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reset = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistModeSetting();
                Playlist loadedPlaylist = Radio104185_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Adjust playlist so state is correct
                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    // Notify audio service
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even when no playlist came back, so the spinner does not wait on a result
                // that has already arrived.
                hideRefreshIndicator();
            } else if (!"net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra is parsed by name; only ERROR_EXPANDING ends the refresh
                    // spinner, while load and save errors change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop refresh animating
                            hideRefreshIndicator();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            // Ignore all other states
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout must provide the views onCreate looks up, among them recycler, which is used
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the "material" key, whether a parent activity is
        // reachable.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio104185_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
        // -1 means no toolbar color, so the controls keep their background; the tint is passed on
        // even when -1, which makes applyToolbarTint read it from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout audioControlsBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsBackground != null) {
                audioControlsBackground.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply tint to buttons and so forth
        applyToolbarTint(tintColor);
    }

    /**
     * Order matters: broadcast manager and views first, then saved state, then the launch intent's
     * auto-play, then the playlist load or build, and the tint last so every inflated view picks
     * it up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Always call super
        super.onCreate(savedInstanceState);

        // Create a broadcast manager for local communications
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity label
        setToolbarTitle(R.string.Radio104185_activity_title);

        // Inflate player controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(-1), which is View.NO_ID, lets the inflated view keep its own id from
            // radio_controls; a failed inflate hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // Each button routes to onClick, which tells them apart by view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (notificationIconId == -1) {
            // Filled only once; a value already set before onCreate is kept.
            this.notificationIconId = AppInfo.getAppNameResId(this);
        }

        // Get old state, if exists
        boolean pendingDetailsShowing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // A dialog open at save time, or a lookup that was still running, both count as
            // details showing; that picks the zero maximum age below.
            pendingDetailsShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_INSTANCE_STATE);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                pendingDetailsShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // Default 0 opens the dialog at its top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SHOW_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Can handle auto-play track?
        Intent intent = getIntent();
        // Read only on a fresh start; after recreation a saved state exists and the track does not
        // play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            boolean fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Ask service for playlist if not done yet
        autoPlayPending = false;
        // A load or expand already running is not started twice; its broadcast will deliver the
        // playlist.
        if (!Radio104185_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if expandable
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio104185_track_types, R.array.Radio104185_track_files);
            if (this.playlistExpandable) {
                // Expandable, so get list from file, expanding if needed
                needRefreshAction = true;
                // Worked: details showing gives 0; otherwise 86,400,000 ms, one day.
                final long MAX_AGE = pendingDetailsShowing || showingTrackInfo
                        ? LOAD_PLAYLIST_FROM_USER_EVENT_MAX_AGE_MS
                        : LOAD_PLAYLIST_FROM_ACTIVITY_CREATE_MAX_AGE_MS;
                loadPlaylistFromService(MAX_AGE);
            } else {
                // Not expandable, so build the list right now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without a refresh item.
                builder.path = "Radio104185/radio_playlist_472738_260045_104185";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio104185_track_files, R.array.Radio104185_track_titles, R.array.Radio104185_track_descriptions, R.array.Radio104185_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistModeSetting();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = Radio104185.this.getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // Is loading or expanding already, although this activity is new
            if (savedInstanceState == null) {
                // Show refresh if it should
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio104185_track_types, R.array.Radio104185_track_files);
                // Only a fresh start recomputes expandability here; after recreation the restored
                // values stand.
                needRefreshAction = playlistExpandable;
            }

            // But show the refresh spinner if it is busy expanding
            if (Radio104185_PlaylistManager.isExpanding(this)) {
                // The spinner shows only while expanding, not while a plain load runs.
                showRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad support
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Remember the rotation
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Rotation is recorded only when a default display is available.
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        /// Set tint -- do last to pick up anything not yet assigned
        applyToolbarTint(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position on every pause, so the next updatePlaylistView can scroll back to
     * it.
     */
    @Override
    protected void onPause() {
        // Always call superclass
        super.onPause();

        // Save state
        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Binds both services and registers the three receivers, then refreshes title, time and
     * buttons from a service that may already be bound.
     */
    @Override
    protected void onStart() {
        // Always call superclass
        super.onStart();

        // Player type is refreshed from preferences on every start.
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service so we can use it when running
        if (!serviceBound && !bindRequested) {
            // The bind uses the START action with PLAYER_TYPE 3; BIND_AUTO_CREATE creates the
            // service if needed, and the result arrives in audioServiceConnection.
            bindRequested = true;
            Intent bindIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            // bindService returns false when the bind cannot be made, leaving cacheBound false so
            // onStop does not unbind.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for audio service broadcasts
        if (audioServiceReceiver == null) {
            // The filter lists the five audio service broadcasts the receiver switches on;
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receive results of "Set as Ringtone" job
        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService arrive on these two actions.
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receive results of loading or expanding playlist
        if (playlistReceiver == null) {
            // Five PlaylistManager broadcasts: loaded, not loaded, saved, expanded and error.
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update text in case the view was rotated while running in the background
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Always call superclass
        super.onStop();

        // Expandable playlists are saved on stop unless the manager reports a save or expand in
        // progress.
        if (playlistExpandable && !Radio104185_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the worker, and a cancelled task skips onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind so service doesn't linger
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind still in flight; both flags reset so onStart binds
            // afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Stop receiving updates
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled so onStart registers a new one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release views
        trackTitleView = null;
        // Views are dropped so the lazy lookups run again after a restart; the title view's reset
        // also makes updatePlaybackUi rewrite the title.
        seekBar = null;

        hideRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it does not report to a destroyed activity; the service
        // reference is dropped before super runs.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call superclass
        super.onSaveInstanceState(savedInstanceState);

        // Remember track info that was being worked on
        if (this.pendingTrackItem != null) {
            // Stored only while a lookup is running; onCreate treats its presence as details
            // showing.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML_INSTANCE_STATE, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo) {
            // Save scroll position
            if (trackInfoView != null) {
                // The scroll offset is saved only when the dialog view has its scroll view;
                // otherwise onCreate falls back to 0.
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(SHOW_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Update the UI to reflect the state of the playback service
     */
    private void updatePlaybackUi() {
        // Nothing changes while the service is unbound or attached to another list.
        if (audioService != null && isPlayingThisPlaylist()) {
            // Update current track title and elapsed time
            if (audioService.isActive()) {
                // The title is rewritten only while trackTitleView is null, so a title set by
                // broadcasts is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int trackTimeMs = audioService.getPosition();
                if (trackTimeMs != -1) {
                    setCurrentTimeText(TimeFormatter.format(trackTimeMs));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Starts the progress loop one second from now when playing; progressUpdater keeps
                // it going.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Update play and pause buttons
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Show context menu for a track item.
     *
     * @param menu     Context menu to fill
     * @param position Position within item list
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the position;
        // onContextItemSelected decodes both. Track info (group 6) needs a real item, and ringtone
        // (group 1) also needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Continue setting a sound once the user has answered the permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type; grantResults is empty when the request was
        // cancelled. The pending values are cleared whatever the outcome.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and starts at its current index, or 0 with no
        // playlist; pause and stop go to the service whichever list it holds.
        if (view != null) {
            final int id = view.getId();

            // Handle player buttons
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    final String event = getAnalyticsEventName();
                    final String detail = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When attached, previous and next go to the service; otherwise only this list's
                // index moves and the rows redraw, without playing.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it to
                // SEQUENTIAL.
                final Playlist.ShuffleMode currentShuffleMode = getPlaylistModeSetting();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn on shuffle as a playlist mode
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn off shuffle as a playlist mode
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist or mode
                // counts as OFF.
                final Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        // Handle normal click to play
        playTrack(index);
        String event = getAnalyticsEventName();
        String detail = getActivityTitleForAnalytics();
    }

    /**
     * Create the options menu and configure it according to the current state.
     *
     * @param menu Menu space in which to create options
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get refresh state
        if (needRefreshAction) {
            // The refresh item is kept only for expandable playlists; holding its reference lets a
            // spinner request made earlier start now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same layout onCreate used.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track position set in onCreateItemContextMenu; -1 goes straight to
        // super.
        final int trackIndex = menuItem.getItemId();
        final int groupId = menuItem.getGroupId();

        if (trackIndex != -1) {
            Intent sendIntent = null;
            switch (groupId) {
                // Sound items check the write-settings right first; without it the settings dialog
                // runs, and prepareRingtoneSet follows from onActivityResult.
                case 1: {
                    // Set as Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSystemSettings()) {
                            prepareRingtoneSet(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                        } else {
                            // Request permission to modify system settings
                            showWriteSettingsPermissionDialog(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    // Every listed group ends in true, through its own return or through this
                    // break; only unlisted groups and -1 reach super.
                    break;
                }
                case 2: {
                    // Set as Notification Sound
                    if (notificationAllowed) {
                        if (canWriteSystemSettings()) {
                            prepareRingtoneSet(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            showWriteSettingsPermissionDialog(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    // Set as Alarm Sound
                    if (alarmAllowed) {
                        if (canWriteSystemSettings()) {
                            prepareRingtoneSet(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex);
                        } else {
                            showWriteSettingsPermissionDialog(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, trackIndex);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    // Send as Text
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String nowPlaying = buildNowPlayingText(item);
                                // Falls back to the app name only when the formatted caption is
                                // empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, notificationIconId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Show progress dialog
                            pendingTrackItem = item;
                            // onPrepareDialog for the progress dialog reads pendingTrackItem to
                            // start the lookup, so it is set before this call.
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                }

                case 11: { // Play cached track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // the play and load intents are not merged with earlier ones that
                            // match them.
                            int requestCode = RequestCodes.next();
                            Playlist templateToCopy = playlist;
                            String title = item.title;
                            Intent intent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                            if (templateToCopy != null) {
                                intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", templateToCopy.id);
                            }

                            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio104185_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);
                            }

                            final Intent loadIntent = Radio104185_PlaylistManager.createLoadIntent(this, "Radio104185_playlist.json");
                            // The service receives a PendingIntent that reloads the playlist from
                            // its JSON file, and the play intent itself is wrapped below for
                            // firing after the download.
                            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    // Prepare intent to start cache download service
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                String event = getAnalyticsEventName();
                                String detail = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: { // Download track for playing later
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Same download request as above, but nothing plays when it finishes.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel pending download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: { // Play uncached track
                    // Both groups start the track through playTrack, as a row tap does.
                    playTrack(trackIndex);

                    String event = getAnalyticsEventName();
                    String detail = getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // Pause item
                    // Acts only when the chosen row is the current track of the list attached to
                    // the service.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: { // Stop playing item
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: { // Release the player if this is the current track, and reset cache progress
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // The current track also has its player released; in both branches the
                        // cache progress for its url returns to 0, which for other tracks needs
                        // the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                }
                case 19: { // Delete cached file immediately
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Deleted directly when bound, otherwise through a DELETE intent to
                            // the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Handle a selection from the options menu.
     *
     * @param item Selected item
     * @return <code>true</code> if the option was handled, otherwise the result of the superclass
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything left false is offered to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                // Repeat mode of Off
                if (playlist != null) {
                    // Repeat items need a playlist; without one they fall to the superclass.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat mode of repeating one song
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat mode of repeating all songs
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle mode of Sequential -- off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items apply the mode and still pass to the superclass, since handled is
                // false.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                // Shuffle mode of Shuffle -- on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                // Stop playing
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.share: {
                // Prepare a caption describing the current audio item
                String nowPlaying = "";
                // Worked: an active service with now-playing text "Song" gives
                // listening_to("Song"), plus a space and the uri when the item is downloadable;
                // with an idle service the playlist's current item is used; empty text falls back
                // to the app name.
                if (audioService != null && audioService.isActive()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        // Add the address of the item
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, notificationIconId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls only when this list is attached and active, putting the current row at
                // the top.
                if (isPlayingThisPlaylist() && audioService.isActive() && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh: {
                // The position is saved first so updatePlaylistView can scroll back once the
                // expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                String event = getAnalyticsEventName();
                String detail = getActivityTitleForAnalytics();
                break;
            }
            default: {
                // Send to super-classes
                handled = false;

                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Listen for result of requesting permission to modify system settings
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen retries the pending request when the right was
        // granted; otherwise the request is dropped.
        if (requestCode == SETTINGS_REQUEST) {
            if (canWriteSystemSettings()) {
                // Try set ringtone again
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    prepareRingtoneSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // User denied request to modify system settings
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        // Always call super
        super.onRestart();

        // Only expandable playlists are reloaded: EXPANDED status expands again, SAVED reloads the
        // file under the one-day limit, and other statuses leave the list as is.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio104185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload from the latest save if it is recent enough
                final long MAX_AGE = LOAD_PLAYLIST_FROM_ACTIVITY_CREATE_MAX_AGE_MS;
                loadPlaylistFromService(MAX_AGE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Inflated with no parent because the AlertDialog hosts it; the reference is kept
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both end the showing state, so it is not restored
                                // after recreation.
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
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog cancels the lookup and removes its dialog, so
                // the next request builds a fresh one; nothing happens when no lookup is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Terminate task and clear pending request
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing: the info dialog is refilled from the trackInfo fields, and the
        // progress dialog starts a new lookup.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    // Set text
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows track_has_no_title.
                        titleTextView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle);
                    }

                    //
                    // Artist
                    //
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of a section show together when it has text and
                    // hide together when not; the four sections after this one follow the same
                    // pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // This track has an artist, so show heading and value
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // This track has no artist, so hide the heading and value
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    //
                    // Album
                    //
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    //
                    // Year
                    //
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    //
                    // Shoutcast
                    //
                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    //
                    // Description
                    //
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, once the content
                                // height is known; only the description branch restores the
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams use StreamInfoTask with the stream callback; a uri equal to
                    // lastBadHtml skips the lookup and shows empty info straight away.
                    if (trackItem.type.isLiveStream()) {
                        // Streams provide numeric information and text representing what is
                        // currently playing on the stream.
                        if (isDifferentFromLastHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;

                            // Start stream metadata loader
                            final StreamInfoTask streamTask = new StreamInfoTask(new Radio104185StreamInfoCallback(this, trackItem));
                            trackInfoLoader = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        } else {
                            // Skip getting station info because it was last bad
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        // Files use the track callback; assets are opened through the
                        // AssetManager, other files by their uri.
                        pendingTrackItem = trackItem;

                        final TrackInfoCallback callback = new Radio104185TrackInfoCallback(this, trackItem);

                        if (trackItem.isAsset()) {
                            // Start asset loader
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoLoader = assetTask;
                            try {
                                final String basePath = trackItem.uri;
                                final String extendedPath = playlist != null ? playlist.folder : null;
                                // Worked: folder "music" and uri "song.mp3" give "music/song.mp3";
                                // a null or empty folder leaves "song.mp3".
                                final String folder = extendedPath != null && !"".equals(extendedPath) ? extendedPath + "/" + basePath : basePath;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(folder)});
                            } catch (IOException e) {
                                // Failing to open the asset ends the lookup at once: state is
                                // cleared, the progress dialog removed and a short error Toast
                                // shown, all posted to the UI thread.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss progress dialog
                                            if (getParent() == null) {
                                                // An activity embedded in a parent has its managed
                                                // dialogs removed through the parent.
                                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            } else {
                                                getParent().removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            }

                                            Toast.makeText(Radio104185.this, R.string.error_could_not_get_file_information, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Start file loader
                            final FileInfoTask fileTask = new FileInfoTask(callback);
                            trackInfoLoader = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item the dialog is removed and the failure reported.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss progress dialog
                                if (getParent() == null) {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                } else {
                                    getParent().removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                }

                                Toast.makeText(Radio104185.this, R.string.error_could_not_get_selected_track_information, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Save playlist when activity stops
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("net.mivorio.dev260045.app472738.Radio104185.PlaylistManager.action.SAVE",
                null, this, Radio104185_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104185_playlist.json");
        // Published through setCurrentPlaylist, the same static slot expandPlaylist uses, before
        // the SAVE intent starts the manager.
        Radio104185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
