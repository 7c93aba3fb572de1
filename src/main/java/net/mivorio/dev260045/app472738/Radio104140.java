/*
 * Drives a screen that lists a playlist of radio tracks and controls playback through a bound
 * AudioService, while a bound AudioCacheService handles downloads and cached copies. On create it
 * either builds a fixed playlist from resource arrays or asks Radio104140_PlaylistManager, started
 * as a service, to load or expand one. The manager reports back through local broadcasts; the
 * handlers replace the playlist field, hand it to the audio service and refresh the RecyclerView
 * adapter. Control buttons send intents to the audio service, whose state and position broadcasts
 * update the title, time text, seek bar, blinking and button visibility. Context-menu actions set
 * a track as ringtone, notification or alarm sound after permission checks, share it, manage its
 * cache entry, or fetch its info into a dialog; bindings and receivers exist only between onStart
 * and onStop.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with a track index.
 */
public class Radio104140 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Builds the share sentence for one track. The title comes first, then a parenthesised,
     * comma-separated list of whichever of album, artist and year are non-empty, then the URI when
     * the track has a URL. For title "Song", album "Album", no artist and year "1999" the core
     * text becomes "Song (Album, 1999)". Without a title only the URI is used, and a null track
     * leaves the core text empty. The result is always passed through the listening_to format
     * string.
     */
    private String buildShareText(AudioItem track) {
        String trackString = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of the three parts exists, so a
                // bare title never gets an empty "()".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is known to be non-empty at this point, so the length check always
                // adds a separating space before the URI.
                if (track.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                trackString = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackString = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackString);
    }

    /**
     * Always yields "radio_event", because the literal is lower-cased before the suffix is added.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound-type codes used by setSoundFromItem (1 ringtone, 2 notification, 4 alarm) to
     * a display name. Any other code, including the menu code 3 for alarm, throws
     * IllegalArgumentException, so callers must translate 3 to 4 before calling.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case 4: nameResId = R.string.alarm_sound;
                break;
            case 2: nameResId = R.string.notification_sound;
                break;
            case 1: nameResId = R.string.ringtone;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * True only when the service is known, a local playlist exists, and the service is playing
     * from a playlist that isSamePlaylist accepts as this one. Most UI updates and all audio
     * broadcast handling are gated on this.
     */
    private boolean isPlaylistActive() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reused by showToast so a new message replaces the text of the one already shown.
     */
    private Toast toast = null;
    /**
     * Flipped on each blink tick to alternate the time text between visible and invisible.
     */
    private boolean titleBlinkOn = false;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper adapterHolder;

    /**
     * serviceBound is set once the playback connection reports connected, while
     * serviceBindRequested is set as soon as bindService is called, so onStart does not bind a
     * second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * refreshNeeded keeps the refresh item in the options menu; refreshPending records a request
     * to show refresh progress made before that menu item existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean refreshNeeded;
    private boolean refreshPending;
    /**
     * Set while a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Track index requested by the launch intent, -1 meaning none. It is consumed once, either
     * when the playback service connects or when updateList runs with a service available.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private boolean autoPlayFirst;
    private int swatchColor;
    private String statusText;
    /**
     * Text colour for the controls; it starts at a fixed default and is replaced by
     * applyThemeColor from the toolbar theme or the palette swatch.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    private boolean playlistExpandable;
    /**
     * Sound type and track index waiting for a permission result; -1 in both means nothing is
     * pending. They are reset to -1 when the user refuses, dismisses the prompt, or once the
     * permission result has been handled.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Resource id of the app name, filled from AppInfo in onCreate while still -1 and used for the
     * fallback share text.
     */
    int sourceId = -1;

    /**
     * Shared across instances of this screen.
     */
    private static boolean enabled = true;
    /**
     * Shared checker that isParentReachable consults.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Feature switches for the per-track menu: each one decides whether its entry is added to the
     * context menu and whether its handler does anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps its share item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Runs when the AudioService binding completes. It stores the service, refreshes the
     * now-playing display and resumes blinking when the service is paused on this playlist. It
     * then reconciles playlists: a non-empty service playlist that matches this one replaces the
     * local object, so both sides share one current index; a missing or empty service playlist is
     * replaced by the local one; a different non-empty playlist is left in place. Finally a
     * pending auto-play index, or the first track when autoPlayFirst is set, is played.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; the cast relies on the service
            // returning a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's own instance keeps the list showing the same
                        // current track and state that the service is using.
                        playlist = servicePlaylist;
                        // Player type 3 is the value this screen passes on every hand-over to the
                        // service, and auto-start is switched off each time as well.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit auto-play index wins over autoPlayFirst; both are cleared so a later
                // reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // drops it.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at the shared cache file before the per-screen cache
     * file is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio104140_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The helper reference is dropped together with the binding.
            adapterHolder = null;
        }
    };

    /**
     * Applies a ringtone (1), notification (2) or alarm (3) choice for a track once external
     * storage may be written. The choice is kept in the pending fields because a permission
     * request completes later in onRequestPermissionsResult, which reads pendingItemIndex. The
     * type doubles as the permission request code, so results for codes 1 to 3 come back matched
     * to their sound type.
     */
    private void applySoundSetting(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        // Check for permission to write to external storage.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not yet granted.
            // Check if we should show rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the request.
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog's OK button requests the permission; Cancel, any other
                // button and dismissal all drop the pending choice.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio104140.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showChoiceDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, just ask the user for permission.
                ActivityCompat.requestPermissions(
                        Radio104140.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // Menu codes 1 and 2 pass through unchanged, but 3 becomes 4, the alarm code that
                // setSoundFromItem and getSoundTypeName expect. Any other type does nothing but
                // still clears the pending state.
                case 1:
                    setSoundFromItem(index, 1);
                    break;
                case 2:
                    setSoundFromItem(index, 2);
                    break;
                case 3:
                    setSoundFromItem(index, 4);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the acceptable age; 86400000 ms is one day. The outcome arrives later as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.action.LOAD",
                null, this, Radio104140_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104140_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion path for a stream info request. It clears the in-flight task and item at once,
     * then posts to the handler, which was created on the activity's thread, the swap from the
     * progress dialog to the info dialog. The scroll offset restarts at 0 so a fresh result opens
     * at the top.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillStreamInfo(item, info);
                    trackInfoYScroll = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from stream metadata. Artist, album and year are always blanked
     * here, so onPrepareDialog hides their rows for streams, and the description always comes from
     * the playlist item rather than the metadata.
     */
    private void fillStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity and treated like a null result.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // For item title "Station" and song title "Tune", the dialog title becomes "Station",
            // two line separators, then "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            // A null or empty result shows the item title alone and hides the Shoutcast block,
            // because an empty string is treated as absent.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sets the mode on the local playlist and separately on the service's playlist, since the two
     * may be different objects, then stores the mode name under PLAYLIST_MODE so getShuffleMode
     * returns it on later starts. commit writes synchronously; a null or empty message shows no
     * toast.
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
        SharedPreferences prefs = getSettingsPrefs();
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
     * is set, and the name is stored under REPEAT_MODE. Playlists built or loaded by this screen
     * always start with repeat OFF regardless of that stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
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
     * False whenever the cache service is unbound or the name is null or empty, without touching
     * the file system; otherwise the cache service maps the name to a path and the file's
     * existence decides.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state.
    private void syncWithService(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. When the service has no playlist,
        // newPlaylist is handed over unchanged. When the service playlist equals the local one,
        // only the player state is copied. When it differs and is not the same playlist as
        // newPlaylist, the method returns without handing anything over. Otherwise the current
        // track is carried across before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item matches the
                    // service's current item; otherwise the current item is searched in
                    // newPlaylist by identity and then by URI. Example: the item is found at
                    // position 7, so newPlaylist's current index becomes 7; if neither search
                    // finds it, the index is -1 and the current index is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The new playlist takes the service's live state so the rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Forces the time text visible after stopping, because the timer may have stopped on an
     * invisible tick.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The seek bar is looked up lazily because onStop clears the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by requestWriteSettings. If
        // the permission is now held and a choice is pending, the flow resumes in
        // applySoundSetting, which goes on to the storage check; otherwise the pending choice is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    applySoundSetting(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the "back" button is pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when an audio control is clicked.
     */
    @Override
    public void onClick(View v) {
        // Handles the control buttons by view id. Play, pause and stop do nothing until the
        // service is known. Previous and next go through the service when it is playing this
        // playlist; otherwise they only move the local current index and redraw the list, and
        // without a playlist they show an error toast.
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the service this playlist, then starts it at the local
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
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
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
                // Toggles between SEQUENTIAL and SHUFFLE starting from the preferred mode, with a
                // toast confirming the new state.
                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the local
                // playlist's mode, or from OFF when there is no playlist or no mode.
                Playlist.RepeatMode nextState = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (nextState) {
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

    /**
     * Called when a context menu item is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action, as set in
        // onCreateItemContextMenu. -1 is left to the superclass.
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Each case either returns true after acting or breaks to the final return true, so the
        // selection counts as consumed even when nothing happened; only the unknown groups and the
        // -1 id reach the superclass.
        switch (item.getGroupId()) {
            // Download-and-play. It builds a pending intent that plays this track index on
            // AudioService, carrying the playlist id, the manager's action prefix, the title when
            // present, and a pending load intent for the playlist file, and passes it along with
            // the download. Without a bound cache service the same pending intent travels inside a
            // DOWNLOAD intent with AUTOPLAY set. Live streams and non-downloadable tracks are
            // skipped.
            case ADD_TO_CACHE_MENU_ID: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep the play and load
                        // pending intents distinct, since pending intents with the same request
                        // code and matching intent are treated as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", id);
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio104140_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio104140_PlaylistManager.createLoadIntent(this, "Radio104140_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }

            // Sound actions first need the system write-settings permission on Android 6 and
            // later; without it requestWriteSettings asks for it and keeps the choice pending.
            case ALARM_SOUND_MENU_ID: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundSetting(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;
            }

            // Plain download with auto-play off, under the same downloadable and non-live rules as
            // download-and-play.
            case CACHE_MENU_ID: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancelling works only with a bound cache service; there is no intent fallback for
            // it.
            case CANCEL_DOWNLOAD_MENU_ID: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }

            case NOTIFICATION_SOUND_MENU_ID: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundSetting(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;
            }

            // Streaming and playing share one path through playTrack.
            case STREAM_TRACK_MENU_ID:
            case PLAY_TRACK_MENU_ID: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so a menu on another row cannot affect unrelated playback.
            case PAUSE_TRACK_MENU_ID: {
                if (audioService != null && playlist != null) {
                    boolean playable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case STOP_TRACK_MENU_ID: {
                if (audioService != null && playlist != null) {
                    boolean playable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case REMOVE_FROM_CACHE_MENU_ID: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            // Reset rewinds playback when the row is the active track and also zeroes its stored
            // progress in the cache; for other rows only the stored progress is zeroed. It reports
            // true only when a list adapter could be refreshed.
            case RESET_TRACK_MENU_ID: {
                if (audioService != null && playlist != null) {
                    boolean playable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    boolean changed = false;
                    if (playable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case RINGTONE_MENU_ID: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundSetting(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;
            }

            // If buildShareText produces empty text, the app name formatted with listening_to is
            // shared instead.
            case SHARE_MENU_ID: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String trackString = buildShareText(track);
                            if (trackString.length() == 0) {
                                trackString = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual info fetch.
            case TRACK_INFO_HEADER: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Controls, list, restored state and playlist are set up in this order: the ViewStub must
        // be inflated before the buttons are looked up, and the RecyclerView and layout manager
        // must exist before updateList or the service connection uses them.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title...
        setToolbarTitle(R.string.Radio104140_activity_title);

        // Set up the controls...
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is inflated with the radio controls layout; View.NO_ID as inflated id keeps the
        // inflated layout's own id. If inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the list view...
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppInfo.getAppNameResId(this);
        }

        // Restore any saved state...
        boolean trackInfoFromState = false;
        // Dialog state, status text and refresh flags survive recreation through the saved bundle.
        // A saved in-flight item also counts as track info being involved, which decides the load
        // age used below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoFromState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoFromState = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoYScroll = savedInstanceState.getInt(TRACK_INFO_Y_SCROLL, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING_STATE);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
        }
        Intent intent = getIntent();
        // The launch intent's auto-play index is read only on a fresh start, so recreating the
        // activity does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from the manager's file,
        // while a fixed one is built here from the resource arrays and shown at once. While the
        // manager is busy, its pending broadcast will deliver the playlist; only on a fresh start
        // are the flags recomputed, and the refresh indicator is shown if an expansion is running.
        if (!Radio104140_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio104140_track_types,
                    R.array.Radio104140_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Fetch a fresh copy when the track info is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoFromState ? 86400000L : 0L);
            } else {
                // Build a fixed playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio104140/radio_playlist_472738_260045_104140";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio104140_track_files,
                        R.array.Radio104140_track_titles,
                        R.array.Radio104140_track_descriptions,
                        R.array.Radio104140_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // The fixed playlist uses the class name as id and the preferred shuffle mode, the
                // same identity expandPlaylist gives, so playlists from either path compare as the
                // same.
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio104140_track_types,
                        R.array.Radio104140_track_files);
            }
            if (Radio104140_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text colour from the toolbar theme, because no palette
        // swatch is known yet.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. The info dialog keeps its view in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can fill and read it; OK and cancel both clear
        // showingTrackInfo so it is not reopened after recreation.
        AlertDialog alertDialog = null;
        ProgressDialog progressDialog = null;
        switch(id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                final View view = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface v, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface v) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alertDialog;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running info task and removes the
                // dialog, but only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called when the options menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareMenuVisible the share item is forced into the toolbar with an icon; otherwise
        // it is removed from the menu.
        boolean keepShareButton = shareMenuVisible;
        if (keepShareButton) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded; its reference is stored so
        // startRefreshing can expand it, and a refresh requested before the menu existed starts
        // now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again after the base class has handled the delayed load.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info task and stops the blink timer so no callback touches the
        // activity after it is gone; the service reference is dropped here, while unbinding
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Called when an options menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled = true;

        switch (id) {
            case R.id.share: {
                String trackString = "";
                // While the service is active, the text uses its now-playing text, unless that is
                // empty or equals the no_track string, followed by the current item's URI when it
                // has a URL. Otherwise the local current track is formatted with buildShareText.
                // Either way an empty result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackString = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (trackString.length() > 0) {
                            trackString += " ";
                        }
                        trackString += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentIdx = playlist.getCurrentIndex();
                        if (currentIdx != -1) {
                            AudioItem currentTrack = playlist.getCurrentItem();
                            trackString = buildShareText(currentTrack);
                        }
                    }
                }

                if (trackString.length() == 0) {
                    trackString = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackString);
                startActivity(shareIntent);
                break;
            }

            case R.id.refresh: {
                // Saves the scroll position, then asks the manager to rebuild the playlist from
                // resources, which also starts the refresh indicator.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.goto_current_track: {
                // Scrolls only when the service is active on this playlist; otherwise a toast
                // reports that there is no current track.
                if (isPlaylistActive() && audioService.isActive() && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    break;
                }
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, R.string.no_current_track, duration);
                toast.show();
                break;
            }

            // Shuffle items change the mode without a toast yet report unhandled, so the
            // superclass also receives them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat items act only with a playlist; without one they are passed to the
            // superclass.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items return whatever the superclass reports.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Called when the activity begins to pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track on every pause so updateList can restore the
        // position.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
        // fetch that suits the track type.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG: {
                // Each of artist, album, year, Shoutcast and description is shown with its heading
                // and divider only when non-empty, and all three views are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the no-title string instead.
                        titleText.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle);
                    }
                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied through post so it runs after the
                            // new text has been laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoYScroll);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    // For live streams, a URI equal to lastBadHtml skips the network request and
                    // shows the dialog with StreamInfo.empty(). Any other stream URI starts a
                    // StreamInfoTask.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            final StreamInfoTask.DialogCallback streamListener = new Radio104140$15(this, trackItem);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showStreamInfo(trackItem, StreamInfo.empty());
                        return;
                    }
                    // Non-stream items are read locally: assets through an AssetFileDescriptor
                    // opened inside the playlist folder, other items as file paths through
                    // FileInfoTask; both tasks get a callback object built for this activity and
                    // item.
                    trackInfoItem = trackItem;
                    final TrackInfoCallback listener = new Radio104140$16(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty
                            // folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio104140$17(this, trackItem));
                            }
                            return;
                        }
                    }
                    FileInfoTask fileTask = new FileInfoTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // With no stored item, a follow-up is posted to the handler instead of starting
                // any task.
                if (handler != null) {
                    handler.post(new Radio104140$18(this));
                }
                break;
            }
        }
    }

    /**
     * Called when the options menu is being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 are the storage-permission requests from applySoundSetting, named after
        // the menu sound type; on grant they apply the stored track with sound type 1, 2 or 4.
        // Denial does nothing, and every path, unrelated codes included, clears the pending choice
        // afterwards.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setSoundFromItem(pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setSoundFromItem(pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    setSoundFromItem(pendingItemIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Called when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the ad helper is reset and the manager's status decides the
        // next step: an expanded playlist is expanded again, a saved one is reloaded with the
        // one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio104140_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Use previous expanded playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Called when activity is being restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across recreation; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when activity is being saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores everything onCreate restores. The scroll offset is read from the dialog's
        // ScrollView only while the info dialog is showing, so a restored dialog reopens at the
        // same place; the in-flight item is saved only when present.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoYScroll = sv.getScrollY();
                outState.putInt(TRACK_INFO_Y_SCROLL, trackInfoYScroll);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(REFRESH_PENDING_STATE, refreshPending);
        outState.putBoolean(REFRESH_NEEDED_STATE, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Binds the audio and cache services and registers the three local receivers, each guarded
        // so a repeated onStart without onStop does not bind or register twice.
        playerType = PodcastPreferences.getPlayerType(this);

        // The request flag is set before binding because the connection reports asynchronously,
        // and onStop uses it to unbind even a connection that never completed.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472738.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheBound) {
            Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            // The cache flag takes the return value of bindService, so a failed bind leaves it
            // false and the next start tries again.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so they receive only broadcasts
        // sent inside this app's process.
        if (audioServiceReceiver == null) {
            // Register broadcast receivers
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once; this only acts when the service reference is already
        // known.
        updateNowPlaying();

    }

    /**
     * Called when the activity is stopping.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it, so
        // two writes do not overlap.
        if (playlistExpandable && !Radio104140_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The remaining steps release everything onStart created and drop cached view references
        // so they are looked up afresh after the next start; stopRefreshing also resets
        // refreshPending.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when bound or binding, and resetting both flags, lets the next onStart bind again.
        if (serviceBound || serviceBindRequested){
            unbindService(playbackConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, and then the controls background is left as it is; the text
        // colour is applied either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base class sets as content.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sends the chosen track to SetRingtoneService with the playlist folder and sound type (1, 2
     * or 4). It needs mounted external storage, a playlist and a valid index. Live streams are
     * refused for every type and ringtones on devices without phone service, each refusal shown as
     * a toast; any result from the service arrives through SetRingtoneReceiver.
     */
    private void setSoundFromItem(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            Playlist playlist = this.playlist;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    boolean startService = true;
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        startService = false;
                    } else if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        startService = false;
                    }
                    if (startService) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text is kept in statusText too, so it can be saved across recreation and compared by the
     * broadcast handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * With -1 the colour comes from the toolbar theme's text colour, if a theme is set, and
     * otherwise stays at its previous value; any other value is used as given. tintColor is then
     * derived from the toolbar theme for that colour and stored, and the play, pause and stop
     * icons and the title and time texts receive themeColor.
     */
    private void applyThemeColor(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
                themeColor = swatchTextColor;
            }
        } else {
            themeColor = swatchTextColor;
        }
        tintColor = themeColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, styleId), themeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Android 6 on; earlier versions grant this
        // permission at install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Keeps the choice pending and asks the user to open the system screen that grants this
     * package write-settings access. OK launches it with request code 50, which onActivityResult
     * uses to resume; Cancel or dismissal clears the pending choice.
     */
    private void requestWriteSettings(
            final int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * A missing telephony service counts as having phone service, so ringtone options stay
     * available in that case; otherwise any phone type other than none qualifies.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both buttons, so it must switch on the button id it is given.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * One Toast is created on first use and then reused with new text, so quick repeated messages
     * update in place instead of queueing.
     */
    private void showToast(String msg) {
        Toast toast = null;
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            } else {
                toast = this.toast;
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Pause replaces play only when playback is reported and the service is on this playlist; in
     * every other case play is visible and pause hidden. The stop button is not changed here.
     */
    private void updatePlayButtons(boolean play) {
        boolean showStop = false;
        if (play && isPlaylistActive()) {
            showStop = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up lazily because onStop does not keep it for the next start.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible to signal the paused state;
     * stopBlinking forces it visible afterwards.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Sets the local current index, then plays only when the adapter has an item at that index and
     * the service is known. Dropping trackTitleView makes updateNowPlaying write the service's
     * now-playing text again. If the binding is gone, the play intent is reused to bind again, and
     * the connection callback repeats the playlist reconciliation.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml, so a URI recorded there is not requested
     * again.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the options menu
     * exists the request is kept in refreshPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private SharedPreferences getSettingsPrefs() {
        // Private preference file holding the shuffle and repeat settings of this screen.
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the stored mode, then the local playlist's mode, then the service's,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSettingsPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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
     * Creates the adapter on the first call and later just swaps its playlist, then restores the
     * scroll position saved by saveListState, defaulting to row 0.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio104140);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int idx = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
        // A pending auto-play index, or autoPlayFirst, plays only when the service is stopped, or
        // paused on another playlist, so an ongoing session on this playlist is not interrupted.
        // The pending index is consumed either way, and without any auto-play request the method
        // returns early.
        if (playlist != null && audioService != null) {
            boolean hasPlaylist;
            if (autoPlayTrack >= 0) {
                hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Acts only when the service is playing from this playlist. While the service is active it
     * shows the position, or 0:00 when unknown (-1), and starts the one-second progress loop if
     * playing; the title is refreshed only after the cached title view was cleared.
     */
    private void updateNowPlaying() {
        if (audioService != null
                && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through a static setter before the SAVE intent starts the manager,
     * which writes it to the named JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.action.SAVE",
                null, this, Radio104140_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104140_playlist.json");
        Radio104140_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current index, in this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, idx);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Updates the seek bar and time text from the service position once a second and reschedules
     * itself only while the service is playing; without a seek bar it posts through the time view
     * instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown, so the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called when a track is clicked.
     */
    @Override
    public void onItemClick(int id) {
        // Negative indices are ignored.
        if (id < 0) {
            return;
        }
        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a context menu is being created.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        // Builds the per-track menu: the group id encodes the action and the item id the track
        // index, which onContextItemSelected decodes. Only track info, ringtone, notification,
        // alarm and share entries are added here, ringtone only with phone service; an invalid
        // index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_HEADER, id, DEFAULT_ORDER, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_MENU_ID, id, DEFAULT_ORDER, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_ID, id, DEFAULT_ORDER, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_MENU_ID, id, DEFAULT_ORDER, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_ID, id, DEFAULT_ORDER, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Title used to identify this activity in analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio104140_activity_title);
    }

    /**
     * Type used to categorize this activity in analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Tells the parent class whether to handle custom window colors.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the array of class names to which you want to allow the "Up" button to take the user.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come straight from a string-array resource.
        String[] classNameTokens = getResources().getStringArray(R.array.activity_000_classes);
        String[] classNames = classNameTokens;
        return classNames;
    }

    /**
     * Return true if this activity is a "detail" activity that should automatically close
     * if the screen is resized.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Tells the parent class whether the parent activity is considered reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Return false if you don't want the toolbar to be used.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the Audio Cache Service; nothing is handled here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing from this playlist, so playback of
     * another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the Audio Service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
                // The state arrives as a PlaybackState constant name; valueOf throws on a missing
                // or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(s);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and zeroes progress.
                    // Stopped resets progress and clears the title unless it shows no_track,
                    // Playing refreshes from the service, and Paused shows play and starts
                    // blinking; the list is redrawn after every state change.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While the service is stopped, other text
                // is blanked when the current title is set and differs from no_track.
                String s = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                if (s == null) {
                    s = "";
                }
                if (s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Applies the manager's results to this screen and the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the Playlist Manager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is updated is decided before the local playlist is swapped:
                // it applies when the service has no playlist or one matching the old local
                // playlist.
                boolean update = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    update = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio104140_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist has repeat reset to OFF and the preferred shuffle mode
                // applied, is synced with the service and shown, then saved right back through
                // savePlaylist.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    updateList();
                    savePlaylist();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null
                            && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, since expandPlaylist already sets
                // SAVE_AFTER_EXPANDING; the refresh indicator is stopped whether or not a playlist
                // arrived.
                boolean update = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    update = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio104140_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    updateList();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();
            } else if ("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the refresh indicator; load and save errors change
                // nothing here, and an unknown status name makes valueOf throw.
                String s = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (s != null) {
                    status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both result actions from SetRingtoneService are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasts from the Set Ringtone Service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Seeds the manager with a playlist built only from this screen's path, class-name id and
     * modes, then sends it the resource array ids to fill it from, the file to write, and a
     * request to save after expanding. The refresh indicator starts now and stops on
     * PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104140.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio104140_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio104140/radio_playlist_472738_260045_104140";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio104140_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio104140_track_files);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio104140_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio104140_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio104140_track_types);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104140_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Reconciles the cache service's per-track records with the playlist and the player off the
     * main thread, then redraws the list on the main thread if any record changed. It reads the
     * activity's fields through its activity reference.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio104140 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean change = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A saved entry stays saved only when keepOnWifiOnly (from isCacheEnabled) holds
                // and its cached file exists; a downloaded entry becomes saved under the same
                // test, and otherwise its status is reset to NONE.
                boolean keepOnWifiOnly = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAsAudioServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameAsAudioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameAsCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem itemCacheInfo = activity.audioCacheService.getItem(uri);
                            if (itemCacheInfo.saved) {
                                if (!(keepOnWifiOnly && activity.isCachedFileAvailable(itemCacheInfo.fileName))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    change = true;
                                }
                            } else if (itemCacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepOnWifiOnly && activity.isCachedFileAvailable(itemCacheInfo.fileName)) {
                                    activity.audioCacheService.setSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                change = true;
                            }
                            CacheItem.CacheState cacheStatus = itemCacheInfo.state;
                            // Queued items start downloading when auto-download is on and the item
                            // is downloadable and not live; an entry still marked playing or
                            // streaming that is no longer the service's current track on this
                            // playlist is set to STOPPED.
                            if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                    || cacheStatus == CacheItem.CacheState.STREAMING)
                                    && (!sameAsAudioServicePlaylist || !sameAsCurrentItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                change = true;
                            }
                        }

                        // Current track
                        if (sameAsAudioServicePlaylist && sameAsCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                change = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                change = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded bookkeeping runs, and
                    // playback states are left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem itemCacheInfo = activity.audioCacheService.getItem(uri);
                            if (itemCacheInfo.saved) {
                                if (keepOnWifiOnly && activity.isCachedFileAvailable(itemCacheInfo.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setSaved(uri, false);
                            } else {
                                if (itemCacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepOnWifiOnly && activity.isCachedFileAvailable(itemCacheInfo.fileName)) {
                                    activity.audioCacheService.setSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            change = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(change);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean change = (Boolean) result;
            // A cancelled task never redraws, even if it finished its work.
            if (!isCancelled() && change && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Track-info dialog state shared by the menu handler, both dialogs and the save and restore
     * methods.
     */
    boolean showingTrackInfo;
    int trackInfoYScroll;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * URI that isNewHtml refuses to fetch again; volatile makes writes to it visible across
     * threads.
     */
    volatile String lastBadHtml;
    AudioItem trackInfoItem;
    /**
     * The running info task, if any; it is cleared when it completes, is cancelled, or cannot
     * start.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String REFRESH_NEEDED_STATE = "NeedRefreshAction";
    private static final String REFRESH_PENDING_STATE = "StartProgressWhenActionReady";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_Y_SCROLL = "TrackInfoScrollY";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Context-menu group ids; each selects one action in onContextItemSelected.
     */
    private static final int ADD_TO_CACHE_MENU_ID = 11;
    private static final int ALARM_SOUND_MENU_ID = 3;
    private static final int CACHE_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ID = 13;
    private static final int NOTIFICATION_SOUND_MENU_ID = 2;
    private static final int PAUSE_TRACK_MENU_ID = 16;
    private static final int PLAY_TRACK_MENU_ID = 15;
    private static final int REMOVE_FROM_CACHE_MENU_ID = 19;
    private static final int RESET_TRACK_MENU_ID = 18;
    private static final int RINGTONE_MENU_ID = 1;
    private static final int SHARE_MENU_ID = 4;
    private static final int STOP_TRACK_MENU_ID = 17;
    private static final int STREAM_TRACK_MENU_ID = 14;
    private static final int TRACK_INFO_HEADER = 6;
    private static final int DEFAULT_ORDER = 0;
    /**
     * Created with the activity, on the thread that constructs it, so work posted to it runs
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Managed dialog ids for showDialog and removeDialog; they are a separate numbering from the
     * menu group ids that share the same values.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Keys in the activity's private preferences written by saveListState, LIST_INDEX also being
     * read by updateList.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
}
