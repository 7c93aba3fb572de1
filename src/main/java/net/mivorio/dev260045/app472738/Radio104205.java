/*
 * An Android activity that shows a radio playlist, controls playback in a bound AudioService by
 * sending it intents, and mirrors the service's state in play and pause buttons, a title line and
 * a time display. onStart binds the audio and cache services and registers three local broadcast
 * receivers, and onStop undoes each of these, so the two methods must stay paired. A
 * non-expandable playlist is built at once from resource arrays. An expandable one arrives
 * asynchronously from Radio104205_PlaylistManager, whose LOADED or EXPANDED broadcasts install it
 * here and in the service. Long-pressing a track can set a ringtone, notification or alarm sound
 * after permission checks, share it, download it through AudioCacheService, or open a track info
 * dialog filled by background tasks. Shuffle and repeat choices are written to shared preferences
 * and applied to both the local playlist and the service's playlist.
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
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshPlaylistView, so row taps and long presses reach
 * onItemClick and onCreateItemContextMenu here.
 */
public class Radio104205 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
     * AppInfo, and the share paths use it as fallback text when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog, the
     * write-settings screen or a permission callback is pending; -1 means nothing is pending, and
     * every outcome resets it.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track the pending sound request is for; it is paired with
     * pendingRequestType and cleared together with it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType streamType = PlayerType.STREAM;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio104205_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean retainingInstance = false;

    private static boolean enabled = true;

    /**
     * Created lazily by showToast and reused, so successive shuffle or repeat messages update one
     * Toast object instead of building a new one each time.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Text and icon colour for the control bar; applyToolbarColor replaces it with the toolbar
     * theme colour or with the swatch text colour.
     */
    private int themeColor = 0xdfffffff;
    private int swatchColor;
    private int tintColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onStop or a disconnect; many paths check
     * audioService for null rather than this flag.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind a second time before the
     * connection callback arrives; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * These four flags gate the context-menu entries and their handlers; nothing in this class
     * assigns them after initialization, so each entry stays available (ringtone additionally
     * needs a phone radio).
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the Share action is pinned to the toolbar; when false onCreateOptionsMenu removes
     * the item.
     */
    private boolean shareShownAsAction = true;
    /**
     * Holds the boolean returned by bindService for the cache service, and is set again on connect
     * and cleared on disconnect, so onStop only unbinds a binding that was accepted.
     */
    private boolean cacheBound;

    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing so it can be
     * saved in the instance state and shown again after recreation, and the Stopped handling
     * compares it with the no_track string.
     */
    private String statusText;
    /**
     * Flipped on each blink tick; the tick applies the current value first and then flips it, so
     * starting from false the time first disappears and then reappears.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread, which dialog calls require.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played at most
     * once, either when the service connects or when the playlist view is refreshed, and is then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Request to start the first track once both the playlist and the service are ready; onCreate
     * clears it, and both consumers reset it after acting.
     */
    private boolean autoPlayFirst;

    /**
     * True when the playlist resource arrays mark the list as expandable, meaning it is loaded,
     * expanded and saved by Radio104205_PlaylistManager instead of being built in onCreate; saved
     * in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Records that refresh progress was asked for before the Refresh menu item existed;
     * onCreateOptionsMenu starts the progress once refreshItem is set.
     */
    private boolean progressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item; it is true exactly when the
     * playlist is expandable, and it is saved across recreation.
     */
    private boolean needsRefresh;

    /**
     * Null until the menu is created, and also when Refresh was removed; startRefreshProgress and
     * stopRefreshProgress fall back to the progressWhenReady flag in that case.
     */
    private MenuItem refreshItem;

    private CacheHelper cacheHelper;
    /**
     * Cancelled and cleared in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheTask;

    private AudioService audioService;
    private ServiceConnection audioConnection;
    private AudioServiceReceiver audioReceiver;

    /**
     * Obtained from the cache service binder on connect; the download, cancel, reset and delete
     * context actions call it directly when it is set and otherwise fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ServiceConnection cacheConnection;

    /**
     * The activity's current playlist; onServiceConnected may swap it for the service's own
     * instance when both describe the same playlist, so index and state changes are shared.
     */
    private Playlist playlist;

    /**
     * Blinks the elapsed-time view while playback of this playlist is paused; the Preparing,
     * Playing and Stopped states stop it and leave the view visible.
     */
    private BlinkTimer timeBlinker;

    /**
     * seekBar and trackTitleView are cleared in onStop and looked up again on demand, so code that
     * uses them must allow for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The item whose information is being fetched; it is put into the saved instance state so a
     * recreation during the fetch restarts it, and it is cleared when the fetch finishes, fails or
     * is cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * Live-stream location compared by isNewSource: a stream whose location equals it skips the
     * metadata query and shows the dialog with empty stream info. Saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadUrl;

    /**
     * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
     * reset it, and onSaveInstanceState reads the dialog's scroll position only while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * These strings fill the track info dialog (id 2) in onPrepareDialog; each empty or null value
     * hides its heading, rule line and text, except the title, which falls back to
     * track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running info fetch; onDestroy and cancelling the progress dialog cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;

    /**
     * Self-rescheduling task that updates the seek bar and elapsed time once a second while the
     * service is playing.
     */
    private Runnable progressTicker;

    {
        // Built in an instance initializer so the connection exists before onStart or playTrack
        // can pass it to bindService.
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                // Run first so the title, time and buttons show the service's current state before
                // any playlist is handed over or auto-play starts.
                updateNowPlaying();

                // When the service is paused on this same playlist, the elapsed time starts
                // blinking straight away, matching what the Paused broadcast would do.
                if (audioService != null && isPlaylistActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }

                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        // If the service already holds an equivalent playlist, the activity adopts
                        // the service's instance, so its current index and player state appear in
                        // the list, and the adapter is repointed at it.
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(serviceList);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // A track requested by the launching intent takes precedence over
                    // autoPlayFirst; both are cleared so reconnecting later does not start
                    // playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag changes here; audioService keeps its reference until onDestroy
                // clears it.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // The cache service is reached the same way as the audio service, through the
                // reference held by the binder.
                cacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                // audio_cache.dat is selected before mergeAndDelete is called with this activity's
                // own cache file name, and the two calls run in that order on each connect.
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Radio104205_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // A lost cache connection also drops cacheHelper, so nothing keeps using helper
                // state tied to the old service.
                cacheHelper = null;
            }
        };

        // Each tick shows or hides the time view from timeBlinkVisible and then flips it; for
        // example, starting from false the ticks give hidden, shown, hidden and so on until stop
        // is called.
        timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (timeBlinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });

        // A position of -1 means the service has none, which shows 0:00; the task reposts itself
        // after 1000 ms only while isPlaying is true, so it ends by itself after a pause or stop.
        progressTicker = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setTimeText("0:00");
                        }
                        // The next tick is posted on whichever view is available: the seek bar
                        // when it exists, otherwise the elapsed-time view.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(this, 1000);
                    } else {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    /**
     * Lower-cases the fixed word before appending the suffix, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track: the title, followed in parentheses by whichever of
     * album, artist and year are non-empty, comma-separated in that order, then the URI when the
     * track is downloadable. For example, title Tune, no album, artist Band and year 1990 gives
     * Tune (Band, 1990). A track with no title falls back to its URI alone. The result always goes
     * through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem track) {
        String msg = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (track.isDownloadable()) {
                    // The space is added only when there is a title to separate from the URI.
                    msg = (title.length() > 0) ? title + " " : title;
                    msg += track.uri;
                } else {
                    msg = title;
                }
            } else {
                String location = track.uri;
                if (location != null && location.length() > 0)
                    msg = track.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the current playlist to the service and sends its play action with the
            // current index (0 when there is no playlist). startService delivers the command even
            // though the service is already bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves the track itself; otherwise
                // only the local cursor moves and the list is redrawn so the highlight follows.
                // Without a playlist a toast is shown.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: only SEQUENTIAL switches to SHUFFLE, and any other mode
                // switches back to SEQUENTIAL; the change is stored and announced by
                // setShuffleMode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the current mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the three receivers with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio104205_activity_title);

        // The control bar is inflated into the music_controls stub. NO_ID leaves the inflated root
        // with the id from its own layout, and if inflation returns nothing the stub is hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View v = controls.inflate();
            if (v == null)
                controls.setVisibility(View.GONE);
        }
        // Each button is looked up only if not already cached, and a button missing from the
        // layout is skipped.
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

        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change; the adapter is attached later in refreshPlaylistView.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean getTrackInfo = false;
        // Restores the state written by onSaveInstanceState; the keys here and there must match
        // exactly, including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means an info fetch was in progress when the state was saved; this
            // also selects a zero cache age below.
            getTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Redisplays the last status text so the title line survives rotation.
            if (statusText != null)
                setTrackTitle(statusText);

            // Defaults to false if not set.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a recreated activity does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the playlist manager is idle, the activity decides how to obtain the list; when it
        // is busy, the manager's broadcast will deliver the list instead.
        if (!Radio104205_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio104205_track_types,
                    R.array.Radio104205_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // Use the cached playlist when restoring track info, else refresh it once a day.
                long maxCacheAge
                        = (!showingTrackInfo && !getTrackInfo) ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylist(maxCacheAge); // populates adapter when broadcast received
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat OFF, the stored shuffle mode and the activity class name as its id,
                // then shown at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio104205/radio_playlist_472738_260045_104205";
                expander = expander.fromResources(this, R.array.Radio104205_track_files,
                                     R.array.Radio104205_track_titles,
                                     R.array.Radio104205_track_descriptions,
                                     R.array.Radio104205_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A recreated instance keeps the expandable flag from its saved state; only a fresh
            // start recomputes it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio104205_track_types,
                        R.array.Radio104205_track_files);
                // If playlist is expandable, show 'Refresh' action either way.
                needsRefresh = playlistExpandable;
            }
            // If the manager is expanding the list, the refresh spinner starts, or is deferred
            // until the menu exists.
            if (Radio104205_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ad);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyToolbarColor to take its colour from the toolbar theme.
        applyToolbarColor(-1);
    } // onCreate()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The Share item is pinned to the toolbar or removed, and Refresh is kept only when
        // needsRefresh is true.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareShownAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here so that progress requested before the menu existed
        // (progressWhenReady) can start now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        }
        else {
            // Clearing refreshItem makes later progress calls only record the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // The share text comes from the service when it is active: its now-playing text unless
            // that is the no_track string, plus the URI of a downloadable current item. Otherwise
            // it comes from the local current track. If both give nothing, it falls back to the
            // app name.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isDownloadable()) {
                        if (msg.length() > 0)
                            msg += ' ';
                        msg += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.goto_current_track:
                // The current track is scrolled to the top of the list only when the service is
                // active on this same playlist.
                if (isPlaylistActive() && audioService.isActive() && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            // The repeat entries are marked handled only when a playlist exists; otherwise the
            // item falls through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                consumed = true;
                break;
            // The list position and playback state are saved before the playlist manager rebuilds
            // the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
        }

        // Items handled here return true; anything else returns whatever the superclass reports.
        if (!consumed) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back in onCreate.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored trackInfoScrollY is left out.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When returning from the stopped state, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED triggers a new expansion, SAVED reloads the file if it is under
     * one day old (86,400,000 ms), and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio104205_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxCacheAge = 1000 * 60 * 60 * 24; // One day
                loadPlaylist(maxCacheAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are written on every pause, so they exist even if the
        // process is killed afterwards.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled and the service reference dropped so no callback touches
        // this activity after destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. The permission is checked again
        // with canWriteSettings rather than taken from resultCode; when granted, the saved request
        // resumes through requestSetSound, which may still ask for storage permission.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    requestSetSound(pendingRequestType, pendingTrackIndex);
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the request types passed by requestSetSound: 1 and 2 map to sound
        // types 1 and 2, and 3 (alarm) maps to sound type 4. For example, granting request 3 calls
        // setSound(pendingTrackIndex, 4). Pending values are cleared afterwards whatever the
        // result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect when the activity comes back.
        streamType = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bind while one is requested or active. The START action and
        // player type 3 are carried in the binding intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so start and stop stay balanced.
        if (audioReceiver == null) {
            // Playback broadcasts from the service: state, now-playing text, position, track
            // change and error.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService after setSound starts it.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            // Results from the playlist manager for load, save and expand requests.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // If the service has not connected yet, this returns without change and onServiceConnected
        // repeats it.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on stop unless the manager is already saving it.
        if (playlistExpandable && !Radio104205_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected, and both flags
        // are reset so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Nulling the title view also makes the next updateNowPlaying refresh the title from the
        // service, since it only does so when this reference is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadUrl; null always counts as not
     * new.
     */
    private boolean isNewSource(String url) {
        if (url != null && !url.equals(lastBadUrl))
            return true;
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cached path exists
     * on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * From API 23 on, changing system sounds needs the user-granted write-settings permission;
     * older versions grant it at install time, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then explains why the permission is needed. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * Cancel, any other button or dismissal clears the pending request.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
          DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which can be a
     * different object, then stores the enum name under PLAYLIST_MODE so getShuffleMode can read
     * it back. commit writes synchronously. A null or empty toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist serviceList
                = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null)
            serviceList.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * The service is changed through its setter and the local playlist through its field; the name
     * is stored under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * statusText is updated even when no title view can be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * A colour of -1 means derive it from the toolbar theme's text colour; if the theme is
     * missing, themeColor keeps its previous value. The tint colour starts as themeColor and is
     * refined from the same theme, while the buttons and texts are coloured with themeColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        tintColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeId), themeColor);

        ImageView tempView = (ImageView)findViewById(R.id.play);
        if (tempView != null)
            tempView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        tempView = (ImageView)findViewById(R.id.pause);
        if (tempView != null)
            tempView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView tempText = (TextView)findViewById(R.id.track_title);
        if (tempText != null)
            tempText.setTextColor(themeColor);
        tempText = (TextView)findViewById(R.id.time_current);
        if (tempText != null)
            tempText.setTextColor(themeColor);

        tempView = (ImageView)findViewById(R.id.stop);
        if (tempView != null)
            tempView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 leaves the control bar colour unchanged; the text colour is applied
        // in either case.
        if (bgColor != -1) {
            swatchColor = bgColor;

            LinearLayout mc = (LinearLayout)findViewById(R.id.music_controls);
            if (mc != null)
                mc.setBackgroundColor(swatchColor);
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks storage permission before changing a system sound. When it is missing, the user
     * either sees a rationale first or gets the system request directly, with the request type as
     * request code; the method then returns and onRequestPermissionsResult completes the work.
     * With permission, request type 3 becomes sound type 4, and 1 and 2 pass through.
     */
    private void requestSetSound(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio104205.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        switch(type) {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Takes sound types 1, 2 and 4, not request types; for example 3 would throw, which is why
     * requestSetSound converts 3 to 4 before setSound calls this.
     */
    private String getSoundTypeName(int requestType) {
        int resId;
        switch(requestType) {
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
                throw new IllegalArgumentException("Invalid type: " + requestType);
        }

        return getString(resId);
    }

    /**
     * Refuses unless external storage is mounted, the index is valid and the track is not a live
     * stream. The ringtone type (1) is also refused on devices without a phone radio. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
     * back through SetRingtoneReceiver.
     */
    private void setSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selected = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent srs = new Intent(this, SetRingtoneService.class);
                        srs.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", selected);
                        srs.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        srs.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(srs);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as a row without a position, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id carries the track index, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
     * and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 means no track and goes straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();

            // Track info stores the item and shows the progress dialog (id 3); onPrepareDialog
            // then starts the actual fetch for trackInfoItem.
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem info = playlist.getItem(index);
                    if (info != null) {
                        info.type.isLiveStream();
                        trackInfoItem = info;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Sound entries first make sure system settings can be written, and only then go
            // through requestSetSound, which handles storage permission.
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestSetSound(1, index);
                        else
                            requestWriteSettings(1, index);
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestSetSound(2, index);
                        else
                            requestWriteSettings(2, index);
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestSetSound(3, index);
                        else
                            requestWriteSettings(3, index);
                    }
                    return true;
                // Shares the long-pressed track's text, built by getNowPlayingText, through a
                // plain-text send intent.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String msg = getNowPlayingText(track);
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    return true;
                // Download then play: a play intent for this index and playlist is wrapped in a
                // PendingIntent and handed to the cache service, which fires it when the download
                // ends. A second PendingIntent carries the manager's load intent for the saved
                // playlist file.
                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist newList = playlist;
                            String title = audioItem.title;
                            Intent play = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null,
                                    this, AudioService.class);
                            play.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
                            play.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);

                            if (newList != null)
                                play.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", newList.id);

                            play.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio104205_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                play.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);
                            Intent loadIntent = Radio104205_PlaylistManager.createLoadIntent(this,
                                    "Radio104205_playlist.json");
                            play.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));

                            // The play intent is wrapped so the cache service can fire it once the
                            // download ends. Each PendingIntent gets its own request code from
                            // RequestCodes.next(). Android matches PendingIntents without looking
                            // at extras, so with flags 0 a shared request code could return an
                            // earlier PendingIntent that still carries the old track index.
                            PendingIntent autoplay = PendingIntent.getService(this,
                                    requestCode, play, 0);
                            // Without a PendingIntent there is nothing to fire after the download,
                            // so the action stops with an error toast.
                            if (autoplay == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // Uses the bound service when available; otherwise the request is sent
                            // as a DOWNLOAD intent using the application context, which does not
                            // depend on this activity staying alive.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplay);
                            } else {
                                Intent queue = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                queue.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                                queue.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                                queue.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", autoplay);
                                startService(queue);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                // Queues a download without playing it afterwards; live streams and items that are
                // not downloadable are skipped.
                case 12:
                    // Queue download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent queue = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                queue.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                                queue.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                                startService(queue);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service and does nothing without it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when this row is the service's current track on the same
                // playlist, so a long press on another row cannot interrupt playback.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Resets a track's saved progress to 0. For the track now playing on this playlist
                // the service playback is reset too; the list is redrawn only when something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUrl(index), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    // Delete downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent queue = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                queue.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                                startService(queue);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the first fully visible row (0 when none is), the player state name and the current
     * track in this activity's own preferences; refreshPlaylistView reads listIndex back to
     * restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True when the service holds a playlist that this activity's playlist considers the same;
     * many UI updates and broadcasts are ignored otherwise.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A named preference file separate from getPreferences, used for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode name wins; without one the local playlist, then the service, then SEQUENTIAL
     * supply it. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Moves the local cursor, then plays only if the adapter returns an item for that index, so
     * nothing plays before an adapter is attached. The service gets the playlist and a play intent
     * for the index. If it is not yet bound, the play intent is also used to bind; otherwise the
     * display is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes updateNowPlaying write the new track's title.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is younger than maxAgeMillis; with 0
     * any saved copy is too old. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.action.LOAD", null,
                this, Radio104205_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104205_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // disables ringtone setting.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the Refresh action view as a progress indicator, or records the request when the
     * menu item does not exist yet.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls to
     * the saved listIndex. A pending auto-play runs only if the service is stopped or paused on a
     * different playlist, so a paused session of this playlist is not restarted.
     */
    private void refreshPlaylistView() {
        final RecyclerView rv = recycler;
        if (rv == null)
            return;

        if (rv.getAdapter() == null) {
            rv.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio104205));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)rv.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The intent's track request is consumed whether or not it played.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the auto-play flags are left as they are.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Does nothing until the service is bound and on this playlist. The title is taken from the
     * service only when the title view reference is null, so text from broadcasts is not
     * overwritten. The ticker is started 1000 ms later while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressTicker, 1000);
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause is visible only while playing on this playlist; in every other case Play is visible
     * instead, so exactly one of the two shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean running = (playing && isPlaylistActive());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (running)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (running)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the
     * intent starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.action.SAVE", null,
                this, Radio104205_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104205_playlist.json");
        Radio104205_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that has the same path, id and modes as the one
     * built in onCreate, then passes the four resource array ids. SAVE_AFTER_EXPANDING makes the
     * manager write the result itself, and the spinner runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio104205_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio104205/radio_playlist_472738_260045_104205";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio104205_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio104205_track_files);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio104205_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio104205_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio104205_track_types);

        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104205_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list already equals the activity's, the index search is
                // skipped and only the player state is copied.
                if (!current.isEqualTo(playlist)) {
                    // A service list that is a different playlist keeps the service untouched.
                    if (!current.isSamePlaylist(newList))
                        return;

                    int index = current.getCurrentIndex();
                    // The service's current index is trusted only when it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first by item and then by URI. For example, if the playing item moved from
                    // index 4 to index 2 in the new list, index becomes 2.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1)
                                index = newList.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track information and dialog 3 the progress while it is fetched;
        // showDialog and removeDialog use these ids.
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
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
            }

            case 3: {
                ProgressDialog ret = new ProgressDialog(this);
                ret.setMessage(getString(R.string.getting_track_info));
                ret.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3, so it is created afresh and
                // triggers a new fetch next time; if no task is running, the cancel does nothing
                // further.
                ret.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return ret;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section is shown only for non-empty text and otherwise hidden with its
        // heading and rule line, so an empty field takes no space.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title_text != null)
                    title_text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.VISIBLE);
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.GONE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.GONE);
                    if (artist_text != null)
                        artist_text.setVisibility(View.GONE);
                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null)
                        album_heading.setVisibility(View.VISIBLE);
                    if (album_line != null)
                        album_line.setVisibility(View.VISIBLE);
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null)
                        album_heading.setVisibility(View.GONE);
                    if (album_line != null)
                        album_line.setVisibility(View.GONE);
                    if (album_text != null)
                        album_text.setVisibility(View.GONE);
                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null)
                        year_heading.setVisibility(View.VISIBLE);
                    if (year_line != null)
                        year_line.setVisibility(View.VISIBLE);
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null)
                        year_heading.setVisibility(View.GONE);
                    if (year_line != null)
                        year_line.setVisibility(View.GONE);
                    if (year_text != null)
                        year_text.setVisibility(View.GONE);
                }

                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.GONE);
                    if (shoutcast_text != null)
                        shoutcast_text.setVisibility(View.GONE);
                }

                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null)
                        description_heading.setVisibility(View.VISIBLE);
                    if (description_line != null)
                        description_line.setVisibility(View.VISIBLE);

                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling earlier would have no content to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description_heading != null)
                        description_heading.setVisibility(View.GONE);
                    if (description_line != null)
                        description_line.setVisibility(View.GONE);
                    if (description_text != null)
                        description_text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // Get Track Info
            // The fetch starts each time the progress dialog is prepared. Non-live tracks use
            // AssetInfoTask or FileInfoTask, whose tags fill artist, album and year. Live
            // streams query metadata only when their location differs from lastBadUrl.
            final AudioItem track = trackInfoItem;
            if (track != null) {
                if (!track.type.isLiveStream()) {
                    trackInfoItem = track;
                    TrackInfoCallback taskCallback = new Radio104205$16(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                        infoTask = assetTask;
                        try {
                            String file = track.uri;
                            // Asset tracks are opened relative to the playlist folder when it is
                            // set; for example folder Radio104205 and URI a.mp3 open
                            // Radio104205/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                file = folder + "/" + file;
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // post must be done on UI thread
                                handler.post(new Radio104205$17(this, track));
                            }
                        }
                    } else {
                        FileInfoTask htmlTask = new FileInfoTask(taskCallback);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[] {track.uri});
                    }
                } else {
                    if (isNewSource(track.uri)) {
                        trackInfoItem = track;
                        StreamInfoTask.DialogCallback taskCallback = new Radio104205$15(this, track);
                        StreamInfoTask remoteTask = new StreamInfoTask(taskCallback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {track.uri});
                    } else {
                        // A stream matching lastBadUrl is shown immediately with empty info, so no
                        // query runs.
                        showTrackInfo(track, StreamInfo.empty());
                    }
                }
            } else {
                if (handler != null) {
                    // post must be done on UI thread
                    handler.post(new Radio104205$18(this));
                }
            }
        }
    }

    /**
     * Clears the fetch state at once from whichever thread calls it, then on the UI thread
     * replaces the progress dialog with the info dialog, filled by setTrackInfo and scrolled to
     * the top.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(track, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewSource(track.uri);
                }
            });
        }
    }

    // The steps showTrackInfo runs before and after filling the fields, for the tag callbacks.
    void dismissTrackInfoProgress() {
        // Only the running task reference is dropped; trackInfoItem and the dialogs are left
        // unchanged.
        infoTask = null;
    }

    void updateTrackInfoViews() {
        // The next preparation of dialog 2 starts its description at the top.
        trackInfoScrollY = 0;
    }

    /**
     * StreamInfo.empty() is compared by reference and treated as no metadata. With metadata, a
     * song title is added after a blank line, so Station and Tune give Station, an empty line,
     * then Tune. A status of 0 reads as offline. Artist, album and year are always emptied, which
     * hides their rows.
     */
    private void setTrackInfo(AudioItem track, StreamInfo result) {
        String shoutcast;
        if (result != null && result != StreamInfo.empty()) {
            // The platform line separator is used, so the blank line between station and song
            // title is two separators.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? track.title + newline + newline + result.getSongTitle()
                    : track.title;
            shoutcast = getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, with or without stream metadata.
        trackInfoDescription = track.description;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handles the manager's results. LOADED and EXPANDED install the manager's playlist with
     * repeat OFF and the stored shuffle mode, sync it into the service and redraw the list.
     * NOT_LOADED starts an expansion. ERROR stops the spinner only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old playlist; the service is updated only if it had none or held the same
                // one.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getShuffleMode();

                Playlist requestList = Radio104205_PlaylistManager.getCurrentPlaylist();
                if (requestList != null) {
                    playlist = requestList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded list is written back at once; the expanded branch skips this
                    // because the manager was asked to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // If the service is paused on this playlist, the time blinks as it does after
                    // the service connects.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getShuffleMode();

                Playlist requestList = Radio104205_PlaylistManager.getCurrentPlaylist();
                if (requestList != null) {
                    playlist = requestList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472738.Radio104205.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status name must match a PlaylistStatus constant, otherwise valueOf
                    // throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries for the playlist's tracks with files on disk
     * and with playback, returning whether anything changed so onPostExecute can redraw the list.
     * It reads the activity through the activity field, which therefore must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio104205 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataSetChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Despite their names, the first flag holds whether caching is enabled and the
                // second whether automatic download is enabled.
                boolean wifiLan = CachePreferences.isCacheEnabled();
                boolean delete = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistStarted = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison item for isCurrent.
                    AudioItem current = playlistStarted ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n_tracks = activity.playlist.size();
                    // Each iteration checks isCancelled, so cancelling from onStop ends the loop
                    // between tracks.
                    for (int i = 0; i < n_tracks && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String location = track.uri;
                        boolean isCurrent = track.isSameAs(current);

                        if (activity.cacheService.contains(location)) {
                            CacheItem item = activity.cacheService.getItem(location);

                            // An entry marked saved whose file is missing, or for which caching is
                            // disabled, loses its saved mark. A DOWNLOADED entry becomes saved if
                            // its file exists and caching is on, otherwise it falls back to NONE.
                            if (item.saved) {
                                if (!(wifiLan && activity.cachedFileExists(item.fileName))) {
                                    activity.cacheService.setSaved(location, false);
                                    dataSetChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiLan && activity.cachedFileExists(item.fileName)) {
                                    activity.cacheService.setSaved(location, true);
                                } else {
                                    activity.cacheService.setStatus(location, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // With automatic download enabled, queued downloadable non-live tracks
                            // are started. A PLAYING or STREAMING mark on any track other than the
                            // service's current one is changed to STOPPED.
                            if (delete && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.download(track.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playlistStarted || !isCurrent) {
                                    activity.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                        // The current track's entry is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (playlistStarted && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setStatus(location, activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                dataSetChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(location, CacheItem.CacheState.PAUSED);
                                dataSetChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved and downloaded marks are
                    // reconciled, with the same rules as above.
                    int n_tracks = activity.playlist.size();
                    for (int i = 0; i < n_tracks && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;
                        String location = track.uri;

                        if (activity.cacheService.contains(location)) {
                            CacheItem item = activity.cacheService.getItem(location);

                            if (item.saved) {
                                if (!(wifiLan && activity.cachedFileExists(item.fileName))) {
                                    activity.cacheService.setSaved(location, false);
                                    dataSetChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiLan && activity.cachedFileExists(item.fileName)) {
                                    activity.cacheService.setSaved(location, true);
                                } else {
                                    activity.cacheService.setStatus(location, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(dataSetChanged);
        } // doInBackground()

        @Override
        protected void onPostExecute(Object result) {
            Boolean datasetChanged = (Boolean)result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && datasetChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    } // CacheSyncTask

    /**
     * Updates the controls from service broadcasts; any broadcast arriving while the service is
     * not on this playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; an unknown name makes valueOf throw
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the Pause button, stops blinking with the
                    // time visible, and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows Play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;
                    // Stopped resets position and buttons, stops blinking with the time visible,
                    // and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so row highlighting follows the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as the formatted zero time.
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any other text is
                // replaced by a blank, unless the title currently reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                // An error message replaces the title line; a broadcast without one changes
                // nothing.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
}
