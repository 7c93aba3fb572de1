/*
 * Runs a player screen that lists a playlist of audio tracks with play, pause, stop, skip, shuffle
 * and repeat controls, and a long-tap menu for track info, sharing, downloads and setting a track
 * as ringtone, notification or alarm sound. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers; onStop saves a manager-loaded playlist, unbinds both
 * services and unregisters the receivers. The playlist comes either straight from resource arrays
 * or from Radio104148_PlaylistManager, which hands it back through a static slot plus a broadcast.
 * Activity and audio service share one Playlist object where they can, so index, modes and player
 * state stay in step.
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
import android.support.v4.view.MenuItemCompat;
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
 * Main audio player activity.
 */
public class Radio104148
        extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the showDialog API: onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it or starts work for it every time it is shown. The track info flow
     * shows the progress dialog first and then swaps it for the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Folder path given to each PlaylistBuilder for this screen's playlist, both when the list is
     * built directly in onCreate and for the empty list set before expanding.
     */
    private static final String PLAYLIST_FOLDER = "Radio104148/radio_playlist_472738_260045_104148";
    /**
     * Name of a second cache record file; when the cache service connects, its entries are merged
     * into the selected cache file and the file is removed.
     */
    private static final String CACHE_FILENAME = "Radio104148_cache.dat";

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Status bar color from the last toolbar swatch, also used as the background of the player
     * controls strip; left unchanged while the swatch reports -1.
     */
    private int toolbarColor;

    /**
     * Looked up in onCreate while still -1 and used for the fallback share text.
     */
    int appNameId = -1; // Resource ID for translated version of app name.
    /**
     * Together with permissionRequestItem this parks a context-menu sound action while a
     * permission prompt or the system settings screen is open: the request code (1 ringtone, 2
     * notification, 3 alarm) and the list index. -1 in either field means nothing is pending, and
     * each path that ends the prompt, whether granted, denied or cancelled, resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestItem = -1;
    /**
     * Last text written to the track title view; kept in saved state and compared with the
     * no_track string so a stopped player clears only real titles, not the default message.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the bindService result in onStart and again when the connection arrives; onStop
     * unbinds only while it is true, and a disconnect clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation task; onStop cancels it so it does not keep running after
     * the screen stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Dropped whenever the cache service disconnects.
     */
    private CacheHelper playlistLoader;

    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the binder in the connection callback. It stays non-null after onStop unbinds,
     * and only onDestroy nulls it, so playTrack checks serviceBound to decide whether to bind
     * again.
     */
    private AudioService audioService;
    /**
     * Overwritten from the podcast preferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Replaced wholesale when the playlist manager broadcasts a loaded or expanded list, and
     * swapped for the service's own instance when both are the same playlist, so changes to index
     * and modes reach the service directly.
     */
    private Playlist playlist;          // Currently displayed playlist
    /**
     * Saved as a parcelable in onSaveInstanceState, so after recreation onCreate treats the screen
     * as restoring track info and onPrepareDialog can start the lookup again.
     */
    AudioItem pendingItem;              // Current item for track info task
    /**
     * Cancelled and cleared when the progress dialog is cancelled or the activity is destroyed;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;        // Background task for getting track info.
    /**
     * isNewHtml compares item addresses against it; a live stream whose address equals it gets the
     * empty stream info instead of a new query. Saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;        // Keep from being re-tried if the last one was bad

    // Values restored from saved instance state.
    String trackInfoTitle;
    /**
     * These strings and the scroll offset are what onPrepareDialog writes into the track info
     * dialog; showTrackInfo fills them and they round-trip through the saved instance state so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;           // Scroll position for dialog
    /**
     * Cleared by the dialog's OK and cancel listeners; while true, onSaveInstanceState also
     * records the dialog's scroll position.
     */
    boolean showingTrackInfo;       // Was in the process of showing track info.

    /**
     * Inflated once in onCreateDialog; until then it is null and onPrepareDialog fills nothing.
     */
    private View trackInfoView;

    private MenuItem refreshMenuItem;   // Reference to refresh menu item
    /**
     * Lets startRefreshAnimation be called before the options menu exists: the request is
     * remembered here, saved across recreation, and replayed by onCreateOptionsMenu.
     */
    private boolean refreshPending;     // true if refresh was tapped but no menu item created yet
    private boolean playlistExpandable; // true if playlist is read for some non-ROM source
    private boolean autoPlayFirst;      // Start first track in playlist automatically
    /**
     * Read from the launching intent's AutoPlayTrack extra on a fresh start; reset to -1 once the
     * service connection or refreshAdapter has acted on it.
     */
    private int autoPlayTrack = -1;     // Start given track index in playlist automatically
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist has to
     * come from the playlist manager.
     */
    private boolean needRefreshAction;  // True if need 'Refresh' action line
    private boolean configChanging;     // For determining if onStop is due to config change

    // Setting these flags to false will disable their respective option on the
    // context menu that appears when a track is long tapped.
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareItemEnabled = true;
    /**
     * Controls whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean shareButtonVisible = true;

    /**
     * Views are looked up with findViewById on first use and cached; seekBar and trackTitleView
     * are cleared in onStop, and trackTitleView also in playTrack, so the next use looks them up
     * again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private Toast toast = null;
    /**
     * Icon and text tint for the player controls; applyToolbarColor overwrites both from the
     * toolbar theme or the swatch color.
     */
    private int iconColor = -536870913;
    private int themedColor = -536870913;
    private boolean serviceBound = false;   // True if bound to audio service
    private boolean serviceBindRequested = false;   // True if a bind is pending. We can get multiple onStart() calls while waiting for the bind.
    private boolean blinkVisible = false;   // True if timer has turned blink on
    private int lastRotation = -1;           // Last screen rotation when saved state was written.

    /**
     * Created with the looper of the thread that constructs the activity, so posted runnables run
     * on the UI thread; used to defer dialog work until the current callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connect the controls are refreshed first, then the activity and the service are made
        // to agree on one playlist, and only then is a pending auto-play request honored.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This is always the case now since service is in same process as activity.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handoff, so it changes the controls only when the service
            // already holds this playlist.
            updatePlaybackUi();

            // Start blinking if paused
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Give audio service the current playlist if it doesn't have one.
            // If it does have one and it is the one we're displaying, use the one in the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps the current index and player state
                        // it already has, such as a track still playing across a rotation, instead
                        // of taking them from the newly built list.
                        playlist = servicePlaylist;
                        // playerType and auto-start are set to the same values at each playlist
                        // handoff in this class.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Audio service has no playlist, so we just give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A specific track request wins over autoPlayFirst; both flags are cleared so a
                // later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    // No point in continuing since we are now playing the chosen track.
                    return;
                }

                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    /**
     * Connection to cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This is always the case now since service is in same process as activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Select the file to use for saving cache information.
            audioCacheService.selectFile("audio_cache.dat");
            // Runs after selectFile, so the entries of CACHE_FILENAME are merged into the file
            // just selected.
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The loader belongs with the bound cache service, so it is dropped with the
            // connection.
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible; blinkVisible starts
     * false, so the first tick hides the view. stopBlinking stops the timer and forces the view
     * back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service position and reposts itself every
     * 1000 ms while the service reports playing, so the chain ends by itself once playback stops.
     * A position of -1 means there is none, and the time is reset to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            int posMillisecs;

            if (seekBar != null) {
                posMillisecs = audioService.getPosition();
                if (posMillisecs != -1) {
                    seekBar.setProgress(posMillisecs);
                    setTimeText(TimeFormatter.format(posMillisecs));
                }
                else {
                    // Just reset ui
                    seekBar.setProgress(posMillisecs);
                    setTimeText("0:00");
                }

                // Just check if we are still playing, or go away
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                posMillisecs = audioService.getPosition();
                if (posMillisecs != -1) {
                    setTimeText(TimeFormatter.format(posMillisecs));
                }
                else {
                    // Just reset ui
                    setTimeText("0:00");
                }

                // Just check if we are still playing, or go away
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds a text that can be used to share in social networks.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the text from the item's tags: the title, then whichever of artist, album and
        // year exist, in that order, in parentheses, then a space and the address for remote
        // items. For example title Song, artist Band and year 1955 give Song (Band, 1955). With no
        // title the address alone is used. The result is always wrapped in the listening_to
        // string, also for a null item.
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist    = item.artist;
                String album     = item.album;
                String code      = item.year;

                boolean hasArtist    = (artist     != null && artist.length()     > 0);
                boolean hasAlbum     = (album      != null && album.length()      > 0);
                boolean hasYear      = (code       != null && code.length()       > 0);

                // If any of the tags is defined, the resulting text will have
                // artist, album, date separated by comma and space in that order:
                // 'Title (Artist, Album, 1955)'
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + code;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + code;
                        }
                    }
                    else if (hasYear) {
                        title = title + code;
                    }
                    title = title + ")";
                }

                // Append the address of remote items.
                if (item.hasUrl()) {
                    title += title.length() > 0 ? " " : "";
                    title += item.uri;
                }

                nowPlaying = title;
            }
            else {
                // Untitled items are shared by address only; a null or empty address leaves the
                // text empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs a context-menu sound action once external storage write permission is held. Without it
     * the request is parked in the permission fields and either a rationale dialog or the system
     * prompt is shown; onRequestPermissionsResult finishes the action later. With permission,
     * request codes map to sound types 1 to 1, 2 to 2 and 3 to 4, so an alarm request for index 5
     * becomes setAsSound(5, 4).
     */
    private void setSoundWithPermission(final int requestCode, final int which)
    {
        // Keep track of request code and item position so we can process them after user
        // has a chance to check he allows the permission.
        permissionRequestCode = requestCode;
        permissionRequestItem = which;

        // Make sure we have access to external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Permission not granted. Prompt user and request permission.
            // The system will later call onRequestPermissionsResult() with
            // the result of the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // One listener serves both dialog buttons, so the button id picks
                                // the action; anything but OK drops the parked request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result will come to onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio104148.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear saved action details on cancel.
                                        permissionRequestCode = -1;
                                        permissionRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Clear saved action details on cancel.
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                            }
                        });
                return;
            }

            // No rationale is needed, so the system prompt is shown directly and the parked values
            // wait for its result.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }

        // Map the request code to the sound type.
        int type;
        // Codes other than 1 to 3 do nothing but still clear the parked request below.
        switch (requestCode) {
            case 1:
                setAsSound(which, 1);
                break;

            case 2:
                type = 2;
                setAsSound(which, type);
                break;

            case 3:
                type = 4;
                setAsSound(which, type);
                break;

            default:
                break;
        }

        // Clear saved action details.
        permissionRequestCode = -1;
        permissionRequestItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing how old a saved
     * copy may be: onCreate passes one day (86400000 ms), or 0 while track info is being restored.
     * PlaylistManagerReceiver handles the answer, and PLAYLIST_NOT_LOADED makes it expand the
     * playlist from the resources instead.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent loader = new Intent("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.action.LOAD",
                null,
                this,
                Radio104148_PlaylistManager.class);
        loader.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104148_playlist.json");
        loader.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loader);
    }

    /**
     * Builds a two-button confirm dialog; the same click listener receives both OK and Cancel, and
     * the cancel listener covers dismissal by back press or outside tap.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback)
    {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
    }

    /**
     * Displays track info dialog box with the retrieved info.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clearing the task and pending item first means a later save of instance state no longer
        // records a lookup in progress. The dialog swap itself is posted to the handler so the
        // progress dialog is removed before the info dialog is shown.
        trackInfoTask = null;
        pendingItem = null;

        // Code after this must not run until we are sure the progress screen is on top.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Get rid of the progress popup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo;

                    // StreamInfo.empty() is compared by reference, so only that shared empty
                    // result and null skip the listener details.
                    if (info != null && info != StreamInfo.empty()) {
                        // With stream info, the song title is appended after a blank line, so item
                        // title Station and song Tune give Station, a blank line, then Tune; an
                        // empty song title leaves the item title alone.
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + info.getSongTitle() :
                                item.title;

                        // Format status and populate shoutcast field.
                        shoutcastInfo =
                            getString(info.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // Populate status with track title, there is no shoutcast data
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    // Status, current and unique listeners, peak, maximum and bitrate each sit on
                    // their own line, formatted through string resources; empty for files and
                    // assets.
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // rows for every result shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog once created, and onPrepareDialog copies these
                    // fields into it each time.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the displayed playlist and to the service's playlist, often the same
     * object, then stores it under PLAYLIST_MODE so getShuffleMode returns it on later runs;
     * commit writes synchronously. A toast appears only for a non-empty message, so menu callers
     * passing null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service receives the mode through setRepeatMode and
     * the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The argument means playback is running, so pause should show. It is forced false unless the
     * service holds this playlist, so playback started elsewhere never shows a pause button here;
     * when both buttons exist exactly one of them is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlayVisible)
    {
        // Pause button is shown only while this playlist is playing.
        isPlayVisible = isPlayVisible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null address that differs from lastBadHtml; a null address never counts as
     * new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks whether the cache file with the given name exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        // False without a bound cache service or with a null or empty name; otherwise the service
        // supplies the full path and the file system is checked.
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Used when the app may not modify system settings: parks the request like
     * setSoundWithPermission, explains the need, and on OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult then rechecks canWriteSettings and,
     * if allowed, replays the parked request through setSoundWithPermission.
     */
    private void setSoundWithWriteSettings(final int requestCode, final int which)
    {
        // Keep track of request code and item position so we can process them after user
        // has a chance to check he allows the permission.
        permissionRequestCode = requestCode;
        permissionRequestItem = which;

        // Explain the situation to user then ask for permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result will come to onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear saved action details on cancel.
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear saved action details on cancel.
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                    }
        });
    }

    /**
     * One Toast object is reused, so a new message replaces the text of the one on screen instead
     * of queuing another toast. Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            // Use internal toast object so message disappears as soon as it is time to place
            // another one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Brings the given playlist in line with the playlist of the audio service, then hands it
     * to the audio service.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist)
    {
        // Copies the service's position into a freshly loaded playlist before handing it over. If
        // the service's list is not equal to the displayed one but is the same playlist, the
        // current index is kept when its item still matches the service's current item, else
        // looked up in the loaded list by item and then by address. A service list for another
        // playlist makes the method return without handing anything over; with no service list the
        // loaded one is simply given to the service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Try searching by address in case the item was edited.
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the loaded playlist's own
                    // index in place.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Keep the loaded playlist in the same state as the audio service.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the colors of the player controls. A color of -1 takes the color from the
     * toolbar theme.
     *
     * @param themeColor New color.
     */
    private void applyToolbarColor(int themeColor)
    {
        // Tint for normal state
        if (themeColor == -1) {
            // -1 takes the text color of the toolbar theme; without a toolbar theme attribute
            // iconColor keeps its previous value.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                iconColor = themeColor;
            }
        }
        else {
            // Using the given value for the theme color.
            iconColor = themeColor;
        }

        // Secondary tint for pressed or focused state.
        themedColor = iconColor;
        // themedColor is derived from the toolbar theme's tint for iconColor, and stays equal to
        // iconColor without that theme.
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), iconColor);
        }

        // SRC_IN replaces the color of each opaque icon pixel, so the icons take iconColor
        // whatever their drawn color; the title and time texts get it as text color.
        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        final TextView trackPosition = (TextView)findViewById(R.id.time_current);
        if (trackPosition != null) {
            trackPosition.setTextColor(iconColor);
        }

        final ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones (type 1), that the device has telephony;
     * each failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type and does the saving in the background. The storage and
     * live-stream messages call getSoundTypeName, which accepts only 1, 2 and 4.
     */
    private void setAsSound(int which, int type)
    {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(which)) {
            item = playlist.getItem(which);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Playing live stream can't be saved.
        if (item.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, msg,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones are not allowed on non-phone devices
        if (! isPhoneCapable() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Save file in background service.
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * Looks the time view up on first use and skips quietly if the layout has none.
     */
    private void setTimeText(String formattedTime)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedTime);
        }
    }

    /**
     * For playing the track in the given list index.
     * @param index Index of track to play.
     */
    private void playTrack(int index)
    {
        // The index is set on the playlist before the service receives it, so the play intent and
        // the playlist agree on the current track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Make sure a track is selected
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that index nothing is
        // started.
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // Playback is requested as a service start, so it continues independently of the
            // binding; the track index travels in the extra.
            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
            startService(i);

            // Clear the title view so it gets looked up again.
            trackTitleView = null;

            // Bind now if we aren't bound yet; the connection will update the ui.
            if (! serviceBound) {
                // Reached when audioService survives from a bind that onStop released; binding
                // again with the play intent lets onServiceConnected refresh the controls.
                serviceBindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // With trackTitleView cleared, this reloads the now-playing title from the service.
            updatePlaybackUi();
        }
    }

    /**
     * statusText is written even when the view is missing, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String newTitle)
    {
        // Keep track of title for saved state
        statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Maps the sound type used by setAsSound to a display name: 1 ringtone, 2 notification sound,
     * 4 alarm sound; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Lowercases the fixed word Radio, giving radio_event.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts expanding the playlist in the playlist manager service.
     */
    private void expandPlaylist()
    {
        // Rebuilds the playlist from the resource arrays through the playlist manager service. An
        // empty list with this screen's folder, id, saved shuffle mode and repeat off is placed in
        // the manager's static slot first; the service then receives the four array ids, the
        // playlist file name and the save-after-expanding flag. The refresh animation runs until
        // PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an expanding error.
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio104148_PlaylistManager.class);

        // Build default playlist to show while expanding.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio104148_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio104148_track_files);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio104148_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio104148_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio104148_track_types);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104148_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first call, with this activity as click and context-menu
     * listener, or points the existing one at the current playlist, then scrolls to the index
     * saved by savePlaybackState. Pending auto-play starts only if the service is stopped, or
     * paused on another playlist; while this same playlist is paused, autoPlayTrack 3 is dropped
     * without playing. Requests wait while the playlist or service is missing and are cleared once
     * both exist, whether or not a track started.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio104148));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list scroll position if we have one.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play first track in new list?
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0)  {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else {
                if (!autoPlayFirst) return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Playback mode preferences live in this one private file, separate from the activity
     * preferences that hold the list position and player state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sources in order: the stored PLAYLIST_MODE preference, then the displayed playlist, then the
     * service, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex (0 when no row is fully visible) plus the
     * playlist's player state and current index in the activity's private preferences. Runs in
     * onPause and before a refresh; refreshAdapter reads listIndex back. Nothing is written
     * without a layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            // Remember how far the user scrolled in the list.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);

                    // Save play state of the playlist.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches with the displayed
     * one; control updates and audio broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Needs both the timer and the time view; the view is forced visible because the timer may
     * have stopped with it hidden.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Determines if device is a phone capable or just wifi based.
     * @return true if device is a phone
     */
    private boolean isPhoneCapable() {
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        // Used to hide and refuse the ringtone action.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, the request is kept in refreshPending and onCreateOptionsMenu
     * starts the animation later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the time.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * refreshPending is cleared in every case, so stopping before the menu exists also cancels a
     * deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. For an active service, loads the title
     * only when the title view has not been looked up yet (playTrack clears it to force this),
     * shows the current time, and starts the once-per-second progress updater while playing; an
     * inactive service just shows 0:00. The play and pause buttons then follow the playing state.
     */
    private void updatePlaybackUi()
    {
        if (audioService == null) return;
        if (! isPlayingThisPlaylist()) return;

        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Update time indicator with current position
            int currentTime = audioService.getPosition();
            setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

            // Get things moving only if playing
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE start intent is
     * sent.
     */
    private void savePlaylist()
    {
        Intent loader = new Intent("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.action.SAVE",
                null,
                this,
                Radio104148_PlaylistManager.class);
        loader.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104148_playlist.json");
        Radio104148_PlaylistManager.setLoadedPlaylist(playlist);
        startService(loader);
    }

    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Called when the user selects a track in the list.
     * @param index index of track selected by user.
     */
    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0) return;

        // Default action for any track in the list is to immediately start playing.
        playTrack(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when the user long taps a track in the list. Fills the context menu.
     * @param menu
     * @param index Index of track long tapped by user.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Make sure a track is selected
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The menu group id selects the action and the item id carries the list index, which
            // onContextItemSelected decodes. Track info uses group 6; groups 1 to 4 below are
            // ringtone, notification, alarm and share.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with telephony, matching the refusal in setAsSound.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareItemEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio104148_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called in response to the write settings permission intent.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used when opening the write-settings screen. The grant is rechecked
        // instead of relying on resultCode, and a replay still passes through the storage
        // permission check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestItem != -1) {
                    // Do the action again since we now have permission.
                    setSoundWithPermission(permissionRequestCode, permissionRequestItem);
                }
            }
            else {
                // Clear saved action details.
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the displayed playlist to the service and starts its
     * current index, or 0 without a playlist; pause and stop go straight to the service. Previous
     * and next drive the service only while it holds this playlist, otherwise they just move the
     * displayed selection and redraw the list. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    i.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                    startService(i);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    // Move back in the playlist without playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    // Advance in the playlist without playing.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycle repeat values
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                switch (repeatMode) {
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
                break;
        }
    }

    /**
     * Called from context menu when the user taps a menu action.
     * The group ID determines the menu action, and the item ID is the list index.
     *
     * @param item
     * @return true if event was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 is not a list index, so the superclass handles it.
        int index = item.getItemId();          // List index
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent share = null;
        switch (item.getGroupId()) {
            // Groups 1 to 3 are the sound actions: write-settings access is obtained first when
            // missing, then the storage permission, and both routes end in setAsSound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    }
                    else {
                        setSoundWithWriteSettings(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    }
                    else {
                        setSoundWithWriteSettings(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    }
                    else {
                        setSoundWithWriteSettings(3, index);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareItemEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Falls back to a listening_to text with the app name when the built
                            // text is empty.
                            String nowPlaying = buildNowPlayingText(audioItem);

                            // Fallback
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Get metadata for this item.
                        pendingItem = audioItem;
                        // Only the pending item is recorded here; onPrepareDialog for the progress
                        // dialog starts the actual lookup.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Downloads the item and then plays it. The play request is a PendingIntent for
            // AudioService carrying index, player type, playlist id, playlist manager prefix and
            // title, plus a nested PendingIntent that loads the playlist file first. Each
            // PendingIntent takes its own request code from RequestCodes.next(). Live streams and
            // items that are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Download the track and play it when it is done.
                        int playRequestId = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio104148_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);
                        }

                        // The playlist gets loaded before start of playback.
                        Intent playlistLoadRequest = Radio104148_PlaylistManager.createLoadIntent(this, "Radio104148_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        playlistLoadRequest,
                                        0));

                        PendingIntent requestPlay =
                                PendingIntent.getService(this, playRequestId, playIntent, 0);
                        // Without a play request the download is not started.
                        if (requestPlay == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service starts the download directly; otherwise a DOWNLOAD
                        // start intent carries the address, the autoplay flag and the play
                        // request.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri,
                                    false, true, requestPlay);
                        }
                        else {
                            Intent i = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                            i.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                            i.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", requestPlay);
                            startService(i);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            // Same as the download-and-play case but without a play request.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent i = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        i.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                        i.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                        startService(i);
                        return true;
                    }
                }
                return true;

            // Cancels a running download; needs the bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the current item of this playlist in the service; other
            // indexes are consumed without effect.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                return true;

            // Sets the cache progress for the item's address to 0; for the current item of this
            // playlist the service also resets playback. The list redraws only when something
            // changed and an adapter exists.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needAdapterUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        needAdapterUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        needAdapterUpdate = true;
                    }

                    if (needAdapterUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached file, directly through the bound service or through a DELETE
            // start intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        // Let the cache service delete the file when it starts.
                        Intent i = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        i.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                        startService(i);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only when a group's flag disabled it or sharing built no intent.
        return true;
    }

    /**
     * Sets up the screen, restores saved state, then chooses how the playlist is obtained:
     * directly from resources, through the playlist manager, or by waiting for a manager that is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio104148_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up, since
        // the buttons exist only after inflation.
        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View control = controlsView.inflate();
            if (control == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that the list's own size does not depend on its contents, so content changes do
        // not resize the list view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the state written by onSaveInstanceState; a pending lookup item counts as
        // restoring track info even when the dialog itself was not yet showing.
        if (savedInstanceState != null) {
            // Restore showing dialog state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // Auto-play is read only on a fresh start, so recreation does not repeat it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Initialize playlist
        if (!Radio104148_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager is idle.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio104148_track_types,
                    R.array.Radio104148_track_files);
            // Expandable track resources need the playlist manager: the list then arrives later
            // through PlaylistManagerReceiver, and the refresh action is offered.
            if (playlistExpandable) {
                // Need to start PlaylistManager service to read the current playlist.
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Build the playlist from the resources right now.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from the four arrays with
                // repeat off, the stored shuffle mode and the class name as id, as in
                // expandPlaylist.
                expander.path = PLAYLIST_FOLDER;
                Playlist.PlaylistBuilder loadedExpander = expander.fromResources(this,
                        R.array.Radio104148_track_files,
                        R.array.Radio104148_track_titles,
                        R.array.Radio104148_track_descriptions,
                        R.array.Radio104148_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();

                refreshAdapter();
            }
        }
        else {
            // PlaylistManager is busy loading or expanding the playlist.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio104148_track_types,
                        R.array.Radio104148_track_files);
            }

            // Show progress while the playlist is expanding.
            if (Radio104148_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Tints the controls with the toolbar theme color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Called by showDialog(int) the first time a dialog is shown.
     *
     * @param id
     * @return The created dialog
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its fields
        // and scroll position; the progress dialog's cancel listener stops the running lookup and
        // forgets the pending item so nothing restarts it after rotation.
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progressDialog;
            }
            break;

            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * The share item is pinned to the toolbar or removed; the refresh item is kept only for
     * manager-loaded playlists, and its reference lets the refresh animation expand and collapse
     * its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareButtonVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start progress that was requested before the menu existed.
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup and the blink timer so neither calls into a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Scroll-to-current works only when the service holds this playlist and is active; refresh
     * saves list position and player state before rebuilding the playlist. The shuffle cases leave
     * handled false, so after the mode changes the item is also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (isPlayingThisPlaylist() && audioService.isActive() && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // For active playback the service's now-playing text is used unless it equals the
            // no_track message, followed by the address of a remote item; otherwise the current
            // playlist item is described by buildNowPlayingText.
            case R.id.share:
            {
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    // Append the address of remote items.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fallback
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }

        return true;
    }

    /**
     * Saves list position and player state each time the screen pauses; configChanging is cleared
     * here and set again by onRetainCustomNonConfigurationInstance when the activity is recreated
     * for a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills the track info dialog, or starts getting the track info for the progress dialog.
     *
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while it is flagged as showing and its view exists.
                // Artist, album, year, shoutcast and description each show heading, divider line
                // and text together when the value is non-empty and hide all three otherwise; an
                // empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    // Set values
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Advance scroll to correct position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Chooses a lookup task by item kind and stores it in trackInfoTask so cancel and
                // onDestroy can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried through StreamInfoTask with the item address; when
                    // the address matches lastBadHtml the empty stream info goes straight to
                    // showTrackInfo.
                    if (item.type.isLiveStream()) {
                        // Live streams are queried unless the last query for this address failed.
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            StreamInfoTask.DialogCallback callback = new Radio104148$15(this, item);

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        this.pendingItem = item;
                        TrackInfoCallback callback = new Radio104148$16(this, item);

                        // Asset items open their file descriptor from the app assets, prefixed
                        // with the playlist folder when one is set, so folder tracks and address
                        // a.mp3 give tracks/a.mp3; other items pass their address to FileInfoTask.
                        if (item.isAsset()) {
                            // Local asset file
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Must prepend folder name to get path and filename.
                                String assetPath = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && ! "".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened clears the lookup state, then a
                                // runnable built with the item is posted to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio104148$17(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // Without a pending item a runnable built only with the activity is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Radio104148$18(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when result of permission request is received.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the parked sound actions and map to sound types 1, 2 and 4;
        // an empty or denied result does nothing. Other codes go to the superclass, and the parked
        // request is cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, do the requested action.
                    setAsSound(permissionRequestItem, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, do the requested action.
                    setAsSound(permissionRequestItem, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, do the requested action.
                    setAsSound(permissionRequestItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the permission request code.
        permissionRequestCode = -1;
        permissionRequestItem = -1;
    }

    /**
     * Only for manager-loaded playlists: the stored manager status decides whether to expand again
     * or to reload a saved copy up to one day old. AdHelper is reset first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio104148_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the activity is recreated for a configuration change, so configChanging marks
     * that stop as part of one.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate, including LastBad7Html. The scroll offset is stored
     * only while the dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save item whose track info is being retrieved
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        // Save track info dialog state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info dialog contents
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoDialogBody = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoDialogBody != null) {
                trackInfoScrollY = trackInfoDialogBody.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the receivers, each guarded so repeated
     * starts do not duplicate them, then refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        // The service may still be running from an earlier start, so we only have to bind to it.
        if (! serviceBound && ! serviceBindRequested) {
            // Set before bindService so a second onStart while the connection is pending does not
            // bind twice.
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (! cacheBound) {
            Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes the bindService result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            // Local broadcasts stay inside this app's process; each filter lists the actions its
            // receiver checks.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Covers a service that is already connected from an earlier start, whose connection
        // callback will not run again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Try to save playlist (skipped if manager service is saving or expanding)
        if (playlistExpandable && ! Radio104148_PlaylistManager.isSavingOrExpanding(this)) {
            // Only manager-loaded playlists are saved, and not while the manager is saving or
            // expanding.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending bind is unbound too, which also stops its connection callback from arriving.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear pointers used in updating the ui.
        trackTitleView = null;
        // View references are dropped so the next start looks them up again; the refresh animation
        // is stopped and any deferred start cleared.
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A -1 status color leaves the controls background alone; the highlight color always goes to
     * applyToolbarColor, where -1 means the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int highlightColor)
    {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout bottomLine = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomLine != null) {
                bottomLine.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(highlightColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for messages sent by ringtone background service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {
            super();
        }

        /**
         * Both recognized ringtone service actions return without changing the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * For processing broadcasts from playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {
            super();
        }

        /**
         * Turns playlist manager results into screen state. LOADED and EXPANDED take the list from
         * the manager's static slot, reset repeat to OFF, apply the stored shuffle mode, sync with
         * the service and rebind the adapter; LOADED also saves the list and refreshes controls
         * and blinking. NOT_LOADED triggers an expand, and an expanding error stops the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only update audio service when it has no playlist or has this one.
                boolean needAudioServiceUpdate = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));

                // Put default settings into the new list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getShuffleMode();
                Playlist loaded = Radio104148_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    // needAudioServiceUpdate was decided before this assignment, from the playlist
                    // shown until now; a service playing some other playlist is left alone.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (needAudioServiceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Start blinking again if the player is paused.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needAudioServiceUpdate = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getShuffleMode();
                Playlist loaded = Radio104148_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    if (needAudioServiceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("net.mivorio.dev260045.app472738.Radio104148.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache service messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override public void onReceive(Context context, Intent intent)
        {
            return;
        }
    }

    /**
     * Broadcast receiver for audio service messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
            super();
        }

        /**
         * Mirrors audio service broadcasts into the controls, ignoring every one while the service
         * holds another playlist. State changes update buttons, blinking and title and redraw the
         * list; position broadcasts move the seek bar and time; text changes set the title,
         * blanking it once the player has stopped; errors put the message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore all broadcasts if another playlist is playing.
            if (! isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);   // Show pause button
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Only real titles are cleared; the no_track message stays.
                    case Stopped:
                        // Set position to zero
                        resetSeekBar();
                        updatePlayPauseButtons(false);  // Show play button
                        stopBlinking();

                        // Clear the title if it shows anything but the default message.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);   // Show pause button
                        stopBlinking();
                        break;

                    // Paused blinks the elapsed time; Preparing, Playing and Stopped end the
                    // blink.
                    case Paused:
                        updatePlayPauseButtons(false);  // Show play button
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int posMillisecs = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posMillisecs);
                    setTimeText(TimeFormatter.format(posMillisecs));
                }
                else {
                    int posMillisecs = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(posMillisecs));
                }
            }
            else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    // Provide a reasonable text when we get no text from the player.
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Player has stopped, so clear the title.
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the items in the current playlist up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio104148 activity;

        /**
         * Reconciles the cache service's per-item records with files on disk and with what the
         * service is playing, then redraws the list if anything changed. Saved items lose their
         * saved mark when caching is off or the file is gone; downloaded items become saved when
         * the file exists, else reset to NONE. With the service present, queued items start
         * downloading when auto-download is on, stale PLAYING or STREAMING marks become STOPPED,
         * and the playing item gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean hasChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cachingEnabled = CachePreferences.isCacheEnabled();
                final boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, items are compared against
                    // AudioItem.empty(), so no row counts as playing.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    // isCancelled is checked for each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String cacheKey = item.uri;
                        boolean isPlayingThisItem = item.isSameAs(playingItem);
                        if (activity.audioCacheService.contains(cacheKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                            if (cacheItem.saved) {
                                // A saved item must still have its file.
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    // A saved item with caching turned off loses its saved mark
                                    // even if its file still exists.
                                    activity.audioCacheService.setSaved(cacheKey, false);
                                    hasChanges = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setSaved(cacheKey, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                                hasChanges = true;
                            }

                            CacheItem.CacheState newStatus = cacheItem.state;

                            // Start downloading queued items.
                            if (downloadQueued && newStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            // An item marked as playing that is not the one being played is stopped.
                            else if ((newStatus == CacheItem.CacheState.PLAYING ||
                                    newStatus == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !isPlayingThisItem)) {
                                activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }
                        if (samePlaylist && isPlayingThisItem) {
                            // This is the one being played.
                            CacheItem.CacheState playingStatus;
                            if (activity.audioService.isPlaying()) {
                                playingStatus = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else {
                                // An item that is neither playing nor paused keeps its record
                                // unchanged.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playingStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(cacheKey, playingStatus);
                            hasChanges = true;
                        }
                    }
                }
                else {
                    // Audio service is not running, so nothing is playing.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String cacheKey = item.uri;

                        if (activity.audioCacheService.contains(cacheKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                            if (cacheItem.saved) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setSaved(cacheKey, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setSaved(cacheKey, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                            }
                            hasChanges = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only for a run that was not cancelled, found changes, and still has
            // a list view.
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
