/*
 * Radio playlist screen that lists audio items, drives a bound AudioService through started
 * intents, and keeps its controls in step with the local broadcasts that service sends. The
 * playlist is either built at once from four resource arrays or, when Playlist.isExpandable says
 * so, loaded or expanded by Radio225603_PlaylistManager, whose result comes back through
 * PlaylistManagerReceiver and is installed by updateList. onStart binds the audio and cache
 * services and registers three receivers, and onStop unbinds and unregisters them, so broadcasts
 * reach this screen only between those calls. Context menu actions set ringtones, share, fetch
 * track info or manage cached downloads, with pendingType and pendingIndex carrying a ringtone
 * request across permission dialogs and results.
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
 * Acts as the click listener for the control buttons and, through updateList, as the adapter's
 * item-click and context-menu listener, so all list and button input arrives at onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio225603 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means unresolved; onCreate fills it from AppInfo once, and the share actions use it to
     * name the app when no track text is available.
     */
    int appId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Request kind (1 ringtone, 2 notification, 3 alarm) and playlist position held while a
     * permission dialog or the write-settings screen is open; -1 means nothing is pending, and
     * every outcome path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * The list shown on screen; it is replaced wholesale by the manager's playlist on load or
     * expand, and by the service's own instance when onServiceConnected finds the two are the same
     * playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is issued, so onStart does not issue a second bind while the first is still
     * connecting.
     */
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService, so it is true once the bind request is accepted,
     * before the connection arrives; onStop relies on it to decide whether to unbind.
     */
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * the binding between onStop and the next connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheHelper cacheBinding;
    private TextView trackTitle;
    private TextView timeCurrent;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Autoplay requests: autoPlayTrack comes from the launching intent's AutoPlayTrack extra on a
     * fresh start, and whichever of updateList or onServiceConnected first has both a playlist and
     * a service consumes it by resetting it to -1.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Captured in onCreateOptionsMenu only when the refresh item stays in the menu; null
     * otherwise, which makes startRefreshProgress defer instead of expanding.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress is requested before the menu exists; onCreateOptionsMenu then starts the
     * progress, and the flag is cleared once the action view is expanded. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the menu; onCreate sets it for expandable playlists and
     * it is saved in instance state.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays describe a playlist that the manager must expand; it gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private String statusText;
    /**
     * Static, so the parent checker is one instance shared by every Radio225603 activity.
     */
    private static boolean enabled = true;
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Icon and highlight colors start at this constant and are overwritten by applyToolbarColor
     * once a toolbar theme or swatch color is available.
     */
    private int iconColor = -536870913;
    private int highlightColor = -536870913;
    private int toolbarColor;

    /**
     * These flags decide which context menu entries are added and whether share appears as an
     * action button or is removed from the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Flipped by each blinkTimer tick; it names the visibility the next tick will apply to the
     * time text.
     */
    private boolean timeVisible = false;
    /**
     * Created with the constructing thread's looper; activities are constructed on the main
     * thread, so runnables posted from background track-info work run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * One Toast reused by showToast, so quick successive messages replace the shown text instead
     * of queuing separate toasts.
     */
    private Toast toast = null;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio225603_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio225603_activity_title);

        // Apply the RadioControls layout into the ViewStub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared on the inflated layout's root instead of giving it a
            // stub-assigned id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            // If inflation gave no view the stub is hidden; when the stub itself is absent the
            // lookups below find no buttons and the listeners stay unset.
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // Buttons are looked up only if not cached yet and wired only when found, so a layout
        // without one of them does not fail here.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so the
        // notifyDataSetChanged calls elsewhere need not re-measure the list itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a track-info request was in flight at save time; it forces the
        // playlist load below to use a maximum age of 0.
        boolean forceRefresh = false;
        if (savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                forceRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores statusText again, so the restored title survives the next
            // save even before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh creation, so recreating after rotation does not
        // replay the requested autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle the playlist source is decided here; when it is busy loading or
        // expanding, its broadcast delivers the playlist later.
        if (!Radio225603_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio225603_track_types,
                    R.array.Radio225603_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Worked value: 86400000 ms is 24 × 60 × 60 × 1000, one day; while track info is
                // showing or was pending, the maximum age passed to the manager is 0 instead.
                long maxAgeMillis = (showingTrackInfo || forceRefresh) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable case: the playlist is built synchronously from the file, title,
                // description and type arrays, with no manager round trip.
                Playlist.PlaylistBuilder expander =
                        new Playlist.PlaylistBuilder(this);
                expander.path = "Radio225603/radio_playlist_472738_260045_225603";
                Playlist.PlaylistBuilder loaded = expander.fromResources(this,
                        R.array.Radio225603_track_files,
                        R.array.Radio225603_track_titles,
                        R.array.Radio225603_track_descriptions,
                        R.array.Radio225603_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle order comes from the saved preference or its fallbacks; repeat mode
                // always starts OFF here.
                loaded.shuffleMode = currentOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id; expandPlaylist sets the same id, so
                // both routes yield playlists carrying one id.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // updateList installs the adapter, restores the saved scroll position and may
                // start autoplay if the service is already bound.
                updateList();
            }
        } else {
            // Only restore this flag if this is the first time through
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio225603_track_types,
                        R.array.Radio225603_track_files);
                needRefresh = playlistExpandable;
            }

            // If the manager is expanding, the refresh progress is shown now; when the menu does
            // not exist yet, onCreateOptionsMenu picks it up through startProgressWhenReady.
            if (Radio225603_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Allow hardware volume control to control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display rotation
        final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the icon color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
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

        // refreshItem is captured or cleared together with the menu item, so startRefreshProgress
        // never targets a removed item.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items this screen acts on return true and the rest go to the base class. Shuffle items apply
     * the order and then still pass through to the base class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // status stays null, so repeat and shuffle changes made from the menu show no toast,
        // unlike the indicator buttons in onClick.
        String status = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls only when the service holds this playlist and is active; otherwise a
                // toast says there is no current track.
                if (isCurrentPlaylistActive() && audioService.isActive() && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.share: {
                String msg = "";

                // Share text prefers the service: its now-playing text wrapped in listening_to,
                // then a space and the current item's uri if it has one. Without an active service
                // it falls back to this playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (msg.length() > 0) msg += " ";
                        msg += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }

                // An empty message is replaced by one naming the app before the send intent is
                // built.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, status);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, status);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, status);
                handled = false;
                break;
            }
            case R.id.refresh: {
                // Save all list attributes so we can restore them
                saveListState();

                // Expansion replaces the playlist asynchronously; the scroll position saved just
                // above lets updateList return to it when PLAYLIST_EXPANDED arrives.
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a started-service intent carrying the action the service
                    // reports, rather than as a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * On return from the stopped state an expandable playlist follows the manager's last status:
     * EXPANDED re-runs expansion, SAVED reloads with a one-day maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or expand the playlist depending on the manager's status
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio225603_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read on every start; the bind and play intents below still send 3 as
        // the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start cycle; the START action and player type 3 travel with the
        // bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);

            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // A false return means the bind was refused, so onStop will not try to unbind it.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, so each start registers a fresh set with the local broadcast
        // manager.
        if (audioServiceReceiver == null) {
            // Only the actions added to this filter reach AudioServiceReceiver, which ignores them
            // unless the service holds this playlist.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager results for load, not-loaded, save, expand and error; PlaylistManagerReceiver
        // turns them into playlist swaps and progress changes.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date when a service reference already exists; audioService is
        // kept after onStop, so after a stop-start cycle this uses the previous reference until
        // onServiceConnected replaces it.
        refreshPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save all list attributes so we can restore them
        saveListState();

        // Cleared each pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change retains state.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request codes 1, 2 and 3 are the pendingType values passed by setAudioAs, mapped to the
     * ringtone, notification and alarm types. The result carries no row position, so pendingIndex
     * supplies it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAudio(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAudio(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetAudio(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending state is cleared after every result, granted or not, including codes handled by
        // the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask delivers to onCancelled instead of onPostExecute, so the fetch's
        // completion is not handled for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            // Stops the pause blink so the timer no longer toggles a view of a destroyed activity.
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding; expandPlaylist
        // requests a save after expansion through its SAVE_AFTER_EXPANDING extra.
        if (playlistExpandable && !Radio225603_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // Cancelling with interrupt lets the sync loop stop at its next isCancelled check and
        // skips onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a completed or pending connection, and resets the binding flag with it.
        if (serviceBound || serviceBinding) {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // which is why each unbind sits behind its flag.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping these references makes setTrackTitle and the Stopped handler look the views up
        // again, and makes refreshPlayback re-apply the service's title on the next start.
        trackTitle = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a progress request does not carry into the next
        // menu creation unless expansion is started again.
        stopRefreshProgress();
    }

    /**
     * Writes the keys onCreate reads back; the info dialog's scroll offset is written only while
     * that dialog is showing, and otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollViewView = infoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * With the refresh item present its action view is expanded at once; otherwise the request is
     * recorded for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Dispatches control taps by view id; prev and next go through the service when it holds this
     * playlist, and otherwise only move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist before the play intent so the TRACK_INDEX
                // extra refers to it; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isCurrentPlaylistActive also guarantees audioService is non-null for the intent
            // below.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // Two-state toggle: SEQUENTIAL switches to SHUFFLE and any other order switches to
            // SEQUENTIAL, each with a toast.
            Playlist.ShuffleMode currentOrder = currentOrder();
            if (currentOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // null mode counts as OFF, so the first tap turns on single-track repeat.
            Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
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
                default: {
                    break;
                }
            }
        }
    }

    /**
     * A swatch of -1 leaves the control bar background alone; the highlight color is passed on
     * either way, and -1 there makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int highlightColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(highlightColor);
    }

    /**
     * Computes iconColor from the argument or, for -1, from the toolbar theme's text color; if the
     * theme attribute is absent the previous iconColor is kept. highlightColor then becomes the
     * theme's tint of iconColor, or iconColor itself without a theme.
     */
    private void applyToolbarColor(int highlightColor) {
        if (highlightColor == -1) {
            final int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
            }
        } else {
            iconColor = highlightColor;
        }

        this.highlightColor = iconColor;

        final int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.highlightColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, attr), iconColor);
        }

        // Only play, pause, stop, the title and the time text are tinted here.
        ImageView playControl = (ImageView) findViewById(R.id.play);
        if (null != playControl) {
            playControl.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if (null != pauseControl) {
            pauseControl.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(iconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (null != timeCurrent) {
            timeCurrent.setTextColor(iconColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (null != stop) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /* package */ AudioItem pendingItem;
    /* package */ TrackInfoTask trackInfoTask;

    /**
     * Each entry's group id names the action and its item id is the row position, which
     * onContextItemSelected reads back. Invalid positions get no menu, and the info entry needs a
     * non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a device with phone service, which startSetAudio checks again
        // before setting a ringtone.
        if (ringtoneAllowed && hasPhoneService()) {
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

    /**
     * Builds the share text as title, optional parenthesised details and uri, wrapped in
     * listening_to. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)"; album "LP" with only a year gives "Song (LP, 1999)". Without a title only the uri is
     * used, and a null item yields listening_to with empty details.
     */
    private String getNowPlayingText(AudioItem item) {
        String details = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean includesAlbum = (album != null) && (album.length() > 0);
                boolean includesArtist = (artist != null) && (artist.length() > 0);
                boolean includesYear = (year != null) && (year.length() > 0);
                if (includesAlbum || includesArtist || includesYear) {
                    details = item.title + " (";
                    if (includesAlbum) {
                        details += album;
                        if (includesArtist) {
                            details += ", " + artist;
                        }
                        if (includesYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (includesArtist) {
                            details += artist;
                            if (includesYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (includesYear) {
                                details += year;
                            }
                        }
                    }
                    details += ")";
                } else {
                    details = item.title;
                }
                // The uri is appended after a space only when the item reports a URL.
                if (item.hasUrl()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                details = item.uri;
            }
        }

        return getString(R.string.listening_to, details);
    }

    /**
     * The item id carries the row position and the group id the action; -1 means the item did not
     * come from the playlist menu and is passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one path: with write-settings access
            // setAudioAs runs now, otherwise requestWriteSettings asks first and onActivityResult
            // resumes it.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioAs(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioAs(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioAs(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog case 3.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Sharing a chosen row uses the same formatter as the options menu, with the app-name
            // fallback for an empty message.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String msg = getNowPlayingText(audioItem);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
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
                break;
            }
            // Groups 14 and 15 both start the chosen track.
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the service holds this playlist and the chosen row is
            // its current track; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            }
            // Resets saved playback progress for the row to 0; for the current track of the active
            // playlist the service's playback is reset as well. The list redraws only when
            // something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Queues a download for downloadable, non-live items, directly through the bound cache
            // service or, when unbound, by starting it with the DOWNLOAD action and AUTOPLAY
            // false.
            case 12: {
                if (playlist != null) {
                    AudioItem standardItem = playlist.getItem(position);
                    if (standardItem != null && standardItem.isDownloadable() &&
                            !standardItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(standardItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", standardItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem standardItem = playlist.getItem(position);
                    if (standardItem != null) {
                        audioCacheService.cancelDownload(standardItem.uri);
                    }
                }
                break;
            }
            // Download-then-play: a PLAY intent for this row is wrapped in a PendingIntent
            // together with a nested PendingIntent that reloads the saved playlist JSON, and
            // handed to the cache service to fire after the download. If the PendingIntent cannot
            // be built a toast is shown and the item still counts as handled.
            case 11: {
                if (playlist != null) {
                    AudioItem standardItem = playlist.getItem(position);
                    if (standardItem != null && standardItem.isDownloadable() &&
                            !standardItem.type.isLiveStream()) {
                        // PendingIntents match on request code and intent equality without extras,
                        // so fresh codes from RequestCodes keep each row's play and load intents
                        // from replacing another's.
                        int notificationId = RequestCodes.next();
                        Playlist playlistToSave = playlist;
                        String title = standardItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                        if (playlistToSave != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID",
                                    playlistToSave.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio225603_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio225603_PlaylistManager.createLoadIntent(this,
                                "Radio225603_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent playIntentPending = PendingIntent.getService(this, notificationId,
                                playIntent, 0);
                        if (playIntentPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(standardItem.uri, false,
                                        true, playIntentPending);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", standardItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT",
                                        playIntentPending);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Deletes the row's cached file, through the bound cache service or by starting it
            // with the DELETE action.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Negative ids, such as a row without a valid position, are ignored.
     */
    @Override
    public void onItemClick(int itemId) {
        if (itemId < 0) {
            return;
        }
        playTrack(itemId);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }


    /**
     * Moves this playlist's cursor, then starts playback only when the adapter returns an item for
     * the index and a service reference exists. The service gets the playlist and a PLAY intent
     * with the index; if not bound it is bound again with that intent, otherwise the controls are
     * refreshed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, so with no adapter installed yet nothing plays even
        // though the cursor moved.
        PlaylistAdapter adapter1 = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter1 != null) ? adapter1.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlayback set the title from the service
            // again.
            trackTitle = null;
            if (!serviceBound) {
                // serviceBinding is set before rebinding so onStart does not bind a second time
                // while this connection is pending.
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    /**
     * True only when a service reference and a playlist exist and the service holds the same
     * playlist; used to ignore broadcasts and to route controls.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Dialog 2 shows track info in infoView, which onPrepareDialog and onSaveInstanceState read;
     * dismissing or cancelling it clears showingTrackInfo. Dialog 3 is the indeterminate progress
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                final LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog so the
                // next showDialog(3) builds a fresh one; with no task running the dialog is only
                // dismissed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /* package */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View infoView;

    /**
     * Dialog 2 is filled from the trackInfo fields, each section shown only when its text is
     * non-empty. Dialog 3 starts the fetch for pendingItem, choosing a stream, asset or file task.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // A restored info dialog that is no longer meant to show, or has no view, is left
                // as it is.
                if (!showingTrackInfo || infoView == null) {
                    return;
                }

                final TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the
                            // description; before layout the ScrollView has no content height and
                            // the offset would be clamped.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams fetch server info only when the uri differs from lastBadHtml; a
                    // match shows the dialog at once with empty stream info.
                    if (audioItem.type.isLiveStream()) {
                        boolean isNew = isNewHtml(audioItem.uri);
                        if (isNew) {
                            pendingItem = audioItem;
                            StreamInfoTask.DialogCallback callback = new Radio225603$15(this, audioItem);
                            StreamInfoTask remoteTask = new StreamInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoCallback callback = new Radio225603$16(this, audioItem);

                        // Bundled assets are read through an AssetFileDescriptor; other items go
                        // to FileInfoTask by uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder leaves the uri as the asset name.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio225603$17(this, audioItem));
                                }
                            }
                        } else {
                            FileInfoTask htmlTask = new FileInfoTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example after the task was cancelled, a runnable
                    // is posted rather than starting a fetch.
                    if (handler != null) {
                        handler.post(new Radio225603$18(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }


    /**
     * Takes the service from the binder, refreshes the controls, and restarts the pause blink when
     * the service is paused on this playlist. It then reconciles playlists: an empty service
     * playlist is replaced by this one, a same one is adopted so both sides share one object and
     * cursor, and a different one is left alone. Pending autoplay runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The later checks of service and audioService cover a null result from
            // serviceRef.get().
            final AudioService service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioService = service;
            serviceBound = true;
            refreshPlayback();
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launch intent wins over autoPlayFirst; both are cleared
                // once used.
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at audio_cache.dat, then passes this screen's own cache file name
     * to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio225603_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Example: a service playing another playlist gives isPlaying true but not active, so the play
     * button stays visible and pause stays hidden.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playable = isPlaying && isCurrentPlaylistActive();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the PLAYLIST_MODE preference that setPlaybackOrder writes as an enum name;
     * Enum.valueOf throws IllegalArgumentException for a name that is not a ShuffleMode constant.
     * Without a saved mode it falls back to this playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentOrder() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode currentOrder = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (currentOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            currentOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return currentOrder;
    }

    /**
     * Applies the order to this playlist and to the service's playlist, which may be the same
     * object, stores it with a synchronous commit, and toasts the text when non-empty.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String text) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", order.name());
            editor.commit();
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Pushes the mode to the service, this playlist and the REPEAT_MODE preference; null text
     * skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Runs while paused: it is started on the Paused state and stopped on Playing, Preparing and
     * Stopped, where the time is made visible. From the initial false, the first tick hides the
     * time and the next shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio225603.this.timeCurrent != null) {
                if (timeVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position and reposts itself one second
     * later only while playing, so it stops after a pause or stop. A position of -1 shows "0:00"
     * and passes -1 to the seek bar, which ProgressBar clamps to its minimum.
     */
    private Runnable positionUpdater = new Runnable() {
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
                    if (audioService.isPlaying()) {
                        // The repost uses the seek bar when present and the time view otherwise.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The time view is found on first use and cached.
     */
    private void setTimeText(String newText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(newText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(newText);
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, set before the service
     * starts; the SAVE intent carries only the action and the JSON file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.action.SAVE", null, this,
                Radio225603_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio225603_playlist.json");
        Radio225603_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates controls only when the service holds this playlist. An active service sets the time
     * text, the title if no title view is cached, and schedules positionUpdater after 1000 ms
     * while playing; an inactive one shows "0:00". The play and pause buttons follow isPlaying.
     */
    private void refreshPlayback() {
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String newText = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                setTimeText(newText);
                long period = 1000;
                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(positionUpdater, period);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * A fixed file name keeps shuffle and repeat choices in one shared preferences file, unlike
     * saveListState and updateList, which use getPreferences and so a file named after this
     * activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, playback state and current track in this activity's own
     * preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
     * such as for an empty list, and that case is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1) {
                visibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter with this activity as its three listeners on the first call and swaps
     * the playlist in later, then restores the saved scroll row. With a service and playlist
     * present, pending autoplay starts when the service is stopped, or paused on another playlist:
     * && binds tighter than ||, so a service paused on this same playlist is not restarted.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio225603));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        {
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed whether or not it started playback, so it runs at most
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending there is nothing to clear, so the method returns early.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Sends EXPAND to the manager with the four resource array ids, the JSON file name and a
     * save-after-expanding flag, after publishing a playlist built from the path, id and modes as
     * the manager's current playlist. The result arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and the refresh progress runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio225603_PlaylistManager.class);

        Playlist.PlaylistBuilder expander =
                new Playlist.PlaylistBuilder(this);
        expander.path = "Radio225603/radio_playlist_472738_260045_225603";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio225603_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio225603_track_files);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio225603_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio225603_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio225603_track_types);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio225603_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON within the given age; PLAYLIST_LOADED installs it
     * and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.action.LOAD", null, this,
                Radio225603_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio225603_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type except
     * NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then checks storage write permission. Without it, either a rationale
     * dialog whose OK requests the permission with pendingType as the request code, or a direct
     * request with type as the code, hands over to onRequestPermissionsResult. With it, 1, 2 and 3
     * map to ringtone, notification and alarm, and the pending state is cleared.
     */
    private void setAudioAs(final int type, final int itemId) {
        pendingType = type;
        pendingIndex = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio225603.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
                return;
            }
            // On return, the user can tap the item again to trigger the action
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        switch (type) {
            case 1: {
                startSetAudio(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                startSetAudio(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                startSetAudio(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and, when
     * the service holds this playlist, with the player's state. It reads the activity's fields
     * from the background thread, so activity must be set before execute. onPostExecute redraws
     * the list only when a record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio225603 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean checkFiles = CachePreferences.isCacheEnabled();
                boolean autoStart = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For another playlist, current is AudioItem.empty(), so no row counts as
                    // current.
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = (isActivePlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // saved is only the loop bound, the playlist size at loop start; the
                    // isCancelled check lets cancel(true) from onStop end the scan between items.
                    for (int i = 0, saved = activity.playlist.size(); i < saved; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem item2 = activity.audioCacheService.getItem(url);
                                // A saved record whose file is missing loses its saved mark; with
                                // cache checking disabled fileExists is false, so every saved
                                // record reached here is unmarked.
                                if (item2.saved) {
                                    // Look for file
                                    boolean fileExists = checkFiles &&
                                            activity.audioCacheService != null &&
                                            item2.fileName != null && item2.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(item2.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = checkFiles &&
                                            activity.audioCacheService != null &&
                                            item2.fileName != null && item2.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(item2.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item2.state;

                                // Check to see if it should be downloaded in background
                                if (autoStart && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isActivePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }

                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state skips the update
                            // through continue.
                            if (isActivePlaylist && isCurrent) {
                                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = (activity.audioService.isStreaming()) ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                // Mirror the player's state on the current track
                                activity.audioCacheService.setStatus(url, cacheState);
                                changed = true;
                            }

                        }
                    }
                } else {
                    for (int i = 0, saved = activity.playlist.size(); i < saved; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem item2 = activity.audioCacheService.getItem(url);
                                if (item2.saved) {
                                    // Look for file
                                    boolean fileExists = checkFiles &&
                                            activity.audioCacheService != null &&
                                            item2.fileName != null && item2.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(item2.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = checkFiles &&
                                            activity.audioCacheService != null &&
                                            item2.fileName != null && item2.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(item2.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * A cancelled task or an unchanged scan leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Setting needs mounted external storage, a valid row, a non-live item and, for ringtones,
     * phone service; each failure shows its own toast. The item, folder and type go to
     * SetRingtoneService, whose results are broadcast to SetRingtoneReceiver.
     */
    private void startSetAudio(int position, int type) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    // Make sure that the physical device has phone service if the user tries
                    // to set a ringtone
                    boolean canContinue = hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE);
                    if (canContinue) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; the callers here pass
     * only those.
     */
    private String getTypeLabel(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The result code
     * is not used; access is checked again, and if granted the pending request re-enters
     * setAudioAs, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAudioAs(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M write-settings access needs no grant, so this is true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    // Confirmation dialog
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and switches on which; the cancel listener covers back
        // presses and outside taps, which reach neither button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then asks for write-settings access; OK opens the system screen for this
     * package with request code 50, and any other choice or a cancel clears the pending request.
     */
    private void requestWriteSettings(final int type, final int itemId) {
        pendingType = type;
        pendingIndex = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI directs the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));

                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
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
     * The track-info callback files run these where showTrackInfo drops the finished task, resets
     * the scroll offset and forgets the pending item.
     */
    void hideTrackInfoLoading() {
        trackInfoTask = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingItem = null;
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = (html != null) && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Callable from background task callbacks: it clears the task and pending item at once, then
     * posts the dialog work to the handler's thread. Stream info other than the shared empty
     * instance adds the song title after two line breaks and an online, listener, peak, max and
     * bitrate block; artist, album and year are cleared so their sections hide.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo data) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String temp;
                    // The empty check compares by reference against StreamInfo.empty().
                    if (data != null && data != StreamInfo.empty()) {
                        final String lineBreak = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title +
                                lineBreak +
                                lineBreak +
                                data.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online.
                        temp = (data.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // artistCount holds currentListeners and listenerCount holds
                        // uniqueListeners, passed in that order as the format arguments.
                        int artistCount = data.currentListeners;
                        int listenerCount = data.uniqueListeners;
                        temp = temp + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        artistCount, listenerCount);
                        temp = temp + lineBreak +
                                getString(R.string.metadata_peak_listeners,
                                        data.peakListeners);
                        temp = temp + lineBreak +
                                getString(R.string.metadata_max_listeners,
                                        data.maxListeners);
                        temp = temp + lineBreak +
                                getString(R.string.metadata_bitrate,
                                        data.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        temp = "";
                    }
                    trackInfoShoutcast = temp;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Radio225603.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * showingTrackInfo decides whether onPrepareDialog fills dialog 2 and is saved in instance
     * state; lastBadHtml is volatile, so a write on one thread is visible to reads on another.
     */
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates
     * buttons, blink, title and position by state and then redraws the list; its STATE extra must
     * be a PlaybackState constant name, since Enum.valueOf throws for null or unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Playing: refreshPlayback restarts position polling, and the time text is
                    // made steady.
                    case Playing: {
                        refreshPlayback();

                        updatePlayButtons(true);

                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Preparing shows pause, takes the new title from the service and resets the
                    // position to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String newText = TimeFormatter.format(pos);
                    setTimeText(newText);
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    String newText = TimeFormatter.format(pos);
                    setTimeText(newText);
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a non-empty text arriving while the service is
                // stopped and the title is not no_track blanks the title instead.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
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
     * LOADED and EXPANDED install the manager's playlist with repeat OFF and the current shuffle
     * order, hand it to the service when the service has none or the same one, and refresh the
     * list. LOADED also saves and refreshes controls, NOT_LOADED starts expansion, and only an
     * ERROR_EXPANDING error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before playlist is replaced: true when a service exists and holds no
                // playlist or the same one as the old list.
                boolean isSameAs = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = currentOrder();
                Playlist incomingList = Radio225603_PlaylistManager.getCurrentPlaylist();
                if (incomingList != null) {
                    playlist = incomingList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    // When the service holds a playlist that is not the same as the incoming one,
                    // the labelled break skips the rest of this block, so the service keeps its
                    // own playlist.
                    serviceSync:
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.isSamePlaylist(playlist)) {
                                if (!servicePlaylist.isSamePlaylist(incomingList)) {
                                    break serviceSync;
                                }
                                int position = servicePlaylist.getCurrentIndex();
                                if (position == -1 || !AudioItem.areSame(
                                        servicePlaylist.getItem(position),
                                        audioService.getCurrentItem())) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        position = playlist.indexOf(currentItem);
                                        if (position == -1) {
                                            position = playlist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        position = -1;
                                    }
                                }
                                if (playlist.isValidIndex(position)) {
                                    playlist.setCurrentIndex(position);
                                }
                            }
                            // For a same playlist the player's state is copied onto the incoming
                            // list before the service receives it.
                            playlist.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateList();

                    // Saves the newly loaded playlist through the manager.
                    savePlaylistState();

                    if (isSameAs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayback();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAs = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = currentOrder();
                Playlist incomingList = Radio225603_PlaylistManager.getCurrentPlaylist();
                if (incomingList != null) {
                    playlist = incomingList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    serviceSync:
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.isSamePlaylist(playlist)) {
                                if (!servicePlaylist.isSamePlaylist(incomingList)) {
                                    break serviceSync;
                                }
                                int position = servicePlaylist.getCurrentIndex();
                                if (position == -1 || !AudioItem.areSame(
                                        servicePlaylist.getItem(position),
                                        audioService.getCurrentItem())) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        position = playlist.indexOf(currentItem);
                                        if (position == -1) {
                                            position = playlist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        position = -1;
                                    }
                                }
                                if (playlist.isValidIndex(position)) {
                                    playlist.setCurrentIndex(position);
                                }
                            }
                            playlist.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateList();
                    if (isSameAs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops once the expansion result arrives, even when no playlist came
                // with it.
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app472738.Radio225603.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
