/*
 * Shows the playlist of radio tracks for this screen and drives playback through a bound
 * AudioService, with a second bound AudioCacheService for downloaded copies. The playlist is
 * either built straight from resource arrays or, when it is expandable, loaded, expanded and saved
 * by Radio104231_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the broadcast receivers;
 * onStop saves the playlist, unbinds and unregisters them, so every listener lives only between
 * those two calls. The `playlist` field is shared by the list adapter, the service connection and
 * the receivers, and is swapped for the service's own instance when both hold the same playlist.
 * Ringtone, notification and alarm requests pass through a write-settings check, then a storage
 * permission check, carrying their state in pendingPermissionRequest and pendingTrackIndex until a
 * result arrives.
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
 * Listens to the transport buttons, row clicks and row context menus of the playlist, routing each
 * to the bound audio or cache service or to the local playlist.
 */
public class Radio104231
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Text for the track info dialog. fillTrackInfo writes these fields, onPrepareDialog reads
     * them for dialog 2, and they are saved and restored so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while progress dialog 3 is up; null otherwise. It is
     * saved as "GettingTrackInfo", and a restored non-null value makes onCreate load the playlist
     * with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. Cancelling the progress dialog and onDestroy cancel it through this
     * reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewFailedUrl; when they match, onPrepareDialog skips
     * the metadata query and shows empty stream info. It is persisted under the key
     * "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is showing; its OK button and cancel clear it. onPrepareDialog fills the
     * dialog only when it is true, and a restored true value forces a playlist load with max age
     * 0.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * Cancelled and dropped in onStop, so no sync task outlives the visible screen.
     */
    private Radio104231.CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService, so true means a bind was requested;
     * audioCacheService stays null until onServiceConnected runs.
     */
    private boolean cacheBound;
    private CacheHelper cacheHelper;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText", and it is compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * True when the playlist comes from Radio104231_PlaylistManager rather than straight from
     * resource arrays. It decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist. onServiceConnected
     * and refreshPlaylistView clear it after acting on it.
     */
    private boolean playFirstOnConnect;
    private boolean retainedForConfigChange;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts the spinner when this is set.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needsRefresh;
    /**
     * Looked up lazily. playTrack and onStop set it back to null, and updatePlaybackStatus then
     * refreshes the title, because it writes the title only while this field is null.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means unset. onCreate fills it from AppInfo.getAppNameResId, and the share fallbacks pass
     * it to AppInfo.getAppName.
     */
    private int themeColor = -1;
    /**
     * Carries the ringtone type code (1 ringtone, 2 notification, 3 alarm) across the asynchronous
     * permission dialog or settings screen. -1 means nothing is pending, and every outcome resets
     * it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row index that goes with pendingPermissionRequest; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Colour for the controls, chosen in applyControlColors. The initial value stays in place when
     * no toolbar theme attribute is found.
     */
    private int selectedColor = 0xDfffffff;
    private int displayColor = 0xDfffffff;
    /**
     * serviceBound is true only between onServiceConnected and disconnect or unbind. bindRequested
     * is true from the bindService call onward. onStop unbinds if either is set, so a bind that
     * has not yet connected is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both which context menu entries are added and whether the selected action
     * runs; all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flips on each blink tick, so the time view alternates between visible and invisible while
     * playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, on its thread. showTrackInfo and the lookup error paths post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshMenuItem;
    /**
     * Display rotation as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing, taken from the launching intent's "AutoPlayTrack" extra on a fresh
     * start; -1 means none. It is consumed by onServiceConnected or refreshPlaylistView, whichever
     * runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;

    /**
     * Connection to AudioService. On connect it syncs the UI, reconciles playlists with the
     * service and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and audioService can end up null, so
            // every step below checks it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs right after binding so the title, time and buttons match the service's current
            // state.
            updatePlaybackStatus();
            // A service already paused on this playlist resumes the blinking time display, just as
            // a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Reconciles playlists. An idle service with no tracks is given ours without
            // autostart. A service holding the same playlist keeps its own instance, which becomes
            // ours and the adapter's, so the current index and state are shared. A service playing
            // a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist mPlaylist = audioService.getPlaylist();
                if (mPlaylist == null || mPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(mPlaylist)) {
                    playlist = mPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(mPlaylist);
                    }
                }
                // An explicit track index takes priority over playing the first track; both
                // requests are cleared once one of them runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It picks the cache file to use and folds this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // "audio_cache.dat" is selected first, so that the merge of "Radio104231_cache.dat"
            // which follows has a target to go into.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio104231_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheHelper is dropped along with the binding; it is never assigned elsewhere in
            // this class.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses,
     * then the uri when the item has one, all passed through the listening_to format. Example:
     * title "Song", album "A", artist "B", no year, with a uri "u" gives "Song (A, B) u". With no
     * title the uri alone is used. A null item formats an empty string.
     */
    private String getListeningText(AudioItem mediaItem) {
        String result = "";
        if (mediaItem != null) {
            String title = mediaItem.title;
            if (title == null || title.length() <= 0) {
                if (mediaItem.uri != null && mediaItem.uri.length() > 0) {
                    result = mediaItem.uri;
                }
            } else {
                String album = mediaItem.album;
                String artist = mediaItem.artist;
                boolean hasYear = false;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = mediaItem.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Fills the parentheses by case: album first with artist and year following;
                // otherwise artist with year; otherwise year alone, as in "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                if (mediaItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += mediaItem.uri;
                }
                result = title;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a row's track as ringtone (1), notification (2) or alarm (3). When storage writing is
     * not yet granted, the type code doubles as the permission request code, so
     * onRequestPermissionsResult can tell which kind to set once the user answers.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        // Show the permission rationale if needed.
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first. Only OK goes on to the system
            // request, using the stored pendingPermissionRequest as request code; Cancel or
            // dismissing the dialog clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show permission dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio104231.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission is already granted, so the type code is mapped straight to its
            // RingtoneManager constant; codes outside 1 to 3 do nothing.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared on the granted path because no permission callback will follow to clear it.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio104231_PlaylistManager to load the saved playlist file with the given max age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long loadThresholdMillis) {
        Intent loadIntent = new Intent(
                "net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.action.LOAD",
                null, this, Radio104231_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME",
                "Radio104231_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS",
                loadThresholdMillis);
        startService(loadIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart through the `which` argument;
     * back or outside-touch goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Called when a lookup finishes. It clears the in-flight task and item, then posts to the
     * handler to swap progress dialog 3 for info dialog 2. fillTrackInfo runs before showDialog(2)
     * because onPrepareDialog reads the fields it sets.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's, which may be
     * different objects. It stores the mode name under PLAYLIST_MODE, where getPlaylistPlayOrder
     * reads it back. The options menu passes null text, so no toast appears; the shuffle indicator
     * passes a message.
     */
    private void setPlayOrder(final Playlist.ShuffleMode order, String displayText) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist mPlaylist = null;
        if (audioService != null) {
            mPlaylist = audioService.getPlaylist();
        }
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // name() is written, so Playlist.ShuffleMode.valueOf can parse it back in
                // getPlaylistPlayOrder.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, then persists its name
     * under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Prepares the dialog fields. Stream metadata counts only if it is not the StreamInfo.empty()
     * instance, compared by identity. Example: item "Station" with song title "X" gives "Station",
     * two line breaks, then "X". The status reads online when status is non-zero. Artist, album
     * and year are always cleared, so the dialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo metadata) {
        if (metadata != null && metadata != StreamInfo.empty()) {
            String br = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + br + br + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = status + br + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when `playing` is true and the
     * service holds this playlist, so activity on another playlist leaves play showing.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isThePlayingPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThePlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThePlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url and for the url recorded in lastFailedUrl; true for anything else,
     * including when lastFailedUrl is null.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service maps it to. CacheSyncTask calls it with a cache item's file name.
     */
    private boolean isCachedFile(String cachedUrl) {
        return (audioCacheService != null &&
                cachedUrl != null &&
                cachedUrl.length() > 0 &&
                (new File(audioCacheService.getCachedPath(cachedUrl))).exists());
    }

    /**
     * Used on API 23 and later when system settings are not writable. OK opens the system
     * write-settings page for this package with request code 50, and onActivityResult picks up
     * from there with the pending type and index.
     */
    private void showWriteSettingsDialog(int ringtoneType, int index) {
        // Show dialog explaining how to get
        // "Change system settings" permission
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null text shows nothing. The toast is created once with empty text, then updated
     * for each message.
     */
    private void showToast(String displayText) {
        if (displayText != null && displayText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(displayText);
                toast.show();
            }
        }
    }

    /**
     * Hands mergeList to the service while keeping the playing track selected. If the service's
     * list is not the activity's playlist and is not the same playlist as mergeList, the method
     * returns and the service keeps its list. Otherwise the service's index is kept while it still
     * points at the playing item; failing that, the item is searched for in mergeList by equality,
     * then by uri. Example: the playing item is found at 5 in the new list, so mergeList's current
     * index becomes 5.
     */
    private void mergePlaylist(Playlist mergeList) {
        if (audioService != null && mergeList != null) {
            Playlist mPlaylist = audioService.getPlaylist();
            if (mPlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's playlist object, index matching is
                // skipped and only the state is copied.
                if (!mPlaylist.isEqualTo((Object) playlist)) {
                    if (!mPlaylist.isSamePlaylist(mergeList)) {
                        return;
                    }
                    int index = mPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(mPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = mergeList.indexOf(playingItem);
                            if (index == -1) {
                                // Didn't find it in the list, try matching by URL
                                index = mergeList.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (mergeList.isValidIndex(index)) {
                        // Keep the playing track selected in the merged playlist
                        mergeList.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list, so rows render the right
                // play or pause state.
                mergeList.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, in which case mergeList is
            // handed over without any index matching.
            audioService.setPlaylist(mergeList);
            audioService.playerType = 3;
        }
    }

    /**
     * Colours the play, pause and stop icons and the title and time text. An argument of -1 means
     * to take the text colour of the toolbar theme; if that attribute is missing, the previous
     * selectedColor stays. Icons are tinted with SRC_IN, so only their shape keeps and the colour
     * is replaced.
     */
    private void applyControlColors(int selectedColor) {
        if (selectedColor == -1) {
            int attrID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrID != 0) {
                Context toolbarColor = ThemeUtils.createThemedContext(this, attrID);
                selectedColor = ThemeUtils.getTextColor(toolbarColor);
                this.selectedColor = selectedColor;
            }
        } else {
            this.selectedColor = selectedColor;
        }
        displayColor = this.selectedColor;
        int attrID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrID != 0) {
            Context toolbarColor = ThemeUtils.createThemedContext(this, attrID);
            displayColor = ThemeUtils.getTintColor(toolbarColor, this.selectedColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.selectedColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.selectedColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs its checks in order and stops at the first failure with a toast: external storage
     * mounted, playlist present, index valid, item not a live stream, phone present when a
     * ringtone is asked for. Then it hands the item, the playlist folder and the type to
     * SetRingtoneService. A pendingTrackIndex of -1 from a permission callback fails the index
     * check.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            // Live audio stream not allowed.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Tablets and other devices with PHONE_TYPE_NONE cannot take a ringtone; notification and
        // alarm sounds still go through.
        if (!hasPhoneService()
                && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            // No phone on this device, cannot set ringtone
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra(
                "net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM",
                audioItem);
        setRingtoneIntent.putExtra(
                "net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        setRingtoneIntent.putExtra(
                "net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(setRingtoneIntent);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes a row current and starts it. The local index is set first, even when the service is
     * not yet bound and the method returns early. The item is taken from the adapter, so the index
     * must be within the adapter's list. Play goes through startService, so playback keeps running
     * after unbinding. Clearing trackTitleView makes updatePlaybackStatus write the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem mediaItem = null;
        if (adapter != null) {
            mediaItem = adapter.getItem(index);
        }
        if (mediaItem != null) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startIntent =
                    new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
            startService(startIntent);
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected then refreshes the UI; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent,
                        playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackStatus();
            }
        }
    }

    /**
     * statusText keeps the text so it can be saved and restored and so the stop handling can
     * compare it with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager constants that setAsRingtone receives, and throws
     * IllegalArgumentException for any other.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int strRes = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strRes);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A new empty playlist with
     * the same path, id and saved shuffle order is stored as the manager's current one, and the
     * array resource ids travel in the intent. SAVE_AFTER_EXPANDING makes the manager save the
     * result itself. Completion arrives as PLAYLIST_EXPANDED, which stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent(
                "net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio104231_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio104231/radio_playlist_472738_260045_104231";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist p = builder.build();
        Radio104231_PlaylistManager.setCurrentPlaylist(p);
        // Resource IDs for fetching the track data.
        refreshIntent.putExtra(
                "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio104231_track_files);
        refreshIntent.putExtra(
                "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio104231_track_titles);
        refreshIntent.putExtra(
                "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio104231_track_descriptions);
        refreshIntent.putExtra(
                "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio104231_track_types);
        // Place to cache the playlist.
        refreshIntent.putExtra(
                "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME",
                "Radio104231_playlist.json");
        // Save when done with expanding.
        refreshIntent.putExtra(
                "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the "listIndex" saved by savePlaylistPosition in this activity's private preferences, and
     * runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio104231));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on a different playlist,
            // so it never takes over playback of this same playlist. The requested index is
            // cleared whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!playFirstOnConnect) {
                return;
            } else {
                // Autoplay the first track, but only if the service is
                // stopped or paused on a different playlist.
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * App-level preferences holding PLAYLIST_MODE and REPEAT_MODE; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins; valueOf expects a name written by setPlayOrder. Without one,
     * it falls back to the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistPlayOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getAppPreferences();
        String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null) {
            order = Playlist.ShuffleMode.valueOf(savedOrder);
        }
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
     * Saves the first fully visible row, with -1 (nothing fully visible) stored as 0, so
     * refreshPlaylistView scrolls back to it. It also stores the playlist's state name and current
     * index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Acts only once the time view has been looked up; it forces the view visible, because the
     * timer may have stopped it while hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned without asking.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Each tick toggles the time view's visibility. The timer is started while paused and stopped
     * by stopBlink and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * If the options menu has not been built yet, the request is only recorded in refreshSpinning,
     * and onCreateOptionsMenu replays it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Looks up the seek bar on first use, then zeroes it and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Syncs title, time and buttons with the service, but only when it holds this playlist. The
     * title is written only while trackTitleView is null. When playing, positionUpdater is
     * scheduled one second out; an inactive service shows "0:00".
     */
    private void updatePlaybackStatus() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and time once per 1000 ms, rescheduling itself only while the service
     * is playing. A position of -1 shows "0:00". The seek bar branch runs only once resetSeekBar
     * has looked the bar up.
     */
    private Runnable positionUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist travels through the manager's static current playlist rather than the intent,
     * so it must be set before the SAVE request starts. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylistToFile() {
        Intent saveIntent =
                new Intent("net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.action.SAVE",
                        null, this, Radio104231_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME",
                "Radio104231_playlist.json");
        Radio104231_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative indexes, such as a row with no position, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row index; onContextItemSelected decodes both. Track info is
     * offered only for a non-null entry, and ringtone only on devices with a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem entry = playlist.getItem(index);
            if (entry != null) {
                menu.setHeaderTitle(entry.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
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
        return getString(R.string.Radio104231_activity_title);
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
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the system write-settings page opened by showWriteSettingsDialog. If writing is
     * now allowed, the ringtone request re-enters setRingtoneWithPermission, which may still ask
     * for storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play, pause and stop are sent as intents through
     * startService, using the actions the bound service reports, so they do nothing until the
     * service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first gives the service this playlist, then sends the local current index,
                // so play can switch the service over from another playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playPauseIntent =
                        new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                playPauseIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playPauseIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE",
                        3);
                startService(playPauseIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, it moves to the previous track itself.
            // Otherwise only the local cursor moves and the rows are redrawn, and nothing starts
            // playing.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent =
                        new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode order;
            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode turns shuffle off.
            if (getPlaylistPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                order = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(order,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(order,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row index; item id -1 goes to
     * super. Every handled group returns true even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Groups 1 to 3 check write-settings access first and the storage permission second.
            // Both steps can go through asynchronous dialogs and resume through the pending
            // fields.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        showWriteSettingsDialog(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        showWriteSettingsDialog(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        showWriteSettingsDialog(3, position);
                    }
                }
                return true;
            // Shares the row's getListeningText, falling back to the app name when that text is
            // empty.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareString = getListeningText(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
            // the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        trackInfoItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads and then plays a downloadable, non-live row. A PendingIntent to play the
            // track, carrying a nested PendingIntent to reload the playlist, is handed to the
            // cache service to fire after the download. Each PendingIntent gets its own
            // RequestCodes.next() code, so the system does not match and reuse one for the other.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int menuRequestCode = RequestCodes.next();
                        Playlist targetList = playlist;
                        String title = item2.title;
                        Intent playListIntent =
                                new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY",
                                        null,
                                        this, AudioService.class);
                        playListIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX",
                                position);
                        playListIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE",
                                3);
                        if (targetList != null) {
                            playListIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID",
                                    targetList.id);
                        }
                        playListIntent.putExtra(
                                "net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio104231_PlaylistManager.getPrefix());
                        if (title != null &&
                                !title.isEmpty()) {
                            playListIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE",
                                    title);
                        }
                        Intent loadPlayListIntent = Radio104231_PlaylistManager.createLoadIntent(
                                this, "Radio104231_playlist.json");
                        playListIntent.putExtra(
                                "net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodes.next(), loadPlayListIntent, 0));
                        PendingIntent pendingPlayList = PendingIntent.getService(
                                this, menuRequestCode, playListIntent, 0);
                        if (pendingPlayList != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download and autoplay request is sent as a DOWNLOAD intent that
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        item2.uri, false, true, pendingPlayList);
                            } else {
                                Intent cacheIntent =
                                        new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev260045.app472738.extra.FROM_URI",
                                        item2.uri);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev260045.app472738.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT",
                                        pendingPlayList);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Plain download without autoplay, under the same eligibility checks.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            AudioCacheService cacheService =
                                    audioCacheService;
                            cacheService.download(item2.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI",
                                    item2.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        AudioCacheService cacheService =
                                audioCacheService;
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            // Both of these groups simply play the row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if (audioService != null) {
                    if (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null) {
                    if (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // Resets stored progress. For the row that is current in the service, playback is
            // reset and the cached progress is zeroed. For other rows, only the cached progress is
            // zeroed, which needs the cache service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null
                        && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            AudioCacheService cacheService =
                                    audioCacheService;
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        AudioCacheService cacheService =
                                audioCacheService;
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            AudioCacheService cacheService =
                                    audioCacheService;
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI",
                                    item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the UI, restores saved dialog and refresh state, reads autoplay from the intent on a
     * fresh start only, and then chooses where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio104231_activity_title);
        // The controls stub is replaced by the radio controls layout. setInflatedId(-1) leaves the
        // inflated view's own id in place, so lookups by R.id.music_controls see the inflated
        // layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            View inflatedControls = null;
            inflatedControls = controls.inflate();
            if (inflatedControls == null) {
                controls.setVisibility(View.GONE);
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
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }
        boolean needExpand = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needExpand = (trackInfoItem != null);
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so a recreated activity does not start the same track
            // again.
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // When the manager is not busy and the playlist is expandable, the saved file is loaded
        // with a max age of 86400000 ms (one day). A restored info dialog or lookup passes 0
        // instead. A non-expandable playlist is built from the resource arrays and shown at once.
        if (!Radio104231_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio104231_track_types,
                    R.array.Radio104231_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Try to load playlist and update it if it has expired.
                long milliSecs = 86400000L;
                if (showingTrackInfo || needExpand) {
                    milliSecs = 0;
                }
                loadPlaylist(milliSecs);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.path = "Radio104231/radio_playlist_472738_260045_104231";
                builder = builder.fromResources(this,
                        R.array.Radio104231_track_files,
                        R.array.Radio104231_track_titles,
                        R.array.Radio104231_track_descriptions,
                        R.array.Radio104231_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, for example across a rotation, so no second request
            // is sent. Expandability is recomputed only on a fresh start, and the spinner is
            // restarted if an expansion is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio104231_track_types, R.array.Radio104231_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio104231_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 picks the colours from the toolbar theme; onToolbarSwatchReady may later replace
        // them.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 is track info; its view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is the indeterminate lookup progress; cancelling it aborts the
     * task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDlg;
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
        // The share item is pinned to the action bar with its icon when sharing is offered, and
        // removed otherwise.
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

        // The refresh item is kept only when the playlist can be refreshed. A spin requested
        // before the menu existed is started now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the lookup task and the blink timer. Unbinding has already happened in onStop, so only
     * the service reference is dropped here.
     */
    @Override
    protected void onDestroy() {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean taken = false;
        Playlist.ShuffleMode order;
        Playlist.RepeatMode mode;
        switch (item.getItemId()) {
            // The list position is saved before expanding, so the rebuilt list can scroll back to
            // the same place.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                taken = true;
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                taken = true;
                // Scrolls the current track to the top only when the service holds this playlist
                // and is active; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && audioService.isActive() && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    taken = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    taken = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    taken = true;
                }
                break;
            // The shuffle items leave taken false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_on:
                order = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(order, null);
                break;
            case R.id.shuffle_mode_off:
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(order, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
                taken = true;
                break;
            // Builds the share text from the service's now-playing text, unless it equals
            // no_track, plus the current item's uri. With no active service, the local current
            // item is used. If the result is empty, the app name is used.
            case R.id.share:
                String shareString = "";
                String title = "";
                if (audioService != null && audioService.isActive()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() !=
                            -1) {
                        AudioItem current = playlist.getCurrentItem();
                        shareString = getListeningText(current);
                    }
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                taken = true;
                break;
            default:
                break;
        }
        if (taken) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so returning to the screen restores the scroll.
        savePlaylistPosition();
        retainedForConfigChange = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream stats, description) has its heading,
                // divider and text shown when the field is non-empty and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out the
                                // new text; scrolling sooner could be clipped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            // Chooses the lookup by item kind: live streams query the server, bundled assets are
            // read through an asset file descriptor, and other items are read by uri. Each task
            // reports through a callback built from this activity and the item.
            case 3: {
                final AudioItem mediaItem = trackInfoItem;
                if (mediaItem != null) {
                    if (mediaItem.type.isLiveStream()) {
                        // Live stream: ask the server for its metadata unless this URL failed before.
                        if (isNewFailedUrl(mediaItem.uri)) {
                            trackInfoItem = mediaItem;
                            StreamInfoTask.DialogCallback streamListener = new Radio104231$15(this, mediaItem);
                            StreamInfoTask myTask = new StreamInfoTask(streamListener);
                            trackInfoTask = myTask;
                            myTask.execute(new String[]{mediaItem.uri});
                            return;
                        }
                        showTrackInfo(mediaItem, StreamInfo.empty());
                        return;
                    }
                    // Bundled asset or remote file, not a live stream.
                    trackInfoItem = mediaItem;
                    TrackInfoCallback fileListener = new Radio104231$16(this, mediaItem);
                    if (mediaItem.isAsset()) {
                        AssetInfoTask myTask = new AssetInfoTask(fileListener);
                        trackInfoTask = myTask;
                        try {
                            String trackName =
                                    mediaItem.uri;
                            // A non-empty playlist folder is prefixed to the asset name. Example:
                            // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null
                                    && !"".equals(folder)) {
                                trackName = folder
                                        + "/"
                                        + trackName;
                            }
                            AssetFileDescriptor afd =
                                    this.getAssets().openFd(trackName);
                            myTask.execute(new AssetFileDescriptor[]{afd});
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio104231$17(this, mediaItem));
                            }
                            return;
                        }
                    }
                    FileInfoTask myTask = new FileInfoTask(fileListener);
                    trackInfoTask = myTask;
                    myTask.execute(new String[]{mediaItem.uri});
                    return;
                }
                // With no item to look up, a fallback is posted to the handler instead.
                if (handler != null) {
                    handler.post(new Radio104231$18(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone type codes passed to requestPermissions. A grant sets
     * the pending row; a denial does nothing. The pending state is cleared afterwards for every
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED re-expands, SAVED reloads with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistExpansionStatus =
                    Radio104231_PlaylistManager.readStatus(this);
            if (playlistExpansionStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistExpansionStatus == PlaylistStatus.SAVED) {
                long millisecs = 86400000L;
                loadPlaylist(millisecs);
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
        // Only set here and reset in onPause.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate. The dialog's scroll offset is captured only while it
     * is showing, and a pending lookup item is stored so the lookup can resume after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless already bound or binding, with player type 3. It binds the
     * cache service, registers the three receivers once each, and syncs the UI if the audio
     * service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "net.mivorio.dev260045.app472738.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE",
                    3);
            bindService(intent,
                    playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheBound) {
            Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
            // Holds what bindService returned, so a failed bind is retried on the next onStart.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are nulled in onStop, so each visible period registers a fresh set.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            filter.addAction(
                    "net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "net.mivorio.dev260045.app472738.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackStatus();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers, and
     * drops cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio104231_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no background colour was found, so the controls keep their background. The text
     * colour goes to applyControlColors, where -1 also means to use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context ctxt, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so events from another
     * screen's playback do not change this UI.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra must be the exact name of a PlaybackState constant. After the
            // switch, rows are redrawn so each row's indicator matches the new state.
            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra(
                        "net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlaybackState; valueOf throws
                // for null or anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped zeroes the time, shows play and stops blinking. The title is blanked
                    // unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button and zeroes the time
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackStatus();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts blinking the time as the paused indicator.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra(
                            "net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped, with a title other than no_track on screen, blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists produced by Radio104231_PlaylistManager and keeps the refresh spinner in
     * step with its outcome.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced: the service adopts the new list only if
                // it has none or holds the old one.
                boolean playerState = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerState = true;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistPlayOrder();
                // The loaded list gets repeat OFF and the saved shuffle order, is merged into the
                // service, shown, and saved back. Blinking resumes if the service is paused on it.
                Playlist p = Radio104231_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();
                    if (playerState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackStatus();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except for the save, which the manager already made because of
                // SAVE_AFTER_EXPANDING. The spinner always stops here, even when no playlist came
                // back.
                boolean playerState = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playerState = true;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistPlayOrder();
                Playlist p = Radio104231_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    if (playerState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            } else if ("net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("net.mivorio.dev260045.app472738.Radio104231.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect, stopping the spinner.
                String status = intent.getStringExtra(
                        "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with the current playback
     * state for each playlist item, on a background thread. `activity` must be assigned before
     * execute, because the constructor leaves it null and it is dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio104231 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise the result is false.
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                boolean allowCaching =
                        CachePreferences.isCacheEnabled();
                boolean allowDownloads =
                        CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // For a playlist the service does not hold, items are compared with
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = AudioItem.empty();
                    if (isThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    int count = activity.playlist.size();
                    for (int track = 0; track < count; ++track) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem mediaItem;
                        mediaItem = activity.playlist
                                        .getItem(track);
                        if (mediaItem != null) {
                            String url = mediaItem.uri;
                            boolean isCurrentItem =
                                    mediaItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(
                                    url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(url);
                                // A saved record whose file is gone, or whose caching is disabled,
                                // loses the saved flag. A DOWNLOADED record that is not yet saved
                                // becomes saved if its file exists and caching is on, and NONE
                                // otherwise.
                                if (cacheItem.saved) {
                                    if (!(allowCaching && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(
                                                url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching
                                            && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(
                                                url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started. A PLAYING or STREAMING mark on any item
                                // that is not the service's current one is set to STOPPED.
                                if (allowDownloads
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (mediaItem.isDownloadable()
                                            && !mediaItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(mediaItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // alone and `changed` is not set.
                            if (isThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No service
                    int count = activity.playlist.size();
                    for (int track = 0; track < count; ++track) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem mediaItem;
                        mediaItem = activity.playlist
                                .getItem(track);
                        if (mediaItem != null) {
                            String url = mediaItem.uri;
                            if (activity.audioCacheService.contains(
                                    url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (!allowCaching
                                            || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(
                                                url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching
                                            && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(
                                                url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; rows are redrawn only when a record changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object changed) {
            if (!isCancelled()) {
                boolean modified = (Boolean) changed;
                if (modified) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        public CacheSyncTask() {
        }
    }
}
