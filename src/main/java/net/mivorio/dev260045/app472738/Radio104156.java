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
 * The activity passes itself to the PlaylistAdapter constructor in refreshList for the row click
 * and context-menu callbacks, and it is the click listener for the play, pause and stop buttons
 * that onCreate wires up.
 */
public class Radio104156 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Group ids for the per-row context menu. onCreateItemContextMenu adds each entry with its
     * group id and with the row position as the item id. onContextItemSelected switches on the
     * group and reads the position back from getItemId.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Request code for the system write-settings page. onActivityResult matches on it to resume a
     * ringtone request that was waiting for that access.
     */
    private static final int REQUEST_CODE_ENABLE_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs. onCreateDialog creates them and onPrepareDialog fills them each
     * time they are shown. DIALOG_GETTING_TRACK_INFO is the progress dialog shown while the info
     * query runs, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Storage-permission request codes, also kept in permissionRequestType. The same value is
     * passed to requestPermissions, so onRequestPermissionsResult can tell whether to set a
     * ringtone, a notification sound or an alarm sound.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;

    /**
     * Background color taken from the palette swatch in onToolbarSwatchReady and applied to the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * True when the track arrays can be expanded by the playlist manager. It is set in onCreate
     * and saved in instance state, and onStop and onRestart check it before saving or reloading
     * the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Checked together with autoPlayTrack in onServiceConnected and refreshList, which clear it
     * once handled; when it is set and no track index is given, track 0 is played.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set whenever bindService is called for the audio service and cleared only in onStop. This
     * keeps onStart from binding a second time while a connection is still outstanding, and lets
     * onStop unbind even before onServiceConnected has arrived.
     */
    private boolean serviceBinding = false;

    /**
     * Layout manager of the track list. savePosition reads the first fully visible row from it,
     * refreshList scrolls back to that row, and the go-to-current-track action scrolls to the
     * playing row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item exists only while refreshNeeded is set. refreshInProgress remembers a
     * spinner request made before the menu was built, so onCreateOptionsMenu can start the spinner
     * once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver with a freshly loaded one; each time, the adapter is
     * pointed at the new object.
     */
    private Playlist playlist;
    /**
     * Background pass that reconciles cache entries with files on disk and with playback state;
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 until onCreate replaces it with AppInfo.getAppNameResId. The value is then passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Sound type (one of the PERMISSION_ constants) and list position of a ringtone request that
     * is waiting on a permission dialog or on the settings page. -1 in both fields means nothing
     * is pending.
     */
    private int permissionRequestType = -1;
    private int permissionRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen.
     */
    private Toast toast = null;

    /**
     * Foreground color for the control icons and texts. applyToolbarColor replaces it with a color
     * from the theme or from the swatch foreground.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    private boolean serviceBound = false;
    /**
     * Switches checked both when the context menu is built and when its items are handled, so a
     * disabled action neither appears nor runs.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance uses the same checker; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Flips on each blink tick. A tick shows timeCurrentView when the flag is true and hides it
     * when false, then inverts the flag, so the first tick after a fresh start hides the time and
     * the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it (track-info results
     * and error tasks) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index to play automatically, taken from the launching intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Used for maintaining UI synchronization with the AudioService.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Receives broadcasts from the SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Used to update the UI when a playlist is loaded or expanded.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Used to communicate with the AudioService.
     */
    private AudioService audioService;
    /**
     * Views are looked up on first use and then cached. setTimeText fills timeCurrentView, while
     * seekBar is only looked up when a Stopped broadcast arrives and is cleared again in onStop.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * For showing track info.
     */
    AudioItem pendingItem;
    /**
     * The running track-info query. It is dropped when results arrive, cancelled when the progress
     * dialog is cancelled, and cancelled with interruption in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value, and a match skips the network
     * query in favor of empty stream info. It is restored from saved state and is volatile, so a
     * write from another thread is visible on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is up. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog and onSaveInstanceState read it.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track-info dialog, kept in fields so onPrepareDialog can refill the view and
     * onSaveInstanceState can carry them across recreation. trackInfoScrollY is the vertical
     * offset of the dialog's ScrollView.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Used to get status of cached files.
     */
    private AudioCacheService audioCacheService;
    /**
     * True while the cache connection is bound or being bound; onStart binds only when it is
     * false.
     */
    private boolean cacheBound;
    private CacheHelper cacheHelper;

    /**
     * Local broadcast manager used to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Defines callbacks for audio service binding, passed to bindService().
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the service object, and the
            // result is cast to AudioService. The null checks below cover a null result.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            // Marking the service bound before the UI refresh also makes a later playTrack refresh
            // the UI instead of binding again.
            serviceBound = true;

            // Update UI based on current state.
            refreshPlaybackUi();

            // A paused session of this playlist restarts the time blink, so the paused state is
            // visible again after reconnecting.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            // The two playlists are reconciled only when both exist. If the playlist is not loaded
            // yet, PlaylistManagerReceiver does the handover when it arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service without tracks receives this activity's playlist. Nothing starts
                // playing, because setAutoStart(false) is set and no play intent is sent here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist in place
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // Replace our playlist with service's playlist, if necessary.

                    boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                    // For the same playlist, the activity adopts the service's object so the
                    // current index, player state and shuffle changes are shared, and the adapter
                    // is pointed at it. A different playlist in the service is left untouched.
                    if (isSame) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // The AutoPlayTrack index from the launching intent is consumed here once both the
                // service and the playlist exist. refreshList makes the same check for the case
                // where the playlist arrives after the service.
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
            // Only the flag is cleared; audioService keeps its reference, which is why playTrack
            // rebinds when it finds serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once connected, it selects audio_cache.dat and passes this
     * screen's own Radio104156_cache.dat to mergeAndDelete.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder)iBinder).serviceRef.get();
            // cacheBound stays true until onStop unbinds this connection or the service disconnects.
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio104156_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Timer whose tick toggles the time text. It is started while paused, and stopped with the
     * text made visible again on Preparing, Playing and Stopped broadcasts; onDestroy stops it as
     * well.
     */
    private BlinkTimer blinkTask =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Cached title view. playTrack and onStop set it to null, so the next refreshPlaybackUi
     * fetches the now-playing text again through setTrackTitle.
     */
    private TextView trackTitleView;

    /**
     * Ticks once a second while the service reports playing. Each tick reads the position, updates
     * the seek bar and time text, and reposts itself on the seek bar or, without one, on the time
     * view. The chain ends on its own when playback stops, and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // Without a service there is nothing to show, and the chain ends here because
                    // this path does not repost.
                    if (audioService == null)
                        return;

                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        // -1 means the service has no position, so the time text shows 0:00.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    } else {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Builds the share sentence for one item. With a title, the text is the title, then artist,
     * album and year in parentheses joined by commas, then the uri when the item has one; without
     * a title, only the uri. For title Song, artist A, no album, year 1999 and uri u it makes Song
     * (A, 1999) u, which is then inserted into the listening_to string.
     */
    @SuppressWarnings("ConstantConditions")
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String bandName = item.title;
            if (bandName != null && bandName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                desc = bandName;
                // Parentheses are added only when at least one of artist, album or year is
                // present, and a part gets a leading comma only when an earlier part was written.
                // Album 2001 alone gives Song (2001).
                if (haveArtist || haveAlbum || haveYear) {
                    desc = bandName + " (";
                    if (haveArtist) {
                        desc += artist;
                        if (haveAlbum)
                            desc += ", " + album;
                        if (haveYear)
                            desc += ", " + year;
                    } else {
                        if (haveAlbum) {
                            desc += album;
                            if (haveYear)
                                desc += ", " + year;
                        } else {
                            if (haveYear)
                                desc += year;
                        }
                    }
                    desc += ")";
                }
                if (item.hasUrl()) {
                    if (desc.length() > 0)
                        desc += " ";
                    desc += item.uri;
                }
            } else {
                // Without a title the description falls back to the uri alone, or stays empty when
                // there is no uri either.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    desc = item.uri;
            }
        }
        // Every path ends here, so even an empty description comes back as a formatted
        // listening_to sentence.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Second step of setting a sound. When WRITE_EXTERNAL_STORAGE is already granted, it calls
     * setRingtone at once and clears the pending request; otherwise it asks for the permission,
     * through a confirmation dialog first when the platform says a rationale should be shown. The
     * type and index are stored first because the dialog buttons and onRequestPermissionsResult
     * run later and read them from the fields.
     */
    private void requestRingtonePermission(int type, int index) {
        permissionRequestType = type;
        permissionRequestIndex = index;

        // Check whether writing to external storage is allowed.
        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need to explain why we need the permission.
                String msg = getString(
                        R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Radio104156.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestType);
                                        break;
                                    // Cancel, or any other button, drops the pending request so a
                                    // later permission result does not reuse a stale position.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                }
                            }
                        };
                // Dismissing the dialog without pressing a button also drops the pending request.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                            }
                        };
                showConfirmDialog( msg, clickListener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
        } else {
            // Translates the permission constant into the RingtoneManager type. A type outside the
            // three sets nothing, but the pending fields are still cleared below.
            switch (type) {
                case PERMISSION_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved Radio104156_playlist.json, passing the
     * maximum age in milliseconds. Results are handled by PlaylistManagerReceiver, whose
     * PLAYLIST_NOT_LOADED branch falls back to expandPlaylist.
     */
    private void loadPlaylist(long milliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.action.LOAD",
                null,
                this,
                Radio104156_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME",
                "Radio104156_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS",
                milliseconds);
        startService(intent);
    }

    /**
     * One listener serves both the OK and Cancel buttons and tells them apart by its which
     * argument. The cancel listener covers a dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Final step of a track-info request. It forgets the running task and the pending item, then
     * on the main thread removes the progress dialog, fills the trackInfo fields and shows
     * DIALOG_TRACK_INFO, whose onPrepareDialog reads those fields. Without stream info, the dialog
     * shows only the item title and description.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title;
                    String metadata;

                    // StreamInfo.empty() is compared by reference and marks a query with nothing
                    // to show, as when onPrepareDialog skips a uri that matches lastBadHtml.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        // No stream info to show.
                        title = item.title;
                        metadata = "";
                    } else {
                        String lineSeparator
                                = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song: Station, an empty line, then Tune.
                        if (streamInfo.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator +
                                    lineSeparator + streamInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // Any non-zero status counts as online. The metadata then has five lines:
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        boolean online
                                = streamInfo.status != 0;
                        metadata = getString(online ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for stream info, and the scroll offset restarts at the top.
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = metadata;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info callback files run these where showTrackInfo drops the finished query,
     * resets the scroll offset and forgets the pending item.
     */
    void stopTrackInfoRequest() {
        // Drops only the task reference; the query itself is not cancelled here, whereas onDestroy
        // and the progress dialog's cancel handler do cancel it.
        infoTask = null;
    }

    void updateTrackInfoDialog() {
        // Resets only the stored offset, which takes effect the next time onPrepareDialog fills
        // the description section.
        trackInfoScrollY = 0;
    }

    void refreshNowPlaying() {
        // Clears only pendingItem, so a later onSaveInstanceState no longer stores it and a
        // recreated activity does not count a query as pending.
        pendingItem = null;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when start is true and the service
     * holds this playlist, so a call about another playlist's playback leaves play visible.
     * Buttons found on first use are cached in their fields.
     */
    private void updatePlayButtons(boolean start) {
        boolean playing
                = start &&
                isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares the given String to the latest bad track info HTML.
     * @param html String to compare.
     * @return True if the string is not null and differs from the last bad HTML.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Returns true if the cached file with the given name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service to turn the name into a path; without the service, or with
        // a null or empty name, it returns false, which CacheSyncTask reads as the file being
        // gone.
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * From API 23 (M), writing system settings needs access the user grants, which
     * Settings.System.canWrite reports. Earlier releases need no such runtime grant, so the check
     * returns true there.
     */
    private boolean canWriteSettings() {
        boolean ok;
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M)
            ok = Settings.System.canWrite(this);
        else
            ok = true;
        return ok;
    }

    /**
     * First step of setting a sound when canWriteSettings is false. It stores the request and
     * explains it in a dialog; on OK it opens the system write-settings page for this package with
     * REQUEST_CODE_ENABLE_WRITE_SETTINGS. onActivityResult then checks again and continues with
     * requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(final int type,
                                                final int position) {
        permissionRequestType = type;
        permissionRequestIndex = position;

        String msg = getString(
                R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:net.mivorio.dev260045.app472738"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_ENABLE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestIndex = -1;
                    }
                };
        showConfirmDialog( msg, clickListener, cancelListener);
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and only updated after
     * that, so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio104156.this,
                        "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * -1 means no explicit color: the text color comes from the theme named by the toolbar_theme
     * attribute, or the current color is kept when that attribute is missing. tintColor is derived
     * from the same theme. The chosen text color tints the play, pause and stop icons through
     * SRC_IN, which keeps each icon's shape and alpha but replaces its color, and it colors the
     * title and time texts.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.textColor = textColor;
        }
        tintColor = this.textColor;
        int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getTintColor(
                    ThemeUtils.createThemedContext(Radio104156.this, themeId),
                    this.textColor);
        }

        ImageView play =
                (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pause =
                (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle =
                (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView timeCurrent =
                (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }
        ImageView stop =
                (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound. It checks that external storage is mounted, that the playlist
     * exists and that the position is valid, rejects live streams, and on devices without
     * telephony rejects the ringtone type; it then hands the item, folder and type to
     * SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setRingtone(int position, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A phone ringtone is refused where hasTelephony is false, while
                        // notification and alarm sounds still go through.
                        if (!hasTelephony() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the storage-permission answer. The request code is the PERMISSION_ type, and the
     * list position comes from permissionRequestIndex. An empty grantResults array or a denial
     * sets nothing, and the pending fields are cleared afterwards in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Looks the time view up once and caches it; if the view is missing, the call does nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Starts playback of one row. It moves the playlist cursor, takes the item from the adapter,
     * hands the playlist to the service without autostart, and sends the play action with
     * TRACK_INDEX. Nothing is sent when the adapter has no item at that position or no service
     * reference exists yet.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(
                    position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent audio = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            audio.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);

            startService(audio);
            // Dropping the cached title view makes the next refreshPlaybackUi fetch and show the
            // new now-playing text.
            trackTitleView = null;

            // serviceBound is false after onServiceDisconnected even though audioService still
            // holds a reference. Binding with the play intent restores the connection, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audio, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is recorded in statusText before the view is touched, so onSaveInstanceState keeps
     * it even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Turns AudioService broadcasts into UI updates. State changes drive the buttons, the blink
     * and the reset of time and seek bar; position broadcasts move the time; text broadcasts set
     * the title. It is registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Discard all broadcasts that don't involve this playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE",
                        0);

                // valueOf throws when the STATE extra is missing or is not the name of a
                // PlaybackState.
                AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    case Preparing:
                        // Preparing shows the service's text and the pause button, stops the blink
                        // with the time visible, and resets the time and seek bar to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        // The blink is stopped only when the time view exists, and the view is
                        // made visible so the last tick cannot leave it hidden.
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi also restarts progressRunnable, because the service is
                        // playing at this point.
                        refreshPlaybackUi();
                        updatePlayButtons(true);

                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts blinking the time, which the next
                    // Preparing, Playing or Stopped state stops.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    case Stopped:
                        // Stopped is where the seek bar is looked up. The bar and the time are
                        // reset, and the title is cleared unless it already shows no_track.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // With statusText Tune the title becomes empty; with statusText equal to
                        // the no_track string it stays as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after any state change so their playing indicators follow the
                // service.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION reads as 0 and is shown as the formatted zero time.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position =
                            intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION",
                                    0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is replaced by an empty title when
                // the service is stopped and the title does not already show no_track, so old
                // track text does not come back after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without the message changes nothing.
                String err =
                        intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                if (err != null)
                    setTrackTitle(err);

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the mode to this playlist and to the service's current playlist, which may be the
     * same object, then stores it as PLAYLIST_MODE for getPlaylistMode and shows the message when
     * one is given. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is told through its own
     * setRepeatMode; the mode is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Walks the playlist in the background and reconciles each cached entry with the disk and with
     * playback. Saved entries whose file is gone are unmarked, finished downloads are marked saved
     * or reset, queued entries start downloading when allowed, and play states are kept only on
     * the service's current item. doInBackground returns true when any entry changed, so
     * onPostExecute redraws the list.
     */
    @SuppressWarnings("all")
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields the worker thread reads; the loops check isCancelled before each
         * row, so a cancel from onStop ends the pass early.
         */
        Radio104156 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... objects) {
            boolean result = false;
            if (radio.playlist != null &&
                    radio.audioCacheService != null) {
                // Both settings are read once per pass. With caching disabled, every existence
                // check below stays false, so each saved entry of this playlist is unmarked.
                boolean cachingOK = CachePreferences.isCacheEnabled();
                boolean downloadingAllowed = CachePreferences.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // Playback states count only when the service holds this same playlist;
                    // otherwise servicePlaying is the empty item and no row counts as current.
                    boolean serviceHasPlayList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem servicePlaying =
                            serviceHasPlayList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    // Rows are visited by index, and a null item is skipped.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // initialized marks the row the service is working on right now.
                            boolean initialized = item.isSameAs(servicePlaying);
                            if (radio.audioCacheService.contains(url)) {
                                CacheItem cacheItem =
                                        radio.audioCacheService.getItem(url);
                                // A saved entry is kept only while its file is still on disk;
                                // otherwise the saved mark is removed and the list needs a redraw.
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (cachingOK) {
                                        exists = radio.isCachedFileAvailable(cacheItem.fileName);
                                    }
                                    if (!exists) {
                                        radio.audioCacheService.setSaved(url, false);
                                        result = true;
                                    }
                                } else {
                                    // An unsaved DOWNLOADED entry becomes saved when its file
                                    // exists, or is reset to NONE when it does not; either way the
                                    // list needs a redraw.
                                    switch (cacheItem.state) {
                                        case DOWNLOADED:
                                            boolean exists = false;
                                            if (cachingOK) {
                                                exists = radio.isCachedFileAvailable(cacheItem.fileName);
                                            }
                                            if (exists) {
                                                radio.audioCacheService.setSaved(url, true);
                                            } else {
                                                radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                            }
                                            result = true;
                                            break;
                                    }
                                }
                                // QUEUED entries start downloading only when auto-download is
                                // enabled and the item is downloadable and not a live stream.
                                switch (cacheItem.state) {
                                    case QUEUED:
                                        if (downloadingAllowed) {
                                            if (item.isDownloadable() &&
                                                    !item.type.isLiveStream()) {
                                                // This item is cacheable
                                                radio.audioCacheService.download(item.uri);
                                            }
                                        }
                                        break;
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current one is set to STOPPED.
                                    case PLAYING:
                                    case STREAMING:
                                        if (serviceHasPlayList && initialized) {
                                            // This item is currently playing, ignore
                                        } else {
                                            radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                        break;
                                }
                            }
                            // The service's current row takes the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. This runs even when
                            // the cache has no entry for the row, and in any other state continue
                            // leaves the row untouched.
                            if (serviceHasPlayList && initialized) {
                                CacheItem.CacheState state;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // No status, skip
                                    continue;
                                }
                                // Mirror the service's playback state for the current item
                                radio.audioCacheService.setStatus(url, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Service not attached yet.  Just update icons.
                    int trackCount = radio.playlist.size();
                    // Same saved and DOWNLOADED reconciliation as above, without the queue and
                    // play-state steps that need the service.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.contains(url)) {
                                CacheItem cacheItem =
                                        radio.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (cachingOK) {
                                        exists = radio.isCachedFileAvailable(cacheItem.fileName);
                                    }
                                    if (!exists) {
                                        radio.audioCacheService.setSaved(url, false);
                                        result = true;
                                    }
                                } else {
                                    switch (cacheItem.state) {
                                        case DOWNLOADED:
                                            boolean exists = false;
                                            if (cachingOK) {
                                                exists = radio.isCachedFileAvailable(cacheItem.fileName);
                                            }
                                            if (exists) {
                                                radio.audioCacheService.setSaved(url, true);
                                            } else {
                                                radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                            }
                                            result = true;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            // Boxed because the raw AsyncTask hands an Object to onPostExecute, which casts it
            // back.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean result =
                    (Boolean)o;
            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && result) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each item carries its group constant and uses the
     * row position as its item id, which onContextItemSelected reads back. An invalid position
     * gets no items, a null item gets a generic header and no track-info entry, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws, and every
     * call in this class passes one of the three.
     */
    private String ringtoneTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        type);
        }
        return getString(res);
    }

    private static String getEventName() {
        return "Radio_event".toLowerCase();
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's private preferences; refreshList scrolls back to the stored row.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // getPreferences is private to this activity and separate from the named file returned
            // by getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service holds the same playlist according to isSamePlaylist, not that
     * anything is playing. Receivers, buttons and UI refresh use it to ignore other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands the given playlist to the service, keeping the service's current
     * track and playback state when it is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null &&
                newPlaylist != null) {
            Playlist servicePlaylist
                    = audioService.getPlaylist();
            if (servicePlaylist != null) {
                int oldIndex;
                Playlist.prepare();
                // If the service's object equals the activity's current playlist, the index search
                // is skipped and only the player state is copied.
                boolean isSame =
                        servicePlaylist.isEqualTo((Object)playlist);
                if (!isSame) {
                    // A different playlist in the service is left alone, and the new playlist is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Service is playing the same playlist.
                    oldIndex =
                            servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the
                    // playing item; otherwise the playing item is searched for in the new list,
                    // first as an item and then by uri. If the service is at index 4 but item 4 is
                    // no longer the playing item X, and X sits at 6 in the new list, the cursor
                    // becomes 6.
                    if (oldIndex == -1 ||
                            // Service isn't playing same item at current position
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(oldIndex),
                                    audioService.getCurrentItem())) {
                        // Find service's current item in the new playlist and set its position
                        AudioItem item
                                = audioService.getCurrentItem();
                        if (item != null) {
                            oldIndex
                                    = newPlaylist.indexOf(item);
                            if (oldIndex == -1) {
                                // Try matching URLs
                                oldIndex =
                                        newPlaylist.indexOfUri(item.uri);
                            }
                        } else
                            oldIndex = -1;
                    }
                    // When no valid index was found, the new playlist keeps its own cursor.
                    if (newPlaylist.isValidIndex(oldIndex))
                        newPlaylist.setCurrentIndex(oldIndex);
                }
                // The player state is copied whenever the service had a playlist, so the rows
                // render the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
     * one, is reconciled with the service and shown; a failed load falls back to expanding the
     * resource arrays; expand results and expand errors end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed against the old playlist before it is replaced, so the service
                // receives the new one only if it had none or held the earlier version of this
                // playlist.
                boolean serviceHasPlayList =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist starts with repeat OFF, whatever setRepeatMode stored, and
                // with the shuffle mode from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist replacement = Radio104156_PlaylistManager.getCurrentPlaylist();
                if (replacement != null) {
                    playlist = replacement;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving right after loading writes the reconciled playlist back through the
                    // manager.
                    savePlaylist();

                    if (serviceHasPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState()
                                    == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays, and
                // the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlayList =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // No save follows here, because expandPlaylist already asked the manager to save
                // after expanding.
                Playlist replacement = Radio104156_PlaylistManager.getCurrentPlaylist();
                if (replacement != null) {
                    playlist = replacement;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceHasPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown STATUS name. Only ERROR_EXPANDING needs UI
                    // work: it stops the spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts a background rebuild of the playlist from the four track resource arrays. A playlist
     * built with this screen's path, shuffle mode and id, but without the arrays, is published
     * through setCurrentPlaylist; the EXPAND intent then carries the array ids and asks for a save
     * afterwards. updateRefreshAction starts the spinner, which PLAYLIST_EXPANDED or
     * ERROR_EXPANDING hides.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio104156_PlaylistManager.class);
        Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio104156/radio_playlist_472738_260045_104156";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode
                = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        // Set transient playlist to be expanded in the background.
        Radio104156_PlaylistManager
                .setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio104156_track_files);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio104156_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio104156_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio104156_track_types);

        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME",
                "Radio104156_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Replaces playlist in adapters and makes it current.
     */
    private void refreshList() {
        // Without a list view there is nothing to update.
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as its listeners; later calls only swap
        // its playlist so the rows and their state stay in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio104156));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row stored by savePosition, or to the top when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.
                        scrollToPosition(listIndex);
            }
        }
        // Auto-play here covers a service that connected before the playlist existed. A track
        // starts only if the service is stopped, or is paused on another playlist; either way the
        // request is consumed, so it runs at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // We still have an autoplay request
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !sameTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // We still have a pending playback request
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !sameTrack)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, distinct from the
     * activity-private store that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Looks up the shuffle mode in this order: the stored PLAYLIST_MODE, then this playlist, then
     * the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);
            if (name != null)
                mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist before sending SAVE for
     * Radio104156_playlist.json. expandPlaylist writes the same static slot and the receiver reads
     * it back, so the playlist must be published before the intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.action.SAVE",
                null,
                this,
                Radio104156_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME",
                "Radio104156_playlist.json");
        Radio104156_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A tap on a row plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Brings the title, time, progress ticks and buttons in line with the service, but only for
     * this playlist. The title is fetched only when no title view is cached, which is why
     * playTrack and onStop drop that cache. An inactive service shows 0:00.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos
                        = audioService.getPosition();
                if (pos != -1)
                    setTimeText(TimeFormatter.format(pos));
                else
                    setTimeText("0:00");

                boolean playing
                        = audioService.isPlaying();

                if (playing) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Phone type NONE means no telephony. A missing TelephonyManager counts as having telephony,
     * so the ringtone options stay available.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephony;
        if (tm == null)
            telephony = true;
        else
            telephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephony;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. When the menu is not
     * built yet, the request is remembered in refreshInProgress for onCreateOptionsMenu, and the
     * flag is cleared once the spinner is shown.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the spinner and forgets any remembered request, so a later menu rebuild does not
     * start it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return from the write-settings page. If access is now granted and a request is pending, the
     * storage-permission step follows; otherwise the request is dropped. The superclass still
     * receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ENABLE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestIndex != -1) {
                    requestRingtonePermission(permissionRequestType, permissionRequestIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels a running info query with interruption, forgets the service reference and stops the
     * blink before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTask != null)
            blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Undoes onStart. It saves the playlist file when the playlist is expandable and no save is
     * under way, cancels the cache pass, unbinds both services, unregisters the three receivers
     * and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ( playlistExpandable &&
                !Radio104156_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when only serviceBinding is set also covers a bind whose connection never
        // arrived.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed. The refresh item stays
     * only while refreshNeeded is set, and a spinner requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio104156_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
     * -1 means no swatch color, so the controls bar keeps its background. The foreground still
     * goes through applyToolbarColor, which treats -1 as use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int foreground) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(foreground);
    }

    /**
     * Handles toolbar actions; each handled case sets result, so the superclass is skipped for it.
     * The shuffle cases do not set result, so super.onOptionsItemSelected also runs for them, and
     * the repeat cases count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;
        switch (itemId) {
            case R.id.share: {
                AudioItem audioItem;
                String text = "";

                // Share text prefers the service's now-playing text plus the current item's uri.
                // Otherwise it describes the playlist's current item through describeItem, and
                // with neither it puts the app name into listening_to.
                if (audioService != null && audioService.isActive()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 &&
                            !name.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, name);
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                result = true;
                break;
            }
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls only when the service holds this playlist and is active; otherwise a
                // toast says there is no current track.
                if (isPlayingThisPlaylist() && audioService.isActive() && layoutManager != null)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // Stop goes through the service's stop action; without a service nothing happens, but
            // the item still counts as handled.
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;
            }
            // Repeat choices apply only with a playlist loaded and are persisted through
            // setRepeatMode.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause so a recreated activity can scroll back, and ends the
     * retained-instance window.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Creates each managed dialog once; its content is filled every time it is shown, in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views; the dialog's OK and cancel handlers clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog while a query runs cancels the query, forgets the
                // item and removes the dialog, so the next request creates it afresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it copies the trackInfo fields into the
     * view. For DIALOG_GETTING_TRACK_INFO it starts the query for pendingItem, whose result
     * reaches showTrackInfo or the track-info callbacks.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title
                            = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // Each of the five sections follows the same rule: null or empty text hides its
                // heading, separator line and text, and otherwise all three are shown.
                boolean visibility = trackInfoArtist != null &&
                        trackInfoArtist.length() > 0;

                View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View line =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (visibility) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                visibility = trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0;
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (visibility) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }


                visibility = trackInfoYear != null &&
                        trackInfoYear.length() > 0;
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (visibility) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }


                visibility = trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0;
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (visibility) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }


                visibility = trackInfoDescription != null &&
                        trackInfoDescription.length() > 0;
                heading =
                        trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (visibility) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                                = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the pending layout pass, once the new
                            // description has its height, so the restored offset can be applied.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item to query comes from pendingItem, set by the context menu or restored from
            // saved state.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri matches lastBadHtml is not queried again, and the
                    // dialog shows only the title and description.
                    if (isNewBadHtml(item.uri)) {
                        // The item stays pending and the task is kept in infoTask, so the progress
                        // dialog's cancel handler can stop it.
                        pendingItem = item;
                        StreamInfoTask infoTask = new StreamInfoTask(new StreamInfoListener(this, item));
                        this.infoTask = infoTask;
                        infoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                    // Assets are opened through the asset manager, prefixed by the playlist folder
                    // when one is set: folder music and uri a.mp3 open music/a.mp3.
                    if (item.isAsset()) {
                        // It's an asset
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        this.infoTask = infoTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd =
                                    getAssets().openFd(filename);
                            infoTask.execute(fd);
                        } catch (IOException e) {
                            // A missing asset clears the request and still shows a dialog, through
                            // ShowTrackInfoTask posted on the main thread.
                            e.printStackTrace();
                            this.infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        FileInfoTask infoTask = new FileInfoTask(callback);
                        this.infoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to query, TrackInfoErrorTask is posted on the main thread.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * The item id is the row position, and the group decides the action; an id of -1 goes to the
     * superclass. Cases that break reach the final return true, so a known group reports handled
     * even when its checks stopped it, while unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            // Track info remembers the item and shows the progress dialog, and onPrepareDialog
            // starts the query.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();

                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Each sound group begins with the write-settings check; only after that passes does
            // requestRingtonePermission check storage.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_RINGTONE,
                                position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE,
                                position);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_NOTIFICATION_SOUND,
                                position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND,
                                position);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_ALARM_SOUND,
                                position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_SOUND,
                                position);
                    }
                    return true;
                }
                break;
            // Shares the row's description through ACTION_SEND; when the item or the playlist is
            // missing, a toast explains why.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem item = null;
                        item = playlist.getItem(position);
                        if (item != null) {
                            String text = describeItem(item);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row, as a tap does.
            case 15:
            case 14:
                // Play a track.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Group 16 pauses, but only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameTrack &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pause = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pause);
                        return true;
                    }
                }
                break;
            // Group 17 stops playback under the same condition as group 16.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameTrack &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stop = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stop);
                        return true;
                    }
                }
                break;
            // Group 18 resets progress. For the current track the service also resets playback;
            // for other rows only the cache's stored progress goes to 0. The list is redrawn when
            // anything changed.
            case 18:
                boolean modified = false;
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameTrack &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(position), 0);

                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 11 downloads a non-live item and plays it when done. The play PendingIntent
            // carries the track index, player type, playlist id, manager prefix and title, plus a
            // nested PendingIntent that loads the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            boolean startedTask = false;
                            // Each PendingIntent gets its own code from RequestCodes.next, so it
                            // does not match, and thereby reuse, an existing PendingIntent with an
                            // equal intent.
                            int requestCode = RequestCodes.next();
                            Playlist item_playlist = playlist;
                            String title = item.title;
                            Intent pendingPlayIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            pendingPlayIntent.putExtra(
                                    "net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);
                            pendingPlayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                            if (item_playlist != null)
                                pendingPlayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID",
                                        item_playlist.id);
                            pendingPlayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio104156_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                pendingPlayIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);
                            Intent playlistLoad =
                                    Radio104156_PlaylistManager.createLoadIntent(this,
                                            "Radio104156_playlist.json");
                            pendingPlayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            playlistLoad,
                                            0));
                            PendingIntent playIntent =
                                    PendingIntent.getService(this, requestCode,
                                            pendingPlayIntent, 0);

                            if (playIntent != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the play
                                // PendingIntent to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri,
                                                false,
                                                true,
                                                playIntent);
                                    startedTask = true;
                                } else {
                                    Intent cacheService =
                                            new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheService.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item.uri);
                                    cacheService.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                                    cacheService.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheService);
                                    startedTask = true;
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (startedTask) {
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Group 12 downloads without auto-play, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable()) {
                        // Initiate download
                        if (!item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent cacheService =
                                        new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                cacheService.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item.uri);
                                cacheService.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                                startService(cacheService);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = null;
                    item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        } else {
                            Intent cacheService =
                                    new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            cacheService.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item.uri);
                            startService(cacheService);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, then picks the
     * playlist source. With the manager idle, an expandable playlist is loaded from its saved file
     * in the background, and any other playlist is built from resources at once. With the manager
     * busy, its pending broadcast supplies the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio104156_activity_title);

        // The controls layout is swapped in for the ViewStub; NO_ID leaves the inflated root with
        // the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                if (stub != null)
                    stub.setVisibility(View.GONE);
            }

        }

        // The play, pause and stop buttons are wired to onClick here, and each is cached in its
        // field.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(
                R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If a playlist file exists and is valid, it is our initial playlist source.
        // Otherwise, need a resource-based playlist.

        if (themeColor == -1)
            themeColor = AppInfo.getAppNameResId(this);
        boolean trackInfoPending;
        // When restoring, a dialog that was showing or a query that was pending sets
        // trackInfoPending, which changes the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                    -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, the source is picked now.
        if (!Radio104156_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio104156_track_types,
                    R.array.Radio104156_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                if (!showingTrackInfo && !trackInfoPending) {
                    // No track info showing or pending: a day-old playlist is still usable.
                    loadPlaylist(86400000);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // For arrays that cannot be expanded, the playlist is built synchronously from
                // resources and shown.
                Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);

                builder.path = "Radio104156/radio_playlist_472738_260045_104156";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio104156_track_files,
                        R.array.Radio104156_track_titles,
                        R.array.Radio104156_track_descriptions,
                        R.array.Radio104156_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // With the manager already busy, a fresh start recomputes the expand flags while a
            // restore keeps the saved ones, and the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio104156_track_types,
                        R.array.Radio104156_track_files);
            }

            if (Radio104156_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Applies the theme's text color until a swatch arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On coming back from stopped with an expandable playlist, an EXPANDED status triggers a fresh
     * expansion, and a SAVED status reloads the file with a maximum age of 86400000 ms (24 × 3600
     * × 1000, one day).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio104156_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as being kept across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog contents, the pending query item, lastBadHtml, the refresh flags
     * and the status text under the keys onCreate reads back. The scroll offset is read live from
     * the dialog's ScrollView only while the dialog is showing; otherwise the key is not written
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY =
                        scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and player type 3, binds the cache service,
     * registers the three local receivers, then refreshes the UI from whatever the service already
     * knows.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent mediaService = new Intent(
                    "net.mivorio.dev260045.app472738.audio.action.START", null, this, AudioService.class);
            mediaService.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
            bindService(mediaService, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheBound) {
            Intent cacheService = new Intent(
                    "net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
            // Storing bindService's result means a failed bind leaves cacheBound false, so the
            // next onStart tries again.
            cacheBound = bindService(cacheService, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback broadcast receiver
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a receiver object for our Bound Service.
            audioReceiver = new AudioServiceReceiver();

            // Register the local receiver.
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            // SetRingtoneService broadcast receiver
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register the local receiver.
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            // PlaylistManager broadcast receiver
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104156.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the local receiver.
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // audioService from an earlier connection survives onStop, so after a restart this updates
        // the UI before the new connection arrives; on a first start it does nothing.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play sends the
     * playlist's current index. Prev and next go through the service only when it holds this
     * playlist; otherwise they just move the local cursor and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading a null mode as OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService == null) {
            } else {
                // The playlist is handed to the service before the play intent, so the index
                // refers to this list; with no playlist, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent audio = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                audio.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                audio.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                startService(audio);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService == null) {
            } else {
                Intent pause = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pause);
            }
        } else if (viewId == R.id.stop) {
            if (audioService == null) {
            } else {
                Intent pause = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pause);
            }
        } else if (viewId == R.id.prev) {
            // While the service holds this playlist, the service moves to the previous track;
            // otherwise only the local cursor moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent prev = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prev);
            } else {
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent next = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(next);
            } else {
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // With repeat OFF the next tap sets ONE_TRACK, then ALL_TRACKS, then OFF again, each
            // time with its toast.
            switch (playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
}
