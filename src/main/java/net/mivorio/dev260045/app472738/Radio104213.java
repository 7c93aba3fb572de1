/*
 * Drives a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * mirrors it into a bound audio playback service and an audio cache service. A playlist built from
 * the resource arrays is shown at once; otherwise a playlist manager service is asked to load or
 * expand one, and PlaylistManagerReceiver adopts the result. Control buttons, menus and row taps
 * become intents to the audio service, and AudioServiceReceiver reflects its broadcasts in the
 * play and pause buttons, seek bar, time text and title. A row's context menu can set a track as
 * ringtone, notification or alarm sound (with a permission round trip), share it, or show a track
 * info dialog. onStart binds the services and registers the receivers, and onStop saves, unbinds
 * and unregisters them.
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
 * Acts as the click listener for the play, pause and stop controls and as the row-click and
 * context-menu callback for PlaylistAdapter, so every list and control event returns to methods of
 * this activity.
 */
public class Radio104213 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only from a non-default toolbar color in onToolbarSwatchReady and painted behind the
     * music controls.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" so the title survives
     * recreation, and it is compared with the no_track string before a stop clears the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every use
     * null-checks it because the bind is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set both from bindService's return value in onStart and in onServiceConnected, and cleared
     * on disconnect; onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a pending sync cannot redraw a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created, then read by onPrepareDialog to fill the sections
     * and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved with the instance state and reapplied
     * after layout; it is reset to 0 when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the info dialog's sections. setTrackInfo or the saved
     * bundle fills them, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * "GettingTrackInfo" so a recreated activity can fetch it again, and it is cleared once info
     * is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile so a write from another thread is seen by hasNewHtml. It is saved under
     * "LastBad7Html" across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track types make the playlist expandable. It chooses between building
     * the list directly and going through the playlist manager, and it makes onRestart and onStop
     * reload or save.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are present;
     * onServiceConnected or refreshListView clears it after acting.
     */
    private boolean playOnLoad;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh began before the refresh menu item existed, so onCreateOptionsMenu
     * can start the progress action later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. It is saved across recreation,
     * and when it is set the restart loads with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the list. After a service connection or a load it can be the same
     * object the service holds, so index and mode changes on one show in the other.
     */
    private Playlist playlist;
    private CacheHelper cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
     * share fallback text uses it.
     */
    int appNameId = -1;
    /**
     * pendingRingtoneType and pendingTrackIndex hold a ringtone request across permission dialogs
     * and the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = -536870913;
    private int themedTextColor = -536870913;
    /**
     * serviceBound means the connection has completed, and bindRequested means bindService was
     * called but may not have connected yet. onStart checks both to avoid binding twice, and
     * onStop unbinds on either one.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu entries and the share action; onContextItemSelected
     * checks them again before it acts.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the time-text blink; it flips on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted to it runs on the thread that built the activity;
     * the track info callbacks use it to reach dialog code.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int initialRotation = -1;
    /**
     * Row to play automatically, read from the "AutoPlayTrack" extra on a fresh start; -1 means
     * none, and it is reset once it has been used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the ServiceBinder's serviceRef; the null checks
            // below allow for it being absent.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // On reconnect while the service is paused on this playlist, the time text starts
            // blinking again, matching the Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service already holds the same non-empty
            // playlist, the activity adopts the service's object so both share current index and
            // state. If the service has none or an empty one, the activity's list is handed to it.
            // A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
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
                // A pending auto-play row takes precedence over playOnLoad; both are cleared so
                // the track is not restarted on the next reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                    return;
                }
                if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // selectFile runs first so that mergeAndDelete folds this screen's own cache file into
            // the selected shared file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio104213_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache helper binding is dropped together with the connection.
            cacheBinding = null;
        }
    };

    // Toggles the time text so that it blinks while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick swaps visibility, so the text shows on one tick and hides on the next;
                // stopBlinking forces it back to visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position; then the bar still
                    // receives -1 and the text shows "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The updater re-posts itself every 1000 ms only while playing, so the loop
                    // ends by itself on pause or stop and updateNowPlaying must start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio104213.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Same update without a seek bar; the re-post goes through the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio104213.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line from the item's metadata, always wrapped in the listening_to format.
     * Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; with album "B" and year
     * "2001" and no artist it gives "Song (B, 2001)"; with year only it gives "Song (2001)". An
     * item with a URL gets " " and its uri appended. Without a title the uri alone is used, and an
     * item with neither yields the format with empty text.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request as pending, then checks external storage write permission. If it is
     * missing, either the rationale dialog or the system request runs, with the menu type (1, 2 or
     * 3) as request code; onRequestPermissionsResult finishes the job. With permission granted,
     * the type is mapped and the set-ringtone service is started.
     */
    private void setSoundForTrack(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -1 and -2 are the dialog's positive and negative button ids.
                                // Positive asks the system with pendingRingtoneType as request
                                // code; negative or anything else drops the pending request.
                                switch (which) {
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio104213.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                        break;
                                    case -2:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Menu types 1 and 2 pass through unchanged, while alarm (menu type 3) becomes 4, the
        // value getRingtoneTypeName treats as alarm sound.
        switch (ringtoneType) {
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;
            case 2:
                startSetRingtoneService(trackIndex, 2);
                break;
            case 3:
                startSetRingtoneService(trackIndex, 4);
                break;
            default:
                break;
        }
        // Pending state is cleared once the request has been handed on, including for an unknown
        // type that matched nothing.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given max age.
     * The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers a full expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.action.LOAD", null,
                this, Radio104213_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104213_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id; back or
        // outside-touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler so it runs on the
     * handler's thread whatever thread calls this. The progress dialog (3) is removed before the
     * info dialog (2) is shown, and the scroll is reset so new info starts at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // The track-info callbacks clear the task, reset the scroll and drop the pending item here.
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
    }

    /**
     * Writes the shuffle mode to the activity's list and to the service's list (possibly the same
     * object), then stores its name under PLAYLIST_MODE, where getPlaylistMode reads it back. A
     * null or empty message skips the toast, which the options menu uses for silent changes.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playbackOrder, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playbackOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playbackOrder;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode, but the service is told through
     * setRepeatMode and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Compares against StreamInfo.empty() by reference, so only that instance or null counts as no
     * stream data.
     */
    private void setTrackInfo(AudioItem item, StreamInfo result) {
        String shoutcast;
        if (result != null && result != StreamInfo.empty()) {
            String line = System.getProperty("line.separator");
            // With a song title the text is the item title, two line separators, then the song,
            // for example "Station", blank line, "Artist - Song"; otherwise it is just the item
            // title.
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + line + line + result.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, max, and
            // bitrate, each formatted by its string resource.
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(line)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(line)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(line)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(line)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so onPrepareDialog hides those sections; only title,
        // stream status and description carry data here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private final void updatePlayButtons(boolean playing) {
        // Pause is shown only while playing and while the service holds this playlist; in every
        // other case the play button shows, so another screen's playback never shows pause here.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String url) {
        // True for a non-null url that differs from the last recorded one; with lastBadHtml still
        // null, any non-null url passes.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String path) {
        // Needs a bound cache service and a non-empty path; the service maps the cache path to a
        // file, and the file must exist on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the request as pending and offers the system write-settings screen for this package
     * with request code 50; onActivityResult checks the grant and replays the request. Negative or
     * cancel drops it.
     */
    private void requestWriteSettingsPermission(final int pendingType, final int trackIndex) {
        pendingRingtoneType = pendingType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case -1: {
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
                                startActivityForResult(i, 50);
                                break;
                            }
                            case -2:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it.
     */
    private final void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to the activity's, the new list must be the
                // same playlist, or the service keeps its own list and nothing is handed over.
                // Then the playing index is carried across: the service's index is kept if its
                // item is the service's current item, else the current item is found in the new
                // list by item, then by uri. An index not in the new list is not applied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the list rows can show the current
                // playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 means no color was given. Then the toolbar theme's text color is used, and if there is no
     * theme, textColor keeps its previous value. themedTextColor is the theme's tint of textColor,
     * but the controls below are painted with textColor itself.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        themedTextColor = textColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themedTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, theme), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtone type 1 a phone radio. Each failure shows its own long toast. On
     * success the item, playlist folder and type go to the set-ringtone service, which reports
     * back by broadcast.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneFeature() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays a row only when the adapter has that row and the service is present; the playlist
     * index is moved in any case. Clearing trackTitleView lets updateNowPlaying write the new
     * title, because it writes only when that field is null. If the service is not bound yet, the
     * same intent is used to bind, and onServiceConnected does the screen update.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * The text is stored in statusText first, so it is saved even if the title view is not found
     * yet.
     */
    private final void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts the ringtone types 1, 2 and 4 only; any other value, including menu type 3, throws
     * IllegalArgumentException, so callers must map alarm to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getEventPrefix() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a seed playlist (path, automatic source, saved shuffle mode, repeat off, class name
     * as id) and stores it as the manager's loaded playlist before the EXPAND intent starts, so
     * the manager expands it with the four resource arrays and saves the result to the JSON file.
     * beginRefresh shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio104213_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio104213/radio_playlist_472738_260045_104213";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio104213_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio104213_track_files);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio104213_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio104213_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio104213_track_types);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104213_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefresh();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * "listIndex" row stored by savePlaylistState.
     */
    private void refreshListView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio104213));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on another playlist, so a
            // paused track from this list is not restarted. For example, AutoPlayTrack 2 with the
            // service paused on this list plays nothing. The request is used up either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // playOnLoad is cleared only when both the playlist and the service exist, so a load
            // before the bind leaves it for onServiceConnected.
            playOnLoad = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, then the activity's playlist, then the service, then SEQUENTIAL.
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playbackOrder = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            playbackOrder = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index, in the activity's private preferences. Without a
     * layout manager nothing is written.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the text visible after stopping, since the timer may have stopped on a hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneFeature() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; phone type 0 (no phone radio) counts as
        // none, which blocks the ringtone option on such devices.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the refresh item present, its action view is expanded now. Otherwise
     * startProgressWhenReady records the request, and onCreateOptionsMenu starts the progress once
     * the item exists.
     */
    private void beginRefresh() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void endRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service holds this playlist. If the service is active, it shows the
     * now-playing title (only if the title view is unset), the current time, and starts the
     * once-a-second updater while playing; if inactive, it shows "0:00". The buttons are then set
     * from the playing state.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so the save writes the current list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.action.SAVE", null,
                this, Radio104213_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104213_playlist.json");
        Radio104213_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Item ids carry the row index and group ids carry the action: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share. onContextItemSelected reads both back. The info entry
        // needs a real item, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneFeature()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio104213_activity_title);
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
        // Asks the shared static checker whether the "material" parent can be reached from this
        // screen.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant is now present and both pending values are set, the request is replayed through
        // setSoundForTrack, which may still ask for storage permission; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundForTrack(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the activity's list to the service and starts the track at the playlist's
            // current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent i = new Intent(audioService.getPlayAction(), null, Radio104213.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                    startService(i);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            }

            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Radio104213.this, audioService.getClass());
                    startService(i);
                }
                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Radio104213.this, audioService.getClass());
                    startService(i);
                }
                return;
            }

            // With the service on this playlist, previous and next go through the service.
            // Otherwise only the activity's own index moves and the list is redrawn, without
            // starting playback.
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, Radio104213.this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio104213.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Radio104213.this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio104213.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, and the
                // toast reports the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }

            if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode rm = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rm) {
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set when the menu was built; -1 means a menu item without a
        // row, which goes to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info stores the item as pending and opens the progress dialog; onPrepareDialog for
        // id 3 then starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem ai = playlist.getItem(index);
                if (ai != null) {
                    ai.type.isLiveStream();
                    pendingTrackInfoItem = ai;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 check the write-settings grant first and ask for it when missing;
            // setSoundForTrack then handles the storage permission.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundForTrack(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundForTrack(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundForTrack(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }
            case 4: {
                // Shares buildShareText for the row, falling back to the app name in the
                // listening_to format if the text is empty; a missing item or playlist only shows
                // a toast.
                if (shareAllowed) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            String shareText = buildShareText(ai);
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Radio104213.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio104213.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                return true;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // Download-then-play: two request codes from RequestCodes.next keep the
                        // play and load pending intents apart. The play intent carries index,
                        // playlist id, manager prefix, title and a pending load intent. The bound
                        // cache service gets it directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY true starts the cache service.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = ai.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio104213_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio104213_PlaylistManager.createLoadIntent(this, "Radio104213_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.startDownload(ai.uri, false, true, playPendingIntent);
                        } else {
                            Intent dl = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dl.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", ai.uri);
                            dl.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                            dl.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(dl);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    // Download without playing, only for downloadable, non-live items; without the
                    // bound service a DOWNLOAD intent with AUTOPLAY false is sent.
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(ai.uri);
                            return true;
                        } else {
                            Intent dl = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dl.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", ai.uri);
                            dl.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                            startService(dl);
                            return true;
                        }
                    }
                }
                return true;
            }

            case 13: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                        return true;
                    }
                }
                return true;
            }

            case 14:
            case 15: {
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: {
                // Pause and stop (groups 16 and 17) act only when the row is the current track of
                // the playlist the service holds; any other row is ignored.
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, Radio104213.this, audioService.getClass());
                    startService(i);
                }
                return true;
            }

            case 17: {
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null, Radio104213.this, audioService.getClass());
                    startService(i);
                }
                return true;
            }

            case 18: {
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean handled = false;

                // Resetting playback stops the current track in the service and sets the cached
                // progress to 0; a non-current row only has its cached progress reset. The list is
                // redrawn when either was done.
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPlayback();
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(index), 0);
                    }
                    handled = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUrl(index), 0);
                    handled = true;
                }

                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                return true;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        // Deletes the cached file through the bound service, or sends a DELETE
                        // intent to the cache service when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(ai.uri);
                            return true;
                        }
                        Intent i = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", ai.uri);
                        startService(i);
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio104213_activity_title);

        // The controls layout is inflated into the stub before the play, pause and stop buttons
        // are looked up, since they live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;

        // On recreation, dialog state, track info text, title and refresh flags come back from the
        // bundle. A saved pending info item counts as restoring track info, which affects the load
        // age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // While the manager is still loading or expanding, no new load is started and the result
        // arrives by broadcast; on a fresh start the expandable flags are still computed, and a
        // running expansion restarts the progress display.
        if (Radio104213_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(
                        this,
                        R.array.Radio104213_track_types,
                        R.array.Radio104213_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Radio104213_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio104213_track_types,
                    R.array.Radio104213_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while the track info dialog is being restored, one day
                // otherwise.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L; // one day
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot expand is built synchronously from the four resource
                // arrays with the same path, source, modes and id that refreshPlaylist uses, then
                // shown at once.
                Playlist.PlaylistBuilder pe = new Playlist.PlaylistBuilder(Radio104213.this);
                pe.path = "Radio104213/radio_playlist_472738_260045_104213";
                Playlist.PlaylistBuilder expander = pe.fromResources(
                        Radio104213.this,
                        R.array.Radio104213_track_files,
                        R.array.Radio104213_track_titles,
                        R.array.Radio104213_track_descriptions,
                        R.array.Radio104213_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = Radio104213.this.getClass().getName();
                playlist = expander.build();
                refreshListView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Radio104213.this, ll);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady
        // supplies real colors.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refills them on each
     * showDialog, and removeDialog(3) discards the progress dialog so the next one is built fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(Radio104213.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the fetch and discards the
                        // dialog, but only while a task is recorded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is the framework flag for always showing the item as an action.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a refresh that started
        // before the menu existed begins its progress now; otherwise the item is removed and the
        // stored reference cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                beginRefresh();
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
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Radio104213.this, ll);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls the current track to the top, but only while the service is active on
                // this playlist; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && audioService.isActive() && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position and state before expanding, so refreshListView can
                // restore it when the new list arrives.
                savePlaylistState();
                refreshPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String trackStr = "";

                // With an active service the share text is its now-playing title (unless it is the
                // no_track text) plus the current item's uri. Otherwise it is built from the
                // playlist's current item, and an empty result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackStr = getString(R.string.listening_to, title);
                    }

                    AudioItem ci = audioService.getCurrentItem();
                    if (ci != null && ci.hasUrl()) {
                        if (trackStr.length() > 0) trackStr += " ";
                        trackStr += ci.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackStr = buildShareText(playlist.getCurrentItem());
                }

                if (trackStr.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    trackStr = getString(R.string.listening_to, appName);
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, trackStr);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items report not handled, so the superclass also sees them after the
                // mode is set.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Radio104213.this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshListView can restore it later.
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section (artist, album, year, stream status, description) hides its heading,
            // rule and text when its string is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = trackInfoTitle;
                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                // --- Artist ---
                View ah = trackInfoView.findViewById(R.id.artist_heading);
                View al = trackInfoView.findViewById(R.id.artist_line);
                TextView at = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (at != null) at.setVisibility(View.GONE);
                } else {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (at != null) {
                        at.setText(trackInfoArtist);
                        at.setVisibility(View.VISIBLE);
                    }
                }

                // --- Album ---
                View albh = trackInfoView.findViewById(R.id.album_heading);
                View all = trackInfoView.findViewById(R.id.album_line);
                TextView alt = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albh != null) albh.setVisibility(View.GONE);
                    if (all != null) all.setVisibility(View.GONE);
                    if (alt != null) alt.setVisibility(View.GONE);
                } else {
                    if (albh != null) albh.setVisibility(View.VISIBLE);
                    if (all != null) all.setVisibility(View.VISIBLE);
                    if (alt != null) {
                        alt.setText(trackInfoAlbum);
                        alt.setVisibility(View.VISIBLE);
                    }
                }

                // --- Year ---
                View yh = trackInfoView.findViewById(R.id.year_heading);
                View yl = trackInfoView.findViewById(R.id.year_line);
                TextView yt = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yh != null) yh.setVisibility(View.GONE);
                    if (yl != null) yl.setVisibility(View.GONE);
                    if (yt != null) yt.setVisibility(View.GONE);
                } else {
                    if (yh != null) yh.setVisibility(View.VISIBLE);
                    if (yl != null) yl.setVisibility(View.VISIBLE);
                    if (yt != null) {
                        yt.setText(trackInfoYear);
                        yt.setVisibility(View.VISIBLE);
                    }
                }

                // --- Shoutcast ---
                View sch = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scl = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView sct = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (sch != null) sch.setVisibility(View.GONE);
                    if (scl != null) scl.setVisibility(View.GONE);
                    if (sct != null) sct.setVisibility(View.GONE);
                } else {
                    if (sch != null) sch.setVisibility(View.VISIBLE);
                    if (scl != null) scl.setVisibility(View.VISIBLE);
                    if (sct != null) {
                        sct.setText(trackInfoShoutcast);
                        sct.setVisibility(View.VISIBLE);
                    }
                }

                // --- Description + Scrollview ---
                View dh = trackInfoView.findViewById(R.id.description_heading);
                View dl = trackInfoView.findViewById(R.id.description_line);
                TextView dt = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (dh != null) dh.setVisibility(View.GONE);
                    if (dl != null) dl.setVisibility(View.GONE);
                    if (dt != null) dt.setVisibility(View.GONE);
                } else {
                    if (dh != null) dh.setVisibility(View.VISIBLE);
                    if (dl != null) dl.setVisibility(View.VISIBLE);
                    if (dt != null) {
                        dt.setText(trackInfoDescription);
                        dt.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description; scrolling earlier would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }

        } else if (id == 3) {
            // Picks the fetcher: a live stream with a url other than lastBadHtml gets a
            // StreamInfoTask, and a live stream matching it gets empty info shown directly. An
            // asset is read through a file descriptor, and any other item through a FileInfoTask
            // on its uri. With no pending item, the handler posts the fallback.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        StreamInfoTask remoteTask = new StreamInfoTask(new Radio104213$15(this, item));

                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                TrackInfoCallback localListener = new Radio104213$16(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(localListener);
                    trackInfoTask = assetTask;

                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Folder "Radio104213" and uri "a.mp3" give "Radio104213/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio104213$17(this, item));
                        }
                        return;
                    }
                }

                FileInfoTask htmlTask = new FileInfoTask(localListener);
                trackInfoTask = htmlTask;
                htmlTask.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Radio104213$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type from setSoundForTrack: 1 maps to ringtone 1, 2 to
        // notification 2, 3 to alarm 4. A denied or empty result starts nothing, and the pending
        // request is cleared in every case.
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's saved status decides the reload: EXPANDED
        // re-expands from resources, SAVED reloads the JSON file with a one-day max age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio104213_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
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
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the old value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a bind is already done or pending, so repeated starts
        // do not stack connections.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, Radio104213.this, AudioService.class);
            i.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheServiceBound) {
            Intent i = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, Radio104213.this, AudioCacheService.class);
            cacheServiceBound = bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so each start-stop cycle registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes buttons and time at once in case the service is already connected.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio104213_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens once a bind has been requested or completed. Both flags are reset so
        // the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        endRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
        // -1 means no toolbar color, so the controls keep their background; the title color is
        // always forwarded, where -1 again means use the theme.
        if (toolbarColor != -1) {
            controlsBackgroundColor = toolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous list; a service with no list counts as playing this one.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode pm = getPlaylistMode();

                Playlist loaded = Radio104213_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    // The loaded list replaces the activity's list with repeat reset to OFF and
                    // the saved shuffle mode. It is then synced into the service, shown, and saved
                    // back, after which the play buttons and pause blink are refreshed.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = pm;
                    syncServicePlaylist(playlist);

                    refreshListView();
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt by expansion from
                // resources.
                refreshPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode pr = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode pm = getPlaylistMode();

                // Same adoption as PLAYLIST_LOADED but without saving, since the expansion request
                // already asked the manager to save; the refresh progress ends even if no playlist
                // arrived.
                Playlist loaded = Radio104213_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = pr;
                    playlist.shuffleMode = pm;
                    syncServicePlaylist(playlist);

                    refreshListView();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                endRefresh();
                return;
            }
            if (!"net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app472738.Radio104213.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries a PlaylistStatus name; only ERROR_EXPANDING needs
                // action, ending the refresh progress. An unknown name makes valueOf throw.
                String status = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds a different playlist, so another
            // screen's playback does not change this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and pause and zeroes the progress; Stopped resets
                // progress and clears a real title; Playing refreshes the screen and restarts the
                // updater; Paused shows play and starts blinking. The list is redrawn after any
                // state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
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
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(pos));
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text; while stopped, a new title is blanked
                // if a real title is shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
                if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs, since doInBackground reads the playlist and services
         * through it.
         */
        Radio104213 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist pl = activity.playlist;
            boolean changed = false;

            // Work is done only with both a playlist and a bound cache service. Every cache state
            // change sets changed, so onPostExecute redraws the list only when something moved.
            if (pl != null && activity.cacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, currentSvcItem is
                    // AudioItem.empty(), and the status step below is skipped anyway because
                    // samePlaylist is false.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentSvcItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        boolean currentTrack = item.isSameAs(currentSvcItem);

                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // A saved entry whose file is gone, or whose storage is off, loses its
                            // saved flag. A DOWNLOADED entry not yet saved becomes saved if its
                            // file exists and otherwise drops back to NONE.
                            if (cacheItem.saved) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when auto-download is on and the item
                            // can be cached. A PLAYING or STREAMING mark on any track other than
                            // the service's current one becomes STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !currentTrack)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; in any other state it is skipped unchanged.
                        if (samePlaylist && currentTrack) {
                            CacheItem.CacheState s;
                            if (activity.audioService.isPlaying()) {
                                s = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                s = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(url, s);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the saved and downloaded states are
                    // reconciled with the files; playback marks are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;

                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.saved) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setSaved(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed at least one cache
            // entry, and only if the list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
