/*
 * Drives a playlist screen for audio items. The playlist is either built at once from resource
 * arrays or obtained from the playlist manager service, which loads, expands and saves a JSON
 * file. The screen shows the playlist in a RecyclerView and controls playback through a bound
 * AudioService by starting it with action intents. State flows back through local broadcasts:
 * AudioServiceReceiver updates the title, time text, play and pause buttons and blinking, and
 * PlaylistManagerReceiver installs newly loaded or expanded playlists and passes them to the
 * service. Services are bound and receivers registered in onStart, and all are released in onStop.
 * Context menu entries set a track as a sound after permission steps, share it, open a track info
 * dialog filled by background lookups, or act on the audio cache.
 */
package net.mivorio.dev260045.app472738;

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

public class Radio104193 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen for
     * the "material" key can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; both share paths pass it to
     * AppInfo.getAppName when no track text is available.
     */
    int appId = -1;
    /**
     * With permissionItem this remembers a ringtone request while the user goes through the
     * rationale dialog, the system permission prompt or the write-settings screen. The value is
     * the menu group (1 ringtone, 2 notification, 3 alarm) and is also used as the permission
     * request code; -1 means nothing is pending, and each outcome resets both fields to -1.
     */
    private int permissionRequest = -1;
    private int permissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already showing instead of queuing a second one.
     */
    private Toast toast = null;
    /**
     * applyToolbarTheme overwrites this; it becomes the tint of the play, pause and stop icons and
     * the color of the title and time text.
     */
    private int color = -536870913;
    /**
     * Recomputed by applyToolbarTheme, starting from color and passed through the toolbar theme's
     * tint when a toolbar theme exists.
     */
    private int themedColor = -536870913;
    /**
     * These four flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting on a chosen entry.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is pinned to the toolbar; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindPending marks a bindService
     * call whose connection has not arrived yet. onStart skips binding if either flag is set, and
     * onStop unbinds if either is set, so a bind still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the time text.
     */
    private boolean blinkState = false;
    /**
     * Uses the looper of the thread that constructs the activity, which is the main thread, so
     * runnables posted from lookup callbacks touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Playing needs
     * both the playlist and the service, so whichever arrives second consumes it: refreshList or
     * the service connection.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService after bindService and reconciles it with this screen's playlist
     * before any pending auto-play is started.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceRef, and its get() can yield null,
            // which is why audioService is checked again below.
            Radio104193.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio104193.this.serviceBound = true;
            // syncUi runs before the null check because it guards audioService itself and does
            // nothing while the service is missing.
            Radio104193.this.syncUi();
            if (Radio104193.this.audioService != null) {
                // If the service is paused on this screen's playlist, the time text starts
                // blinking, just as it does when a Paused broadcast arrives.
                if (Radio104193.this.isPlayingOwnPlaylist()
                        && Radio104193.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio104193.this.startBlinking();
                }
                if (Radio104193.this.playlist != null && Radio104193.this.audioService != null) {
                    Playlist servicePlaylist = Radio104193.this.audioService.getPlaylist();
                    // An idle service with no tracks is given this playlist without auto-start, so
                    // a later play request finds it ready. playerType 3 is the value every
                    // assignment in this class uses.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio104193.this.audioService.setPlaylist(Radio104193.this.playlist);
                        Radio104193.this.audioService.playerType = 3;
                        Radio104193.this.audioService.setAutoStart(false);
                    } else {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's instance and gives it to the adapter. The list then shows
                        // the service's current index and state rather than a separate copy.
                        if (Radio104193.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio104193.this.playlist = servicePlaylist;
                            Radio104193.this.audioService.playerType = 3;
                            Radio104193.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio104193.this.recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit AutoPlayTrack index wins over the pending flag, which plays
                    // track 0. Both are cleared so that a later reconnect does not replay.
                    // Example: AutoPlayTrack 4 plays track 4, and autoPlayPending is reset too.
                    if (Radio104193.this.autoPlayTrack >= 0) {
                        Radio104193.this.playTrack(Radio104193.this.autoPlayTrack);
                        Radio104193.this.autoPlayTrack = -1;
                        Radio104193.this.autoPlayPending = false;
                    } else if (Radio104193.this.autoPlayPending) {
                        Radio104193.this.playTrack(0);
                        Radio104193.this.autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy or the next connection replaces it.
            Radio104193.this.serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio104193.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio104193.this.cacheBound = true;
            // This runs on every bind made in onStart, so the file selection and the merge below
            // repeat each time the screen becomes visible.
            Radio104193.this.cacheService.selectFile("audio_cache.dat");
            Radio104193.this.cacheService.mergeAndDelete("Radio104193_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio104193.this.cacheBound = false;
            Radio104193.this.cacheBinding = null;
        }
    };
    private LocalBroadcastManager localBroadcast;
    /**
     * Blink step driven by BlinkTimer. Both branches target timeCurrent and differ only in
     * visibility: 4 is INVISIBLE and 0 is VISIBLE. With blinkState false, the first tick hides the
     * text and sets the flag, and the next tick shows it again. Nothing happens until timeCurrent
     * has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            int visibility = 4;
            if (Radio104193.this.timeCurrent != null) {
                TextView view;
                if (Radio104193.this.blinkState) {
                    view = Radio104193.this.timeCurrent;
                    visibility = 0;
                } else {
                    view = Radio104193.this.timeCurrent;
                }
                view.setVisibility(visibility);
                Radio104193.this.blinkState = !Radio104193.this.blinkState;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text once a second while the service plays. It reposts
     * itself through a view's postDelayed only while isPlaying is true, so the loop ends on its
     * own at pause or stop; syncUi, which the Playing broadcast calls, starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio104193.this.audioService != null) {
                int position;
                if (Radio104193.this.seekBar != null) {
                    position = Radio104193.this.audioService.getPosition();
                    // getPosition returns -1 when no position is known. The bar then receives -1,
                    // which ProgressBar clamps to its minimum, and the text falls back to 0:00.
                    if (position != -1) {
                        Radio104193.this.seekBar.setProgress(position);
                        Radio104193.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio104193.this.seekBar.setProgress(position);
                        Radio104193.this.setTimeText("0:00");
                    }
                    if (Radio104193.this.audioService.isPlaying()) {
                        Radio104193.this.seekBar.postDelayed(Radio104193.this.progressRunnable, (long) 1000);
                        return;
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // timeCurrent, which setTimeText has looked up if it was still unset.
                position = Radio104193.this.audioService.getPosition();
                if (position != -1) {
                    Radio104193.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio104193.this.setTimeText("0:00");
                }
                if (Radio104193.this.audioService.isPlaying()) {
                    Radio104193.this.timeCurrent.postDelayed(Radio104193.this.progressRunnable, (long) 1000);
                }
            }
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Asks for playback from track 0 once both the playlist and the service exist. onCreate resets
     * it, and it is cleared together with autoPlayTrack when refreshList or the connection acts on
     * it.
     */
    private boolean autoPlayPending;
    private CacheHelper cacheBinding;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Looked up lazily by setTimeText; the blink runnable and the progress loop act on it only
     * after that lookup.
     */
    private TextView timeCurrent;
    /**
     * Cached title view. onStop and playTrack set it back to null, and syncUi rewrites the
     * now-playing title only while it is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheSyncTask cacheSyncTask;
    /**
     * The playlist this screen lists. After the connection or a loaded broadcast it can be the
     * very instance the service holds, so changes to its index or modes then affect both.
     */
    private Playlist playlist;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog. showTrackInfo or the lookup
     * callbacks write them, onPrepareDialog reads them, and they are saved and restored with the
     * instance state so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be visible; its OK and cancel handlers clear it. When it is set,
     * onCreate loads the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The item being looked up and the task fetching it. onSaveInstanceState parcels pendingItem,
     * so a lookup interrupted by recreation can start again when dialog 3 is prepared anew.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares this with a live stream uri to decide whether a network lookup is needed;
     * it is saved and restored under the key LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing and saved with
     * the instance state, so onCreate can put it back.
     */
    private String statusText;
    /**
     * True when the track resource arrays describe a playlist the manager must expand; onRestart
     * and onStop involve the manager only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Set while a configuration-change instance is being retained; onPause clears it.
     */
    private boolean retained;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshProgress records that the refresh spinner should run although no menu item existed
     * yet; needRefresh decides whether the refresh item stays in the options menu at all.
     */
    private boolean refreshProgress;
    private boolean needRefresh;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share line for an item. It takes the title, then the non-empty album, artist and
     * genre in parentheses joined by commas, then the uri when hasUrl is true. Example: title
     * Song, no album, artist Band, genre Rock and uri a.mp3 with hasUrl true give "Song (Band,
     * Rock) a.mp3". The single return wraps every result, empty ones included, in the listening_to
     * format.
     */
    private String listeningTo(AudioItem item) {
        String string;
        boolean z;
        if (item != null) {
            String str = item.title;
            if (str != null && str.length() > 0) {
                string = str;
                String str2 = item.album;
                String str3 = item.artist;
                String str4 = item.genre;
                if (str2 == null || str2.length() <= 0) {
                    z = false;
                } else {
                    z = true;
                }
                boolean z2;
                if (str3 == null || str3.length() <= 0) {
                    z2 = false;
                } else {
                    z2 = true;
                }
                boolean z3;
                if (str4 == null || str4.length() <= 0) {
                    z3 = false;
                } else {
                    z3 = true;
                }
                // No leading comma can appear: whichever of album, artist or genre comes first
                // opens the parentheses, and only the later ones are preceded by ", ".
                if (z || z2 || z3) {
                    string = string + " (";
                    if (z) {
                        string = string + str2;
                        if (z2) {
                            string = string + ", " + str3;
                        }
                        if (z3) {
                            string = string + ", " + str4;
                        }
                    } else if (z2) {
                        string = string + str3;
                        if (z3) {
                            string = string + ", " + str4;
                        }
                    } else if (z3) {
                        string = string + str4;
                    }
                    string = string + ")";
                }
                if (item.hasUrl()) {
                    if (string.length() > 0) {
                        string = string + " ";
                    }
                    string = string + item.uri;
                }
            } else {
                // Without a title the uri is used whether or not hasUrl is true, and a null or
                // empty uri becomes an empty string.
                string = item.uri;
                if (string == null || string.length() <= 0) {
                    string = "";
                } else {
                    string = item.uri;
                }
            }
        } else {
            string = "";
        }
        return getString(R.string.listening_to, string);
    }

    /**
     * Second step of setting a sound, after write-settings access: it needs
     * WRITE_EXTERNAL_STORAGE. If that is already granted, setAsSound runs at once with menu type 3
     * mapped to sound type 4, so 1, 2 and 3 become 1, 2 and 4. Otherwise permission is requested,
     * after a rationale dialog or directly, with ringtoneType as the request code that
     * onRequestPermissionsResult switches on.
     */
    private void requestRingtonePermission(final int ringtoneType, final int position) {
        this.permissionRequest = ringtoneType;
        this.permissionItem = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }
            // The request finished synchronously, so the pending pair is cleared here rather than
            // in onRequestPermissionsResult.
            this.permissionRequest = -1;
            this.permissionItem = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // -1 and -2 are DialogInterface's BUTTON_POSITIVE and BUTTON_NEGATIVE. Only
                    // positive proceeds, and it keeps the pending pair so the permission result
                    // can use permissionItem.
                    switch (which) {
                        case -2:
                            Radio104193.this.permissionRequest = -1;
                            Radio104193.this.permissionItem = -1;
                            return;
                        case -1:
                            ActivityCompat.requestPermissions(Radio104193.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio104193.this.permissionRequest);
                            return;
                        default:
                            Radio104193.this.permissionRequest = -1;
                            Radio104193.this.permissionItem = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio104193.this.permissionRequest = -1;
                    Radio104193.this.permissionItem = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the max age
     * unchanged. onCreate and onRestart pass 86400000 ms, which is 24 hours. The outcome arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver answers the latter
     * by expanding from resources.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.action.LOAD", null, this, Radio104193_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104193_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to the separate cancel listener instead.
     */
    private void showPermissionDialog(String reason, DialogInterface.OnClickListener onButtonClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(reason).setPositiveButton(android.R.string.ok, onButtonClick).setNegativeButton(android.R.string.cancel, onButtonClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Returns false for a null uri and for the uri already in lastHtml, so a repeated request for
     * the same stream skips the network lookup and shows the item without stream details.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Final step of a track info lookup. It clears the pending task and item, then on the main
     * thread removes progress dialog 3 and opens dialog 2. Without stream details the title is the
     * item title alone; otherwise the song title follows a blank line, and status, listener and
     * bitrate lines fill the stream section. Artist, album and year are blanked so onPrepareDialog
     * hides those sections.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio104193.this.removeDialog(3);
                    // The identity test against StreamInfo.empty() is how a caller signals that
                    // there are no details, as the repeated-uri path in onPrepareDialog does.
                    if (result == null || result == StreamInfo.empty()) {
                        Radio104193.this.trackInfoTitle = audioItem.title;
                        Radio104193.this.trackInfoShoutcast = "";
                    } else {
                        String lineFeed = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title Radio One and song title Tune give Radio One, a
                            // blank line, then Tune, because two separators are inserted.
                            Radio104193.this.trackInfoTitle = audioItem.title + lineFeed + lineFeed + result.getSongTitle();
                        } else {
                            Radio104193.this.trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status selects the online wording; each line is a formatted
                        // resource string, joined with the platform line separator.
                        String shoutcastInfo = Radio104193.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed + Radio104193.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineFeed + Radio104193.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineFeed + Radio104193.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineFeed + Radio104193.this.getString(R.string.metadata_bitrate, result.bitrate);
                        Radio104193.this.trackInfoShoutcast = shoutcastInfo;
                    }
                    Radio104193.this.trackInfoArtist = "";
                    Radio104193.this.trackInfoAlbum = "";
                    Radio104193.this.trackInfoYear = "";
                    Radio104193.this.trackInfoDescription = audioItem.description;
                    Radio104193.this.trackInfoScrollY = 0;
                    Radio104193.this.showingTrackInfo = true;
                    Radio104193.this.showDialog(2);
                    Radio104193.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The track info callbacks clear the finished lookup task, as showTrackInfo does.
     */
    void stopRefreshSpinner() {
        this.pendingTask = null;
    }

    /**
     * New track information opens at the top, as in showTrackInfo.
     */
    void prepareTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The track info callbacks clear the pending item, as showTrackInfo does.
     */
    void saveTrackInfoState() {
        this.pendingItem = null;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. The mode is persisted under PLAYLIST_MODE, which playbackOrder reads
     * first, and commit writes it synchronously. Menu callers pass a null message and get no
     * toast; the shuffle indicator passes its on or off text.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = null;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
     * is set directly, and the mode is stored under REPEAT_MODE. The repeat indicator reads
     * playlist.repeatMode to pick the next mode, so updating the local playlist here keeps that
     * cycle moving.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Shows exactly one of play and pause. Pause appears only when show is true and the service is
     * on this screen's playlist; otherwise play appears. Example: a Playing broadcast passes true
     * and shows pause, while syncUi passes isPlaying(), so a paused service shows play. Both
     * buttons are looked up on first use.
     */
    private void updatePlayControls(boolean show) {
        boolean z = true;
        if (!show || !isPlayingOwnPlaylist()) {
            z = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step when the app may not modify system settings. After the user confirms, it opens
     * the system write-settings screen for this package with request code 50. onActivityResult
     * then checks canWriteSettings again and, if allowed, continues with requestRingtonePermission
     * using the pending pair stored here.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {
        this.permissionRequest = ringtoneType;
        this.permissionItem = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio104193.this.permissionRequest = -1;
                        Radio104193.this.permissionItem = -1;
                        return;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
                        Radio104193.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio104193.this.permissionRequest = -1;
                        Radio104193.this.permissionItem = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio104193.this.permissionRequest = -1;
                Radio104193.this.permissionItem = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored, which lets callers pass null for a silent change.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means: take the tint from the text color of the toolbar theme. If that theme
     * attribute resolves to 0, color keeps its previous value. themedColor starts from color and
     * is re-tinted through the toolbar theme when one exists. The icons receive color with SRC_IN,
     * which replaces their own color but keeps their alpha, and both text views receive the same
     * color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.color = color;
            }
        } else {
            this.color = color;
        }
        this.themedColor = this.color;
        int toolbarTheme2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.themedColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme2), this.color);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.color);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.color);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends an item to SetRingtoneService together with its folder and the sound type 1, 2 or 4.
     * The checks run in order, and each failure ends with a long toast: external storage must be
     * mounted, a playlist must exist, the position must be valid, the item must not be a live
     * stream, and a ringtone needs telephony.
     */
    private void setAsSound(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the saved state keeps the text even
        // when the layout has no title view.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Labels for the sound types 1, 2 and 4 that setAsSound uses. Menu type 3 must already be
     * mapped to 4, because any other value throws IllegalArgumentException.
     */
    private String ringtoneLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTimeText(String time) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(time);
        }
    }

    /**
     * Marks the index as current on the local playlist, hands this playlist to the service and
     * starts its play action with TRACK_INDEX. The item is looked up through the adapter, so
     * nothing happens before refreshList has created it or when the index has no item. If the
     * service is not bound yet, the same play intent is used for binding, and the connection
     * callback then refreshes the screen.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes syncUi rewrite the now-playing title for the new
            // track.
            this.trackTitleView = null;
            if (this.serviceBound) {
                syncUi();
            } else {
                this.bindPending = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private static String eventName() {
        // Returns "radio_event": the lowercased type name plus a suffix.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A template
     * playlist carries the path, the AUTOMATIC source, the current shuffle mode, repeat OFF and
     * the class name as id, and is stored with setCurrentPlaylist before the service starts. The
     * service receives the four resource array ids and the file name to save to afterwards. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio104193_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio104193/radio_playlist_472738_260045_104193";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = playbackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist tempPlaylist = expander.build();
        Radio104193_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio104193_track_files);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio104193_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio104193_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio104193_track_types);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104193_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call, and later calls only
     * give it the new playlist. The list scrolls back to the index savePosition stored. Pending
     * auto-play runs only when the service is stopped, or paused on a different playlist, so a
     * paused session of this playlist is not restarted. Example: AutoPlayTrack 2 with a stopped
     * service plays track 2 and clears both auto-play fields.
     */
    private void refreshList() {
        if (this.recycler != null) {
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio104193));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playingSavedPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        playTrack(this.autoPlayTrack);
                    } else if (this.audioService.isPaused() && !playingSavedPlaylist) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean playingSavedPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        playTrack(0);
                    } else if (this.audioService.isPaused() && !playingSavedPlaylist) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so there is no flag to clear.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the value stored under PLAYLIST_MODE wins, then the local
     * playlist's mode, then the service's, then SEQUENTIAL. Enum valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode playbackOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (stored != null) {
            order = Playlist.ShuffleMode.valueOf(stored);
        }
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it; the layout manager
     * returns -1 when no row is fully visible, and that becomes 0. When a playlist exists, its
     * player state name and current track are stored as well. Called from onPause and before a
     * manual refresh.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The service counts as playing this screen only when its playlist is the same playlist by
     * isSamePlaylist; the controls, the broadcasts and the previous and next buttons all depend on
     * this test.
     */
    private boolean isPlayingOwnPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time and there is no runtime check, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of 0,
     * PHONE_TYPE_NONE, means there is no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    // Stops the paused-state blinking and leaves the time visible
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrent != null) {
            this.blinkTimer.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Returns false without a bound cache service or a file name; otherwise it checks on disk for
     * the service's cached path of that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachedPath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the track that is currently playing
    private void attachPlaylistToService(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service holds a playlist other than this screen's previous one, its
                // current track is carried into the loaded playlist, but only if the two are the
                // same playlist. A different playlist makes the method return and leaves the
                // service untouched.
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the loaded playlist is searched for that item,
                    // first by item and then by uri; if both return -1, the loaded playlist keeps
                    // its own index. Example: old index 3, but the playing item sits at 5 in the
                    // new list, so 5 becomes current.
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentPlayed = this.audioService.getCurrentItem();
                        if (currentPlayed != null) {
                            trackIndex = loadedPlaylist.indexOf(currentPlayed);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentPlayed.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The state is copied whenever the service had a playlist, including the branch
                // where the old playlist equals this screen's previous one.
                loadedPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, so a fresh service receives the
            // loaded list.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a detached row, are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group encodes the action and the item id carries the list position, so
     * onContextItemSelected reads both back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Track info needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio104193_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen that requestWriteSettings
        // opened. If writing is now allowed and a request is pending, the storage permission step
        // runs with the remembered type and position; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.permissionRequest == -1 || this.permissionItem == -1)) {
                    requestRingtonePermission(this.permissionRequest, this.permissionItem);
                }
            } else {
                this.permissionRequest = -1;
                this.permissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and indicators. Play hands this playlist to the service and
     * starts its play action at the current index; pause and stop only start the matching action.
     * Previous and next go to the service only when it plays this playlist; otherwise they move
     * the local cursor and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            RecyclerView.Adapter adapter;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the index falls back to 0.
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                if (playbackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the list position and the group is the action. Groups 1 to 3 first need
     * write-settings access and then storage permission; 4 shares and 6 opens the track info flow.
     * Groups 11 to 19 act on the audio cache and playback for that row: download and play,
     * download, cancel, play, pause, stop, reset progress and delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        boolean busy;
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                        return true;
                    }
                    requestWriteSettings(1, position);
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                        return true;
                    }
                    requestWriteSettings(2, position);
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                        return true;
                    }
                    requestWriteSettings(3, position);
                    return true;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = listeningTo(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item must be stored first: showDialog(3) leads to onPrepareDialog,
                        // which reads pendingItem to choose and start the lookup task.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            default:
                switch (item.getGroupId()) {
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            // Only downloadable, non-live items go to the cache.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Separate request codes from RequestCodes.next keep the play
                                // PendingIntent and the playlist-load PendingIntent from matching
                                // each other, since PendingIntents with equal intents and equal
                                // codes are shared.
                                int seed = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                intent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);
                                intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX", Radio104193_PlaylistManager.getActionPrefix());
                                if (!(title == null || title.isEmpty())) {
                                    intent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio104193_PlaylistManager.createLoadIntent(this, "Radio104193_playlist.json");
                                intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pi = PendingIntent.getService(this, seed, intent, 0);
                                if (pi != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent that starts the
                                    // service, with AUTOPLAY and the play PendingIntent attached.
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(audioItem.uri, false, true, pi);
                                    } else {
                                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", pi);
                                        startService(cacheIntent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        return true;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        return true;
                    case 13:
                        if (!(this.playlist == null || this.cacheService == null)) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        playTrack(position);
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        if (!(this.audioService == null || this.playlist == null)) {
                            // Pause, and stop below, act only when this row is the current track
                            // of the playlist the service is playing.
                            busy = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                            if (busy) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                startService(intent);
                            }
                        }
                        return true;
                    case 17:
                        if (!(this.audioService == null || this.playlist == null)) {
                            busy = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                            if (busy) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                startService(intent);
                            }
                        }
                        return true;
                    case 18:
                        if (!(this.audioService == null || this.playlist == null)) {
                            boolean changed = false;
                            // Resetting clears the stored progress for the row's url, and for the
                            // current track it also resets playback. The list is redrawn only if
                            // something was reset.
                            busy = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                            if (busy) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                this.audioService.resetPlayback();
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUrl(position), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUrl(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
        // Groups 1 to 4 end here when their flag is off or sharing produced no intent, and the
        // selection is still reported as handled.
        return true;
    }

    /**
     * Sets up the screen in order. The controls stub is inflated and the buttons wired, the list
     * gets its layout manager, the saved dialog and refresh state is restored, and then the
     * playlist is obtained. An expandable playlist is requested from the manager and arrives later
     * by broadcast; a fixed one is built from the resource arrays at once and shown with
     * refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean z;
        boolean trackInfoShowing;
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio104193_activity_title);
        ViewStub placeHolder = (ViewStub) findViewById(R.id.music_controls);
        if (placeHolder != null) {
            placeHolder.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id declared in the inflated layout, so
            // findViewById(R.id.music_controls) later finds the LinearLayout that
            // onToolbarSwatchReady colors.
            placeHolder.setInflatedId(-1);
            if (placeHolder.inflate() == null) {
                placeHolder.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not resize the list view itself, which spares
        // it a relayout of the whole view.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppInfo.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            z = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = z;
            trackInfoShowing = z;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as a showing dialog, because dialog 3 leads to dialog 2.
            if (this.pendingItem != null) {
                trackInfoShowing = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoShowing = false;
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation after a rotation
        // does not start the requested track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist. On a fresh start, expandability and the refresh
        // item are recomputed, and an expansion in progress shows the spinner.
        if (Radio104193_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                z = Playlist.isExpandable(this, R.array.Radio104193_track_types, R.array.Radio104193_track_files);
                this.playlistExpandable = z;
                this.needRefresh = z;
            }
            if (Radio104193_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio104193_track_types, R.array.Radio104193_track_files);
            if (this.playlistExpandable) {
                boolean expand = true;
                // While track info is showing or about to show, the load uses a max age of 0
                // instead of 86400000 ms, which is 24 hours.
                if (this.showingTrackInfo || trackInfoShowing) {
                    expand = false;
                }
                this.needRefresh = true;
                loadPlaylist(expand ? 86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // same path, source, modes and id that expandPlaylist gives its template.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio104193/radio_playlist_472738_260045_104193";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this, R.array.Radio104193_track_files, R.array.Radio104193_track_titles, R.array.Radio104193_track_descriptions, R.array.Radio104193_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = playbackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme for the theme-derived color until a swatch color arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads for the scroll position; OK and cancel
     * clear showingTrackInfo so the dialog is not restored. Dialog 3 is an indeterminate progress
     * dialog; its cancel stops the running lookup and removes the dialog, so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio104193.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio104193.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio104193.this.pendingTask != null) {
                            Radio104193.this.pendingTask.cancel(true);
                            Radio104193.this.pendingTask = null;
                            Radio104193.this.pendingItem = null;
                            Radio104193.this.removeDialog(3);
                        }
                    }
                });
                return dialog2;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar with SHOW_AS_ACTION_ALWAYS (2) and given an icon.
     * The refresh item is kept only when needRefresh is set, and if the spinner was requested
     * before the menu existed, showRefresh runs now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgress) {
                showRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the AsyncTask means its onPostExecute will not run for this activity. The service
     * reference is dropped and the blink timer stopped.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text and item uri when the service is
     * active, otherwise from the current playlist item through listeningTo, and falls back to the
     * app name. The shuffle items leave handled false after applying the mode, so the base class
     * sees them too. The repeat items report not handled when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only when the service is active on this playlist; offset 0 puts the
                // current row at the top.
                if (isPlayingOwnPlaylist() && this.audioService.isActive() && this.layoutManager != null) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title. Example: now-playing
                    // text Tune and item uri a.mp3 give the listening_to text for Tune, a space,
                    // then a.mp3.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = listeningTo(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position both across recreation and after leaving the screen.
        savePosition();
        this.retained = false;
    }

    /**
     * Dialog 2 shows only the sections that have text. Dialog 3 starts the lookup for pendingItem:
     * asset files use AssetInfoTask, other non-live items use FileInfoTask, and live streams use
     * StreamInfoTask only when the uri differs from lastHtml. The tasks report back through the
     * callbacks Radio104193$15 and $16.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        boolean z;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            TextView tv;
            View line;
            // The title always shows and falls back to track_has_no_title. Every other section
            // toggles its heading, divider line and text together, so a hidden section leaves no
            // empty heading behind.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(this.trackInfoTitle);
                    }
                }
                View divider = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    z = false;
                } else {
                    z = true;
                }
                if (z) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    z = false;
                } else {
                    z = true;
                }
                if (z) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    z = false;
                } else {
                    z = true;
                }
                if (z) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    z = false;
                } else {
                    z = true;
                }
                if (z) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    z = false;
                } else {
                    z = true;
                }
                if (!z) {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description has
                        // its final height; only the description branch restores trackInfoScrollY.
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Radio104193.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is prepared each time it is shown, so every show starts a fresh lookup for
            // pendingItem.
            AudioItem item = this.pendingItem;
            if (item != null) {
                final AudioItem audioItem = item;
                if (!item.type.isLiveStream()) {
                    this.pendingItem = item;
                    TrackInfoCallback listener = new Radio104193$16(this, audioItem);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // An asset path joins the playlist folder and the item uri. Example:
                            // folder radio and uri a.mp3 give radio/a.mp3, while a null or empty
                            // folder leaves the uri unchanged.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio104193$17(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask htmlTask = new FileInfoTask(listener);
                        this.pendingTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                } else if (isNewHtml(item.uri)) {
                    this.pendingItem = item;
                    StreamInfoTask remoteTask = new StreamInfoTask(new Radio104193$15(this, audioItem));
                    this.pendingTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
            } else if (this.handler != null) {
                this.handler.post(new Radio104193$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the menu types that requestRingtonePermission used as request codes, and
     * type 3 maps to alarm sound 4. An empty grantResults, as after an interrupted request, counts
     * as a denial. The pending pair is cleared after every result, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.permissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.permissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.permissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequest = -1;
        this.permissionItem = -1;
    }

    /**
     * On return to an expandable playlist, the manager's last status picks the refresh: EXPANDED
     * re-expands from resources, SAVED reloads the file with a 24-hour max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio104193_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
        // Marks that this instance is being kept across a configuration change; onPause resets it.
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while dialog 2 shows; otherwise
     * the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with its START action and then the cache service, registers the
     * three local receivers, and brings the controls in line with the service. The null checks
     * keep a second onStart without an onStop from registering a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.bindPending)) {
            this.bindPending = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!this.cacheBound) {
            Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's result, so it is true as soon as the bind is
            // accepted, before onServiceConnected delivers cacheService.
            this.cacheBound = bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        syncUi();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding. Both connections are unbound and the receivers unregistered,
     * and the cached title view and seek bar are dropped so the next syncUi looks them up and
     * rewrites the title. The spinner is hidden because the broadcast that would hide it can no
     * longer arrive.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio104193_PlaylistManager.isSavingOrExpanding(this)) {
            requestSave();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindPending) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefresh();
    }

    /**
     * A swatch of -1 leaves the control bar background alone. The title text color is passed on,
     * and -1 there makes applyToolbarTheme fall back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh action view as a spinner when the menu item exists; otherwise it sets
     * refreshProgress so onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void showRefresh() {
        boolean showProgress = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            showProgress = false;
        }
        this.refreshProgress = showProgress;
    }

    private void hideRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshProgress = false;
    }

    /**
     * Brings the controls in line with the service, but only when it plays this screen's playlist.
     * An active service shows its position and, while playing, restarts the once-a-second progress
     * loop; an inactive one shows 0:00. The now-playing title is written only when trackTitleView
     * is null, which onStop and playTrack arrange.
     */
    private void syncUi() {
        if (this.audioService != null) {
            if (isPlayingOwnPlaylist()) {
                int position;
                if (this.audioService.isActive()) {
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    position = this.audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (this.audioService.isPlaying() && this.timeCurrent != null) {
                        this.timeCurrent.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayControls(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the playlist from the static slot filled by setCurrentPlaylist, which is
     * set before the service is started. The result arrives as a PLAYLIST_SAVED broadcast.
     */
    private void requestSave() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.action.SAVE", null, this, Radio104193_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104193_playlist.json");
        Radio104193_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Mirrors service broadcasts onto the screen, but only while the service plays this screen's
     * playlist; broadcasts for other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio104193.this.isPlayingOwnPlaylist()) {
                RecyclerView.Adapter adapter;
                if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum name. After the switch the list is redrawn so
                    // rows can show the new state.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE"));
                    intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
                    // Playing restarts the progress loop and shows pause; Stopped zeroes the bar
                    // and time and clears the title; Paused shows play and blinks the time;
                    // Preparing shows the new title, shows pause and zeroes the display.
                    switch (state) {
                        case Playing:
                            Radio104193.this.syncUi();
                            Radio104193.this.updatePlayControls(true);
                            Radio104193.this.stopBlinking();
                            break;
                        case Stopped:
                            if (Radio104193.this.seekBar == null) {
                                Radio104193.this.seekBar = (SeekBar) Radio104193.this.findViewById(R.id.seekbar);
                            }
                            if (Radio104193.this.seekBar != null) {
                                Radio104193.this.seekBar.setProgress(0);
                            }
                            Radio104193.this.setTimeText("0:00");
                            Radio104193.this.updatePlayControls(false);
                            Radio104193.this.stopBlinking();
                            // On stop the title is blanked unless it already shows the no_track
                            // placeholder.
                            if (Radio104193.this.statusText != null && !Radio104193.this.statusText.equals(Radio104193.this.getString(R.string.no_track))) {
                                Radio104193.this.setTrackTitle("");
                            }
                            break;
                        case Paused:
                            Radio104193.this.updatePlayControls(false);
                            Radio104193.this.startBlinking();
                            break;
                        case Preparing:
                            if (Radio104193.this.audioService != null) {
                                Radio104193.this.setTrackTitle(Radio104193.this.audioService.getNowPlayingText());
                            }
                            Radio104193.this.updatePlayControls(true);
                            Radio104193.this.stopBlinking();
                            if (Radio104193.this.seekBar != null) {
                                Radio104193.this.seekBar.setProgress(0);
                            }
                            Radio104193.this.setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    adapter = Radio104193.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio104193.this.seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                        Radio104193.this.seekBar.setProgress(position);
                        Radio104193.this.setTimeText(TimeFormatter.format(position));
                        return;
                    }
                    Radio104193.this.setTimeText(TimeFormatter.format(intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0)));
                } else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // Non-empty text is blanked when the service is stopped and a real title
                        // is on screen, matching the Stopped case; empty text becomes the no_track
                        // placeholder.
                        if (Radio104193.this.audioService != null
                                && Radio104193.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Radio104193.this.statusText != null
                                && !Radio104193.this.statusText.equals(Radio104193.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Radio104193.this.getString(R.string.no_track);
                    }
                    Radio104193.this.setTrackTitle(text);
                } else if (!"net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio104193.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists produced by the manager service. LOADED and EXPANDED both adopt the new
     * playlist with repeat OFF and the stored shuffle mode, pass it to the service and redraw the
     * list. NOT_LOADED falls back to expanding from resources, and of the errors only
     * ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingOldPlaylist = false;
                if (Radio104193.this.audioService != null) {
                    Playlist oldPlaylist = Radio104193.this.audioService.getPlaylist();
                    // playingOldPlaylist is true when the service has no playlist or holds the
                    // same playlist as before. It can only become true when audioService is
                    // non-null, so the later setPlaylist call has a service to call.
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(Radio104193.this.playlist)) {
                        playingOldPlaylist = true;
                    } else {
                        playingOldPlaylist = false;
                    }
                }
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = Radio104193.this.playbackOrder();
                Playlist loadedPlaylist = Radio104193_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio104193.this.playlist = loadedPlaylist;
                    Radio104193.this.playlist.repeatMode = oldRepeatMode;
                    Radio104193.this.playlist.shuffleMode = order;
                    Radio104193.this.attachPlaylistToService(Radio104193.this.playlist);
                    Radio104193.this.refreshList();
                    // A freshly loaded list is saved back at once. The expanded branch skips this
                    // because expandPlaylist asks the manager to save after expanding.
                    Radio104193.this.requestSave();
                    if (playingOldPlaylist) {
                        Radio104193.this.audioService.setPlaylist(Radio104193.this.playlist);
                        Radio104193.this.audioService.playerType = 3;
                    }
                    Radio104193.this.syncUi();
                    // The blinking is restored when the service is paused on this playlist.
                    if (Radio104193.this.audioService != null && Radio104193.this.isPlayingOwnPlaylist() && Radio104193.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio104193.this.startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio104193.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOldPlaylist = false;
                if (Radio104193.this.audioService != null) {
                    Playlist oldPlaylist = Radio104193.this.audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(Radio104193.this.playlist)) {
                        playingOldPlaylist = true;
                    } else {
                        playingOldPlaylist = false;
                    }
                }
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = Radio104193.this.playbackOrder();
                Playlist loadedPlaylist = Radio104193_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio104193.this.playlist = loadedPlaylist;
                    Radio104193.this.playlist.repeatMode = oldRepeatMode;
                    Radio104193.this.playlist.shuffleMode = order;
                    Radio104193.this.attachPlaylistToService(Radio104193.this.playlist);
                    Radio104193.this.refreshList();
                    if (playingOldPlaylist) {
                        Radio104193.this.audioService.setPlaylist(Radio104193.this.playlist);
                        Radio104193.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when getCurrentPlaylist returned null.
                Radio104193.this.hideRefresh();
            } else if (!"net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app472738.Radio104193.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status holds a PlaylistStatus name; saving and loading errors are ignored
                // here.
                String statusCode = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    switch (PlaylistStatus.valueOf(statusCode)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Radio104193.this.hideRefresh();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the cache preferences and with the
     * service's playback, working in the background through the radio field. It returns true when
     * any entry changed, so onPostExecute redraws the list; cancellation is checked before each
     * item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio104193 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean result = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (this.radio.playlist != null && this.radio.cacheService != null) {
                boolean keepDownloads = CachePreferences.isCacheEnabled();
                boolean queuedDownloads = CachePreferences.isAutoDownloadEnabled();
                if (this.radio.audioService != null) {
                    boolean samePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    // When the service plays another playlist, the current item comes from
                    // AudioItem.empty(), and the current-item branch below is skipped because
                    // samePlaylist is false.
                    AudioItem currentAudioItem = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentAudioItem);
                            if (this.radio.cacheService.contains(key)) {
                                CacheItem cacheItem = this.radio.cacheService.getItem(key);
                                // A saved entry stays saved only while caching is enabled and its
                                // file exists. A DOWNLOADED entry is promoted to saved under the
                                // same conditions, otherwise reset to NONE. Example: with caching
                                // switched off, every saved entry becomes unsaved.
                                if (cacheItem.saved) {
                                    if (!(keepDownloads && this.radio.cachedFileExists(cacheItem.fileName))) {
                                        this.radio.cacheService.setSaved(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.cacheService.setSaved(key, true);
                                    } else {
                                        this.radio.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started. Otherwise a PLAYING or STREAMING mark on
                                // an item that is not the service's current one is corrected to
                                // STOPPED.
                                if (queuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.radio.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves it as it is.
                            if (samePlaylist && isCurrent) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        this.radio.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the saved and downloaded reconciliation runs,
                    // and no playback state is written.
                    int size2 = this.radio.playlist.size();
                    boolean unsaved = false;
                    for (int i2 = 0; i2 < size2 && !isCancelled(); i2++) {
                        AudioItem item2 = this.radio.playlist.getItem(i2);
                        if (item2 != null) {
                            String key2 = item2.uri;
                            if (this.radio.cacheService.contains(key2)) {
                                CacheItem cacheItem2 = this.radio.cacheService.getItem(key2);
                                if (cacheItem2.saved) {
                                    if (!(keepDownloads && this.radio.cachedFileExists(cacheItem2.fileName))) {
                                        this.radio.cacheService.setSaved(key2, false);
                                        unsaved = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && this.radio.cachedFileExists(cacheItem2.fileName)) {
                                        this.radio.cacheService.setSaved(key2, true);
                                    } else {
                                        this.radio.cacheService.setStatus(key2, CacheItem.CacheState.NONE);
                                    }
                                    unsaved = true;
                                }
                            }
                        }
                    }
                    result = unsaved;
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.cacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object resultO) {
            Boolean result = (Boolean) resultO;
            // Redraws only for a finished, uncancelled run that changed something, and only while
            // the list view exists.
            if (!isCancelled() && result && this.radio.recycler != null) {
                RecyclerView.Adapter adapter = this.radio.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
