/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with an AudioCacheService bound beside it for downloads and cache state. The playlist comes
 * either straight from resource arrays or from the Radio104132_PlaylistManager service, which
 * answers LOAD and EXPAND requests with local broadcasts; PlaylistManagerReceiver then stores the
 * result in `playlist`, hands it to the adapter and the service, and saves it back. onStart binds
 * both services and registers three receivers, and onStop undoes each of those steps, so the two
 * must stay paired. Playback changes return through AudioServiceReceiver broadcasts, which update
 * the seek bar, elapsed time, title and play/pause buttons. Context-menu groups pick per-track
 * actions; the ringtone path carries its choice through the write-settings screen and the storage
 * permission request in pendingPermissionCode and pendingTrackPosition.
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
 * Acts as the click listener for its own transport buttons and, because refreshPlaylistView passes
 * `this` to PlaylistAdapter, as the adapter's row-click and context-menu listener too.
 */
public class Radio104132 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultFlag = true;
    /**
     * -1 means the fallback name resource has not been looked up yet; onCreate resolves it once,
     * and both share paths use it when they have no track text.
     */
    int shareFallbackId = -1;
    private Playlist playlist;                // The playlist we use.
    /**
     * Stays null until onServiceConnected runs and is set back to null in onDestroy, so every
     * caller must check it before use.
     */
    private AudioService audioService;        // Audio/video playback will be done in this service.

    /**
     * Created in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, which relies on onCreate running before onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound turns true when the connection arrives; serviceBinding turns true when
     * bindService is called and is only cleared in onStop. Together they stop onStart from binding
     * twice and let onStop unbind a connection that has been requested but has not yet arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService binder, then reconciles the activity's playlist with whatever the
     * service is already holding and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; its serviceRef may give back null, which is why
            // the steps below still test audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the title, elapsed time and buttons into line with the service before the
            // playlist is handed over, so a service that is already playing shows up at once.
            syncPlaybackUi();

            // A service paused on this playlist gets the blinking elapsed-time display, the same
            // as a Paused broadcast would give.
            if (audioService != null && isPlayingPlaylist()) {
                final AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // If the service holds no playlist or an empty one, it takes ours with auto-start off.
            // If it holds the same playlist, the activity switches to the service's own instance
            // so both share one current index and state, and the adapter is pointed at that
            // instance. A different playlist is left in the service untouched.
            if (playlist != null && audioService != null) {
                final Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

                // An explicit track index from the launching intent wins over the generic pending
                // flag, which plays track 0. Both are reset so auto-play happens only once; for
                // example AutoPlayTrack=2 plays track 2 and autoPlayTrack then becomes -1.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binder and makes the cache service work with its files as
     * soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Each time the connection arrives, "audio_cache.dat" is selected first and only then
            // is "Radio104132_cache.dat" passed to mergeAndDelete; the two calls keep this order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio104132_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheHelper along with the flag, while audioCacheService keeps its last
            // reference.
            cacheHelper = null;
        }
    };
    private AudioCacheService audioCacheService;    // Audio/video caching will be done in this service.
    private boolean cacheBound;
    private CacheHelper cacheHelper;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Started whenever playback is paused here, and stopped on Stopped, Preparing and Playing
     * broadcasts and in onDestroy; each stop path also forces the time view back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new BlinkRunnable());

    /**
     * Toggled on each BlinkRunnable run, so it decides whether the next run shows or hides the
     * elapsed time.
     */
    private boolean blinkVisible = false;

    /**
     * Polls the service position about once a second and shows it. A position of -1 is shown as
     * "0:00". The runnable posts itself again only while the service reports isPlaying, so pausing
     * or stopping ends the loop by itself, and syncPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling goes through the seek bar's message queue only when the seek
                    // bar exists; the else branch uses the time view instead.
                    if (audioService.isPlaying()) {
                        // Reschedule it
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on currentTimeView.
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reschedule it
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
     * Views that get updated in a BroadcastReceiver.
     */
    private TextView currentTimeView;
    /**
     * These views are found lazily on first use and cached; onStop drops trackTitleView and
     * seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    /**
     * Feature switches, all on: each one decides whether its context-menu entry is added and
     * whether the matching action is carried out when chosen.
     */
    private boolean alarmEnabled = true;

    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuEnabled = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Contents of track-info dialog 2. showTrackInfo fills them, onPrepareDialog reads them, and
     * they are saved and restored through the instance-state bundle so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; when set during onCreate it
     * changes the playlist load age to 0.
     */
    boolean showingTrackInfo;
    /**
     * The row whose details are being fetched. It is set before showDialog(3), parcelled in
     * onSaveInstanceState, and cleared once the info is shown, the fetch is cancelled or the asset
     * cannot be opened.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it and
     * drop the reference.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a stream URI in isNewLastHtml; volatile so a value written on another
     * thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the one on screen rather than queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Both start as the same default and are replaced by applyToolbarColor from the theme or the
     * toolbar swatch.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle; it is saved with the instance state, restored in
     * onCreate and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * True when the track resources can be expanded by the playlist manager; it decides whether
     * the activity loads, saves and refreshes through the manager or builds the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True when a refresh spinner was asked for while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; consumed by
     * onServiceConnected or refreshPlaylistView, whichever can act first.
     */
    private int autoPlayTrack = -1;
    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) and row that a ringtone request
     * is waiting on. They survive the permission dialogs, the settings screen and the permission
     * callback; -1 in either means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Display rotation captured at the end of onCreate, or -1 if there was no display.
     */
    private int lastRotation = -1;
    /**
     * Created during construction on the main thread, so runnables posted to it from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Second step of setting a sound: checks storage write permission. The type (1, 2 or 3)
     * doubles as the permission request code, so onRequestPermissionsResult can map the answer
     * back. When permission is already granted, the ringtone is started at once and the pending
     * state is cleared; otherwise the state waits for the dialog or callback.
     */
    private void requestRingtonePermission(int type, final int position) {
        pendingPermissionCode = type;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system says an explanation is due, so the user sees the message first and
                // the real request is only made from its OK button.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so `which` tells them
                                // apart; anything but OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the permission request
                                        ActivityCompat.requestPermissions(
                                                Radio104132.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        };
                // Backing out of the dialog also drops the pending request, so a later callback
                // cannot act on a stale row.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                            }
                        };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // Show the permission request
                ActivityCompat.requestPermissions(Radio104132.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (pendingPermissionCode) {
                // pendingPermissionCode was set from type at the top of this method, so this
                // switch maps type 1, 2 or 3 to the matching RingtoneManager type; any other value
                // does nothing.
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after starting, so a late permission callback finds nothing pending.
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load "Radio104132_playlist.json", passing the age limit in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long millis) {
        final Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.action.LOAD", null,
                Radio104132.this, Radio104132_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104132_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        startService(intent);
    }

    /**
     * Turns fetched metadata into the track-info fields and swaps progress dialog 3 for info
     * dialog 2. The task bookkeeping is cleared at once, and the dialog work is posted through the
     * main-thread handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null result, or the StreamInfo.empty() instance itself (compared by
                    // identity), gives only the item title and an empty trackInfoShoutcast, which
                    // onPrepareDialog then hides.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title goes under the station title after a blank line; for
                        // example "Station" and "Song" become "Station", two platform line
                        // separators, then "Song".
                        final String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        // The block shows online or offline (status 0 means offline), then current
                        // and unique listeners, peak, max and bitrate, one per line with no
                        // trailing separator.
                        sb.append(getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)).append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    // These fields are blanked so their rows stay hidden in onPrepareDialog; only
                    // the title, trackInfoShoutcast and description come from this call.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // Each new info dialog starts scrolled to the top; only a recreated dialog
                    // restores a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog the first time, and
                    // onPrepareDialog copies the fields into it on every showing.
                    showDialog(2);

                    isNewLastHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml; null gives false.
     * Example: lastBadHtml null and a stream URI given gives true, so onPrepareDialog fetches
     * metadata; the same URI as lastBadHtml gives false and the dialog opens without a fetch.
     */
    private boolean isNewLastHtml(String html) {
        boolean newHtml = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }

    /**
     * First step of setting a sound when the app cannot write system settings: after confirmation
     * it opens the system settings page for this package with request code 50. onActivityResult
     * picks up code 50 and continues with requestRingtonePermission if the right was granted.
     */
    private void requestWriteSettingsPermission(int type, final int position) {
        pendingPermissionCode = type;
        pendingTrackPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the Settings screen
                                Intent launchIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the settings page for this app rather
                                // than the general list.
                                launchIntent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
                                startActivityForResult(launchIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Builds the "listening to" share text. The title comes first, then any of album, artist and
     * year in brackets, comma separated, then the URI when the item has one. Example: title
     * "Morning", no album, artist "Ann", year "1999" gives "Morning (Ann, 1999)" plus a space and
     * the URI. Without a title, only the URI is used; a null item gives an empty insert into the
     * same listening_to format.
     */
    private String getListeningText(AudioItem trackItem) {
        String trackInfo = "";
        if (trackItem != null) {
            final String title = trackItem.title;
            if (title != null && title.length() > 0) {
                final String album = trackItem.album;
                final String artist = trackItem.artist;
                final String year = trackItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                String description = title;

                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (trackItem.hasUrl()) {
                    // The length test always passes here, since the description starts with a
                    // non-empty title.
                    if (description.length() > 0) description += " ";
                    description += trackItem.uri;
                }

                trackInfo = description;

            } else {
                final String trackUri = trackItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackInfo = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Builds an OK/Cancel dialog that gives both buttons the same listener, which tells them apart
     * by the button constant; the cancel listener covers back or an outside tap.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();

    }

    /**
     * Shows the pause button in place of play only when `show` is true and the service holds this
     * activity's playlist. Example: the service is playing some other activity's playlist, so
     * reallyShow is false and play stays visible. Both buttons are found lazily.
     */
    private void updatePlayButtons(final boolean show) {
        final boolean reallyShow = show && isPlayingPlaylist();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (reallyShow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (reallyShow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ignores null or empty messages; the Toast is created once and only its text changes later.
     */
    private void showToast(final String message) {
        // Show a short toast message.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls. Every broadcast is dropped unless the
     * service holds this activity's playlist, so another screen's playback never alters these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws if it is missing or unknown.
                final String stateValue = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Stopped: seek bar and time go to zero, play returns, and any blinking ends
                    // with the time left visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // show the current elapsed time
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: shows the service's now-playing text at once and switches to the
                    // pause button before any audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: syncPlaybackUi restarts the one-second progress loop, which ends by
                    // itself whenever playback stops.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: play button returns and the elapsed time starts blinking.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so per-row playback indicators follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated whether or not the seek bar exists; only the bar itself
                // needs the null check.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text is blanked when
                // the service is stopped and the title is not already the placeholder, so a stop
                // is not followed by a stale track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
                // Display this one on our title.
                final String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                // Only a non-null error replaces the title; the message then stays until the next
                // title change.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    // Toggles the elapsed time view to make it blink.
    private final class BlinkRunnable implements Runnable {

        @Override
        public void run() {
            // Each run flips visibility: the first run hides the time (blinkVisible starts false),
            // the next shows it, and so on. The flag is not reset on stop, but each stop path
            // forces the view to VISIBLE.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR results; both branches take no
     * action, so neither outcome changes the UI here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }

    }

    /**
     * Handles the playlist manager's results: loaded or expanded playlists replace `playlist`, a
     * missing saved playlist starts an expansion, and expansion errors end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced: true when the service exists and has
                // no playlist or one matching the old playlist. Computed afterwards, the test
                // would compare against the new list instead.
                boolean serviceHadPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded playlists always start with repeat off, while the shuffle mode comes from
                // the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the new playlist from the PlaylistManager
                Playlist loadedPlaylist = Radio104132_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are carried into the new list before
                    // the adapter shows it, so the highlighted row stays right.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist, now carrying the current shuffle mode, is written back
                    // through the manager's SAVE action.
                    savePlaylist();

                    // The service gets the new instance again only when it was following this
                    // playlist or had none; a service holding another playlist keeps it.
                    if (serviceHadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Set up the playback UI
                    syncPlaybackUi();

                    // A service left paused on this playlist gets the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()) {
                        final AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to use the resources to build a playlist in the background.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except for the save, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean serviceHadPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio104132_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (serviceHadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager had no playlist to give.
                stopRefreshing();
            } else if ("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, which is to stop the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that has left the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id carries the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info) and the item id carries the row, which onContextItemSelected
     * reads back. A row outside the playlist gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and a device with a phone radio.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio104132_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. If the right was granted and a request is still
        // pending, the flow moves on to the storage permission; otherwise the pending request is
        // dropped so it is not retried. Other codes go only to super.
        if (reqCode == 50) {
            if (canWriteSettings()) {
                // If we can RE-request, then do so.
                if (pendingPermissionCode != -1 && pendingTrackPosition != -1) {
                    requestRingtonePermission(pendingPermissionCode, pendingTrackPosition);
                }
            } else {
                // We cannot get permission, so don't keep retrying
                pendingPermissionCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; v's id picks the
     * action.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play first makes the service adopt this playlist, then sends the play action
                // with the playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous is done by the service; otherwise
                // only the local index moves and the rows are redrawn, and without a playlist the
                // user gets an error toast.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same three cases as previous, but advancing with reason MANUAL.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles on the saved mode: SEQUENTIAL goes to SHUFFLE and anything else
                // to SEQUENTIAL, with a toast either way.
                Playlist.ShuffleMode newShuffleMode;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaybackMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaybackMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist it is
                // treated as OFF, so the first tap asks for ONE_TRACK.
                Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (newRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries out a context-menu choice: the item id is the row position and the group id the
     * action. An item id of -1 and any unknown group go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 share one route: first the right to write system settings, then the
            // storage permission; the group number becomes the pending code. With the switch off
            // the choice is consumed without effect.
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2: // Set as Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3: // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4: // Share
                if (shareEnabled) {
                    // The share intent stays null when the playlist or item is missing, so only a
                    // toast appears in that case.
                    Intent intent = null;
                    // Start an intent to share the track info.

                    if (playlist != null) {
                        final AudioItem currentAudioItem = playlist.getItem(position);
                        if (currentAudioItem != null) {
                            String trackInfo = getListeningText(currentAudioItem);
                            // getListeningText wraps its result in the listening_to string, so
                            // this fallback to the app name applies only if that format gives an
                            // empty string.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, shareFallbackId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts
            // the matching fetch.
            case 6:         // Track info
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        trackItem.type.isLiveStream();

                        // Keep a copy of this for the track info dialog.
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a cacheable, non-live track and plays it when done. The PendingIntent
            // targets AudioService's PLAY action with this row, player type 3, playlist id, the
            // manager's action prefix, the title and a nested PendingIntent that reloads the
            // playlist. Each PendingIntent takes a fresh code from RequestCodes.next(), since
            // extras alone do not tell PendingIntents apart and one with the same code and intent
            // could be reused.
            case 11:        // Cache this track and play it when done.
                if (playlist != null) {
                    final AudioItem trackItem11 = playlist.getItem(position);
                    if (trackItem11 != null && trackItem11.isDownloadable() && !trackItem11.type.isLiveStream()) {
                        final int requestCode11b = RequestCodes.next();
                        final Playlist playlist11 = playlist;
                        final String title11 = trackItem11.title;
                        final Intent onPlayIntent11 = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY",
                                null, this, AudioService.class);
                        onPlayIntent11.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);
                        onPlayIntent11.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                        if (playlist11 != null) {
                            onPlayIntent11.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", playlist11.id);
                        }
                        onPlayIntent11.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio104132_PlaylistManager.getActionPrefix());
                        if (title11 != null && !title11.isEmpty()) {
                            onPlayIntent11.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title11);
                        }
                        final Intent loadIntent11 = Radio104132_PlaylistManager.createLoadIntent(this,
                                "Radio104132_playlist.json");
                        onPlayIntent11.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent11, 0));
                        // An Intent that will start playing this AudioItem.
                        final PendingIntent onPlayPendingIntent11 = PendingIntent.getService(this, requestCode11b,
                                onPlayIntent11, 0);
                        if (onPlayPendingIntent11 != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD start
                            // intent carries the URI, auto-play flag and play intent instead.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem11.uri, false, true,
                                        onPlayPendingIntent11);
                            } else {
                                final Intent precacheIntent11a = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                precacheIntent11a.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", trackItem11.uri);
                                precacheIntent11a.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                                precacheIntent11a.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT",
                                        onPlayPendingIntent11);
                                startService(precacheIntent11a);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a background download of a cacheable, non-live track with no auto-play.
            case 12:        // Cache in the background
                if (playlist != null) {
                    final AudioItem trackItem12 = playlist.getItem(position);
                    if (trackItem12 != null && trackItem12.isDownloadable() && !trackItem12.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem12.uri);
                        } else {
                            final Intent precacheIntent12 = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            precacheIntent12.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", trackItem12.uri);
                            precacheIntent12.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                            startService(precacheIntent12);
                        }
                    }
                }
                return true;
            case 13:        // Stop any download that may be in progress.
                // Cancelling needs the bound cache service; there is no start-intent fallback
                // here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem13 = playlist.getItem(position);
                    if (trackItem13 != null) {
                        audioCacheService.cancelDownload(trackItem13.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row through playTrack.
            case 14:        // Play file in current playlist
            case 15:        // Play stream in current playlist
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:        // Pause in current playlist
                // Pause and stop act only when the service holds this playlist and this row is its
                // current track, so a menu on some other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:        // Stop in current playlist
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Reset needs the service. For the current row, playback is reset and its cache
            // progress zeroed; for any other row only the cache progress is zeroed. Rows are
            // redrawn only when something changed.
            case 18:        // Reset the cache entry in the current playlist
                if (audioService != null) {
                    if (playlist != null) {
                        boolean didSomething = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            didSomething = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            didSomething = true;
                        }
                        if (didSomething) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly when the cache service is bound, otherwise through
            // a DELETE start intent.
            case 19:        // Delete the cached copy
                if (playlist != null) {
                    final AudioItem trackItem19 = playlist.getItem(position);
                    if (trackItem19 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem19.uri);
                        } else {
                            final Intent removeIntent19 = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            removeIntent19.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", trackItem19.uri);
                            startService(removeIntent19);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires the controls and list, restores dialog and refresh state, then obtains the playlist:
     * from the playlist manager when the resources are expandable and the manager is idle, or
     * directly from resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a LocalBroadcastManager for the BroadcastReceivers
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio104132_activity_title);

        // The controls layout is inflated into the stub; an inflated id of -1 lets the inflated
        // view keep the id from its own layout, and the stub is hidden if inflation gives nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once here and get this activity as their click listener;
        // updatePlayButtons later reuses the same fields.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // Setting a fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improves performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareFallbackId == -1) shareFallbackId = AppInfo.getAppNameResId(this);
        boolean haveTrackItem = false;

        // Restore the saved state (if any).
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackItem = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent callingIntent = getIntent();
        // The auto-play extra is read only on a fresh create, so rotating the screen does not
        // replay the track.
        if (callingIntent != null && savedInstanceState == null) {
            // Check to see if we were called with intent extras
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle: expandable resources get the refresh action and a LOAD request
        // with a 24-hour age limit, or 0 when a track-info dialog was showing or pending.
        // Otherwise the playlist is built straight from the four resource arrays with repeat off,
        // the saved shuffle mode and the class name as id, and shown at once.
        if (!Radio104132_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio104132_track_types, R.array.Radio104132_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                final long maxAge = !(showingTrackInfo || haveTrackItem) ?
                        86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio104132/radio_playlist_472738_260045_104132";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio104132_track_files,
                        R.array.Radio104132_track_titles,
                        R.array.Radio104132_track_descriptions,
                        R.array.Radio104132_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // If this is an original create, check the playlist resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio104132_track_types, R.array.Radio104132_track_files);
            }
            // Check to see if we're actually expanding.
            if (Radio104132_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        //Volume buttons will adjust the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // The display comes from the window manager service, and its rotation is recorded only
        // when a display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the icon colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates dialog 3, an indeterminate progress dialog whose cancel stops the info task, and
     * dialog 2, the track-info AlertDialog. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case 3:        // Getting track info
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel clears state only when a task is still registered;
                        // removeDialog makes the next showDialog(3) create a fresh dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:        // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies the container; the view
                // is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder;
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog either way clears showingTrackInfo, so it is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a spinner requested before the menu existed
        // is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) updateRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded again into the same layout after the base class handles the delayed
        // load.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Stops background and timer work so nothing calls back into a destroyed activity: the info
     * task is cancelled and service and item references are dropped.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // The shuffle items leave handled false, so after the mode change the item is also offered
        // to super; the repeat items count as handled only when a playlist exists.
        if (id == R.id.shuffle_mode_on) {
            setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // Scrolls the current track to the top only when the service holds this playlist and
            // is active; otherwise a toast says there is none.
            if (isPlayingPlaylist() && audioService.isActive() && layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position and player state are stored before the playlist is rebuilt by
            // expansion.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (id == R.id.share) {
            String trackInfo = "";
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    trackInfo = getString(R.string.listening_to, trackTitle);
                }
                final AudioItem currentAudioItem = audioService.getCurrentItem();
                if (currentAudioItem != null && currentAudioItem.hasUrl()) {
                    if (trackInfo.length() > 0) trackInfo += " ";
                    trackInfo += currentAudioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem audioItem = playlist.getCurrentItem();
                trackInfo = getListeningText(audioItem);
            }

            if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, shareFallbackId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);

            startActivity(intent);
            handled = true;
        }

        // Items not handled here go to super; handled ones return true at once.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row and the player state are stored every time the activity
        // leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track-info fields each time it is shown, and for dialog 3 starts the
     * background fetch that will produce those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section (artist, album, year, trackInfoShoutcast, description) shows its
                // heading, rule and text only when its field is non-empty and hides all three
                // otherwise. Example: a stream result fills title, trackInfoShoutcast and
                // description, so the artist, album and year rows stay hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title string instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new description text
                                // has been laid out; done at once, it could be limited by the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Streams fetch remote metadata only for a URI that isNewLastHtml accepts;
                // otherwise the dialog opens straight away with empty info. Non-streams read
                // assets or files in a background task.
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    final boolean remoteItem = trackItem.type.isLiveStream();
                    if (remoteItem) {
                        // This is a stream so get any meta-data that might be available.
                        if (isNewLastHtml(trackItem.uri)) {
                            // Keep a copy of it for retained instance state storage.
                            pendingTrackItem = trackItem;

                            // Fire up a task to get the remote metadata.
                            final StreamInfoTask.DialogCallback listener = new Radio104132$15(this, trackItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        // Keep a copy of it for retained instance state storage.
                        pendingTrackItem = trackItem;

                        final TrackInfoCallback listener = new Radio104132$16(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String assetPath = trackItem.uri;
                                String pathPrefix = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example folder "radio" and URI "a.mp3" open "radio/a.mp3".
                                if (pathPrefix != null && !"".equals(pathPrefix)) {
                                    assetPath = pathPrefix + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                infoTask = null;
                                // Could not even get the asset
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio104132$17(this, trackItem));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            String trackUri = trackItem.uri;
                            task.execute(new String[]{trackUri});
                        }
                    }
                } else {
                    // No pending item, as when the process was recreated without one, also posts a
                    // runnable to the main thread.
                    if (handler != null) {
                        handler.post(new Radio104132$18(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match the pending ringtone, notification and alarm types. An empty
     * result array means the request was cancelled. The pending state is cleared afterwards for
     * every code, even the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: EXPANDED re-expands from resources
        // and SAVED reloads with the 24-hour limit; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio104132_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a non-configuration instance is being retained; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken live from its
     * ScrollView, so the restored dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save the track we're waiting on, if any.
        if (pendingTrackItem != null) state.putParcelable("GettingTrackInfo", pendingTrackItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Get the current scroll y and set the state for it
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

        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player preference is read again on every start, so a setting changed elsewhere
        // applies on return.
        playerPreference = PodcastPreferences.getPlayerType(this);

        // Binds AudioService with the START action and player type 3 unless a bind is done or
        // already under way; onServiceConnected finishes the setup later.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheBound) {
            final Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, which keeps registration balanced.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the controls up to date with the current audioService, if one is still held; the
        // connection callback repeats this once the binding arrives.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not saving
        // or expanding already.
        if (playlistExpandable && !Radio104132_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, which is why serviceBinding is checked
        // as well as serviceBound.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are dropped so the next setTrackTitle and seek-bar use look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
        // -1 means the swatch has no primary colour, so the controls keep their background; the
        // secondary colour is still applied to the icons.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(colorSecondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Makes the row current, then plays it through the service when the adapter has an item there
     * and the service is connected. trackTitleView is cleared so syncPlaybackUi sets the title
     * again, since it only writes the title when that field is null. If the service is not bound,
     * the same intent is also used to bind it.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A playlist built
     * with the same path, modes and id is placed in the manager's static holder first, and the
     * manager is told to save to the JSON file afterwards. The spinner starts now and
     * PLAYLIST_EXPANDED or an ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio104132_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio104132/radio_playlist_472738_260045_104132";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio104132_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio104132_track_files);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio104132_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio104132_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio104132_track_types);

        // Set the filename and be sure to save it.
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104132_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and later only
     * swaps its playlist. Then it scrolls to the stored row and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio104132));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on some other playlist. Example: paused on this same playlist gives no play, so
                // the user's pause is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play, the method returns here, leaving autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * One preferences file holds the shuffle and repeat modes for the player screens.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode: the saved preference first, then the activity's playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Stores the first fully visible row (-1, when no row is fully visible, becomes 0), plus the
     * playlist's player state and current index. commit writes synchronously before onPause
     * returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier versions grant it
     * with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // A device without a phone radio cannot use a ringtone.
    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable, so only an explicit PHONE_TYPE_NONE
        // hides the ringtone option.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist goes into the manager's static holder before SAVE is sent, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104132.PlaylistManager.action.SAVE", null,
                this, Radio104132_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104132_playlist.json");
        Radio104132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to the new playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already assigned newPlaylist to `playlist`, so the equality test compares
        // the service's list with the new one. If they differ and are not the same playlist, the
        // method returns without handing it over. If they are the same playlist, the service's
        // current track is found in the new list, by index when that still points to the current
        // item, otherwise by item and then by URI. Example: service index -1 but current item X at
        // 5 in the new list sets index 5.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list so its state matches
                // the service before the service takes it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks on
     * disk whether the cached path exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Works out the icon colour, from the toolbar theme's text colour when iconPref is -1,
     * otherwise iconPref itself. It then derives accentColor from the theme's tint and colours the
     * play, pause and stop icons and both text views.
     */
    private void applyToolbarColor(int iconPref) {
        if (iconPref == -1) {
            final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            iconColor = iconPref;
        }
        accentColor = iconColor;
        final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, theme), iconColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the refresh spinner by expanding the menu item's action view. If the menu does not
     * exist yet, refreshAnimating remembers the request and onCreateOptionsMenu replays it; for
     * example a refresh during onCreate leaves it true until the menu is built.
     */
    private void updateRefreshItem() {
        boolean updateProgress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            updateProgress = true;
        }
        refreshAnimating = updateProgress;
    }

    /**
     * Collapses the spinner if the item exists and clears the replay flag either way.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Matches the controls to the service when it holds this playlist. An active service updates
     * the title (only when the title view is not cached), the elapsed time and the progress loop;
     * an inactive one resets the time. The buttons follow isPlaying in both cases.
     */
    private void syncPlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Plus the time, restart the progress updates
                    // - because we may have been stopped.
                    final int elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(elapsedTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Set up progress updates.
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Posting again while a tick is already queued would leave two loops
                            // running, each rescheduling itself.
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                // Update the Play/Pause buttons.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this activity's, whether or not audio is
     * playing; most UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Finds the time view lazily; when it cannot be found the text is dropped.
     */
    private void setCurrentTimeText(final String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the shuffle mode on both this list and the service's list, which may be a different
     * playlist, stores it under PLAYLIST_MODE for getPlaylistMode, and shows the message only when
     * it is non-empty.
     */
    private void setPlaybackMode(final Playlist.ShuffleMode playbackMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = playbackMode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playbackMode;
        }

        final SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and on this list, stores it under REPEAT_MODE, and
     * shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other throws
     * IllegalArgumentException, and startSetRingtone is only given those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sends the row to SetRingtoneService only when external storage is mounted, the row exists
     * and the track is not a live stream. A plain ringtone also needs a phone radio. The item,
     * playlist folder and type go in the intent; each failing check shows its own toast instead.
     */
    private void startSetRingtone(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone cannot set a ringtone.
                        boolean phoneCapable = isPhoneCapable();
                        if (!phoneCapable && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent setRingTone = new Intent(this, SetRingtoneService.class);
                            setRingTone.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingTone.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingTone.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingTone);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background pass that brings each playlist row's cache record in line with the files on disk
     * and the player's state, returning whether anything changed so onPostExecute redraws the
     * list. onStop cancels it, and the loops test isCancelled on each row.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean needsUpdate = false;
            if (playlist != null && audioCacheService != null) {
                // Both cache switches are read once per run, so a change during the pass applies
                // only to the next run.
                final boolean cacheUsable = CachePreferences.isCacheEnabled();
                final boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in as the current item, so
                    // isSameAs is taken against it for every row.
                    final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A saved item keeps that mark only while caching is on and its
                                // file exists; otherwise the mark is removed. A DOWNLOADED item
                                // becomes saved if its file exists, or goes back to NONE; both
                                // count as a change.
                                if (cacheItem.saved) {
                                    // A permanently-cached item whose file must still exist.
                                    if (!(cacheUsable && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setSaved(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && isCachedFilePresent(cacheItem.fileName)) {
                                        // Keep it around.
                                        audioCacheService.setSaved(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                // The state was read before the updates above, so a queued item
                                // still downloads, and a PLAYING or STREAMING mark left on a row
                                // that is no longer current becomes STOPPED.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Not the item being played any more.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current row follows the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped player leaves the row as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Sync the cache state of the current item with the player state.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the saved and downloaded records are reconciled;
                    // continue skips rows that need no change so needsUpdate stays false for them.
                    final int playlistSize = playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // A permanently-cached item whose file must still exist.
                                    if (cacheUsable && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && isCachedFilePresent(cacheItem.fileName)) {
                                        // Keep it around.
                                        audioCacheService.setSaved(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task uses raw Object types; onPostExecute unboxes
            // it.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and at least one row
            // changed.
            if (!isCancelled() && needsUpdate) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
