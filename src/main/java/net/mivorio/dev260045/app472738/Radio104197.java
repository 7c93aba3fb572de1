/*
 * Drives a radio and track-list screen. It shows a playlist in a RecyclerView, controls playback
 * through a bound AudioService, and keeps each track's cache status in step through a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers.
 * onStop saves an expandable playlist, unbinds the services and unregisters the receivers, so
 * service fields and receivers are only meant to be used between those calls. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio104197_PlaylistManager,
 * whose results come back as broadcasts and are reconciled with the playlist the service already
 * holds.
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
 * Implements the row click and context-menu listeners so PlaylistAdapter can send taps and long
 * presses back here. Playback state lives in instance fields. These fields are read by the UI
 * thread, the service connection callbacks, metadata callbacks posted through the handler, and
 * CacheSyncTask's background loop.
 */
public class Radio104197 extends MivorioActivity
        implements
            View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean featureEnabled = true;

    // Decides whether the parent activity can be navigated up to.
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    // The AudioService we are bound to.
    private AudioService audioService;

    // The AudioCacheService we are bound to.
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected. onStop
     * unbinds cacheConnection only when this is true, then clears it.
     */
    private boolean cacheBound;

    // Broadcast receivers for media events (registered in onStart, unregistered in onStop).
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // LocalBroadcastManager used to receive broadcast messages from various sources.
    private LocalBroadcastManager broadcastManager;

    // Task that updates the cache status.
    private CacheSyncTask cacheTask;

    // A view used in the Track Info dialog.
    private View trackInfoView;

    // Values used by the Track Info dialog.
    int trackInfoScrollY;
    /**
     * These strings are what onPrepareDialog shows in dialog 2. A null or empty value hides that
     * section's heading, divider and text together. All of them are written in onSaveInstanceState
     * and read back in onCreate, so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The AudioItem that we are getting track info for.
    // This is set to null once the track info has been retrieved.
    AudioItem pendingItem;

    // The AsyncTask we use to get the track info.
    TrackInfoTask metadataTask;

    // Stream URL that is compared against before fetching stream info.
    volatile String lastHtml;

    // True if the playlist can be expanded from the track resources.
    private boolean playlistExpandable;

    // Set true to start playing the first track once the service and playlist are ready.
    private boolean autoPlayPending;

    // Set true when a configuration change retains this instance.
    private boolean configChanging;

    // The list that shows the tracks.
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to read the first fully visible row and by updateTrackList to
     * scroll back to it, both through the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;

    // The Refresh action that we show at top right of screen.
    private MenuItem refreshItem;

    // Set true if we should show the progress icon when the refresh action becomes available.
    private boolean showProgress;

    // Set true if we need to show the refresh action.
    private boolean needsRefresh;

    // Set true if the Track Info dialog is currently open.
    boolean showingTrackInfo;

    // The current playlist.
    private Playlist playlist;

    // Cleared when the cache service disconnects.
    private CacheHelper cacheCallback;

    // The default "now playing" string for this app.
    int defaultNowPlayingId = -1;

    /**
     * Holds the setAsSound request code (1 ringtone, 2 notification, 3 alarm) while a permission
     * dialog or the Settings screen is open. The later callback retries from it; -1 means no
     * request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track position, not a RingtoneManager type.
     * onRequestPermissionsResult passes it to startSetRingtone as the position, and it is reset to
     * -1 together with pendingRequestCode.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart. The intents this class sends to the
     * service carry player type 3 directly rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toasts are used to pop up messages on the screen from within this activity.
    private Toast toast = null;

    // Text colors for widgets that appear on top of the Toolbar.
    private int toolbarTextColor = -536870913;

    // Color to be used on text shown on top of backgrounds from the app theme.
    private int themeTextColor = -536870913;

    // The toolbar color.
    private int toolbarColor;

    /**
     * True once playerConnection has connected. onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call already made, so onStart and playTrack do not bind twice. It stays
     * true until onStop, which unbinds if either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * These flags decide which long-press entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out. They are all initialised to true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the Share action from the toolbar instead of forcing
     * it to show.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Control views are looked up lazily with findViewById and then cached. onStop clears
     * trackTitleView and seekBar so they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Phase of the blink. The blink runnable shows the time view when this is true and hides it
     * when false, then flips the flag on each tick.
     */
    private boolean timeBlinkOn = false;
    private BlinkTimer blinkTimer;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped state should blank the title.
     */
    private String statusText;

    /**
     * Created when the activity object is built, normally on the main thread. Runnables posted
     * from metadata callbacks therefore run where they can touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Index from the AutoPlayTrack launch extra, read only on a fresh start; -1 means none. It is
     * used once, either when the service connects or when updateTrackList runs with a bound
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service rather than the service itself. The
            // null checks below allow for get() returning nothing.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls right away, so a track the service is already playing on this
            // playlist shows its title, time and pause button.
            updatePlaybackUi();
            // A service paused on this playlist makes the time display blink, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSamePlaylist matches, the activity adopts the service's object so both share one
            // current index and state. If the service has none, or an empty one, it is given ours.
            // A different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                // If the service has the same playlist as us, switch to using the service's playlist instead.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // switch to using the service's playlist.
                        playlist = servicePlaylist;
                        // Player type 3 and autoStart false are set the same way wherever this
                        // class hands a playlist to the service.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter is pointed at the adopted object, so rows reflect the
                        // service's current index rather than the stale local copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Give service this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A launch-time play request is served here because playTrack needs the service.
                // An explicit track index wins over autoPlayPending, and both are cleared so the
                // start happens only once.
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
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // The flag is also set here, so onStop unbinds even if it was only the callback that
            // reported the connection.
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio104197_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheCallback is dropped together with the lost connection.
            cacheCallback = null;
        }
    };

    public Radio104197(){
		// The blink runnable flips the current-time view between visible and invisible on each
		// BlinkTimer tick. It does nothing until that view has been looked up. stopBlinking leaves
		// the view visible afterwards.
		blinkTimer = new BlinkTimer(new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
					timeBlinkOn = !timeBlinkOn;
				}
			}
		});
	}

    /**
     * Polls the service about once per second while it plays. Each run writes the position into
     * the seek bar and time text, then re-posts itself on a view only if playback continues, so
     * the loop ends by itself on pause or stop. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                // If we have a seekbar, update it, as well as the time display.
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is still written to the seek bar as it is, while the text
                    // falls back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The delayed re-post is tied to the seek bar view here and to the time view
                    // in the other branch. Either way, only one pending run exists per tick.
                    if (audioService.isPlaying()) {
                        // Re-post in 1 second to update again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // We don't have a seekbar, just update the current time.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-post in 1 second to update again.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Formats the "listening to" text of an AudioItem, e.g. "title (album, artist, year) uri".
     *
     * @param audioItem The AudioItem to format
     * @return The formatted text.
     */
    private String formatItemTitle(AudioItem audioItem) {
        String name;
        String album;
        String year;
        String artist;
        // Without a title, the bare uri is used as the name even if it is not a URL, or an empty
        // string when there is no uri. Album, artist, year and the appended URL are only added
        // when a title exists.
        if (audioItem == null ||
                (audioItem.title == null ||
                        audioItem.title.length() <= 0)) {
            if (audioItem == null ||
                    (audioItem.uri == null ||
                            audioItem.uri.length() <= 0)) {
                name = "";
            } else {
                name = audioItem.uri;
            }
        } else {
            name = audioItem.title;
            album = audioItem.album;
            artist = audioItem.artist;
            year = audioItem.year;

            // Append album, artist and year, as available.
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Example: title Song, album Live, no artist, year 1999 gives Song (Live, 1999). With
            // only an artist X it gives Song (X). Empty strings count as missing, and with none
            // present no parentheses are added.
            if (hasAlbum || hasArtist || hasYear) {
                name = name + " (";
                if (hasAlbum) {
                    name = name + album;
                    if (hasArtist) {
                        name = name + ", " + artist;
                    }
                    if (hasYear) {
                        name = name + ", " + year;
                    }
                } else if (hasArtist) {
                    name = name + artist;
                    if (hasYear) {
                        name = name + ", " + year;
                    }
                } else if (hasYear) {
                    name = name + year;
                }
                name = name + ")";
            }
            // The uri is appended after a space only when hasUrl is true, giving Song (Live, 1999)
            // followed by the address. The whole name is then placed into the listening_to string
            // resource.
            if (audioItem.hasUrl()) {
                if (name.length() > 0)
                    name = name + " ";
                name = name + audioItem.uri;
            }
        }

        return getString(net.mivorio.dev260045.app472738.R.string.listening_to, name);
    }

    /**
     * Returns true if we can write to Settings or if we aren't on Android M.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite only exists from API 23. Earlier releases get no runtime check,
        // and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Sets a track as a sound, first asking for permission to write to the external storage if needed.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param position    The index of the track within the playlist.
     */
    private void setAsSound(final int requestCode, final int position) {
        // Both values are stored before any permission step, because the answer arrives later in a
        // dialog callback, onRequestPermissionsResult or onActivityResult, which read them back.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        // Writing the sound file needs WRITE_EXTERNAL_STORAGE. Without it the method returns after
        // asking, and the retry runs from onRequestPermissionsResult with the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener askListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires this one listener to both buttons, so which
                        // tells OK apart from Cancel. Cancel and a dismiss both clear the pending
                        // request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Radio104197.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                        } else {
                            // Clear pending request.
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending request.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                String messageText = getString(net.mivorio.dev260045.app472738.R.string.file_save_permission_request);
                showConfirmDialog(messageText, askListener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // With the permission held, codes 1, 2 and 3 map to the RingtoneManager types. Any other
        // code starts nothing but still clears the pending values.
        switch (requestCode) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Clear pending request.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the user to grant permission to write to Settings, opening the Settings app if they agree.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stores the request the same way as setAsSound, then asks before opening the system
        // screen. Request code 50 is what onActivityResult checks in order to resume through
        // setAsSound once canWriteSettings reports true.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        DialogInterface.OnClickListener askListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The user wants to grant permission. Launch the Settings app.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the write-settings page for this app's own package
                    // rather than the full list of apps.
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
                    startActivityForResult(intent, 50);
                } else {
                    // Clear pending request.
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Clear pending request.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(net.mivorio.dev260045.app472738.R.string.write_settings_permission_request),
                askListener, cancelListener);
    }

    /**
     * Starts loading the saved playlist.
     *
     * @param maxAge The max age of the file to load, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The load runs in Radio104197_PlaylistManager as a started service. Its outcome comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
        // which expands the playlist in the second case.
        Intent loadIntent = new Intent("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.action.LOAD",
                null, this, Radio104197_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104197_playlist.json");
        // onCreate and onRestart normally pass 86400000 ms, which is 24 hours. onCreate passes 0
        // instead when a Track Info fetch or dialog is being restored.
        loadIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share yesClickListener, so callers must check which button was pressed.
        // Back or a tap outside the dialog goes to cancelListener instead.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, yesClickListener).setNegativeButton(android.R.string.cancel, yesClickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows the stream info that was retrieved for an item in the Track Info dialog.
     */
    void fetchTrackInfo(final AudioItem item, final StreamInfo result) {
        // Called when stream info is ready, possibly off the main thread. The markers of a running
        // fetch are cleared here, and all dialog work is posted to the handler.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown. The scroll offset is reset so a new result starts at the top.
                    removeDialog(3);
                    setStreamInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the Track Info values from a stream item and its stream info.
     */
    private void setStreamInfo(AudioItem item, StreamInfo result) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference as the no-data value. For it, or for null,
        // only the item title and an empty status block are kept.
        if (result != null && result != StreamInfo.empty()) {
            // Separator between the lines in the display.
            String separator = System.getProperty("line.separator");
            // With a song title, the display title becomes the station title, a blank line, then
            // the song title, e.g. Jazz FM and two lines below Blue in Green. Otherwise the
            // station title is used alone.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle()
                    : item.title;

            StringBuilder builder = new StringBuilder();
            // Any non-zero status counts as online. The following lines add current and unique
            // listeners, peak, maximum and bitrate through formatted string resources, joined by
            // the platform line separator.
            builder.append(getString(result.status != 0 ?
                    net.mivorio.dev260045.app472738.R.string.metadata_status_online :
                    net.mivorio.dev260045.app472738.R.string.metadata_status_offline));
            builder.append(separator);
            builder.append(getString(net.mivorio.dev260045.app472738.R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners));
            builder.append(separator);
            builder.append(getString(net.mivorio.dev260045.app472738.R.string.metadata_peak_listeners,
                    result.peakListeners));
            builder.append(separator);
            builder.append(getString(net.mivorio.dev260045.app472738.R.string.metadata_max_listeners,
                    result.maxListeners));
            builder.append(separator);
            builder.append(getString(net.mivorio.dev260045.app472738.R.string.metadata_bitrate,
                    result.bitrate));
            shoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        // No album info, just the description.
        trackInfoArtist = "";
        // Stream items carry no tag data, so artist, album and year are blanked, which hides those
        // sections in onPrepareDialog. The description comes from the item.
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String url) {
        // True for a non-null url that differs from lastHtml; a null url never counts as new.
        // onPrepareDialog uses it to choose between a fresh StreamInfoTask and showing the item
        // alone.
        return url != null && !url.equals(lastHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Returns false when the cache service is not bound or the name is null or empty.
        // Otherwise it checks for the file at the path the service resolves for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Every loaded or expanded playlist is reset to repeat OFF through this, whatever
        // REPEAT_MODE holds in preferences.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Expands the current playlist by getting all of the available files.
     */
    private void expandPlaylist() {
        // The expansion itself runs in Radio104197_PlaylistManager, which receives the four
        // resource array ids and the save file name. PlaylistManagerReceiver adopts the result on
        // PLAYLIST_EXPANDED or stops the refresh animation on ERROR_EXPANDING.
        Intent expandIntent = new Intent("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio104197_PlaylistManager.class);
        // Change the playlist, so the new playlist gets saved with our stuff.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // A fresh playlist is built with this activity's path, its class name as id, the current
        // shuffle mode and repeat OFF. It is handed to the manager through its static setter
        // before the intent starts, so the manager has it when the work begins.
        builder.path = "Radio104197/radio_playlist_472738_260045_104197";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist unsavedPlaylist = builder.build();
        Radio104197_PlaylistManager.setCurrentPlaylist(unsavedPlaylist);
        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID",
                net.mivorio.dev260045.app472738.R.array.Radio104197_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev260045.app472738.R.array.Radio104197_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev260045.app472738.R.array.Radio104197_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev260045.app472738.R.array.Radio104197_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104197_playlist.json");
        // Asks the manager to save the expanded playlist under the same JSON file name that
        // loadPlaylist and savePlaylist use.
        expandIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the toolbar menu is not built yet, this only records showProgress, and
        // onCreateOptionsMenu starts the animation later.
        startRefreshAnimation();
    }

    private void updateTrackList() {

        if (recyclerView == null) return;

        // The adapter is created once, with this activity as click and context-menu listener.
        // Later calls just hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio104197));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Start at the previous position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is the first fully visible row, stored by savePlaybackState on every pause; 0
        // when nothing was saved.
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleIndex);
        }

        // A launch-time request is only acted on if the service is stopped, or paused on a
        // different playlist. A track already playing or paused here is therefore not restarted,
        // and the request is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (audioService.isStopped() ||
                        (audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()) == false)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, unlike getPreferences, which is private to this activity.
        // Shuffle and repeat modes are kept here, while list position and player state go to the
        // activity's own file.
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode to use for new playlists.
     *
     * @return Playlist.ShuffleMode.SEQUENTIAL if shuffle is off, Playlist.ShuffleMode.SHUFFLE
     * if shuffle is on.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // A stored name must match a ShuffleMode constant; valueOf throws IllegalArgumentException
        // for any other string.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // Without a stored choice, the fallback order is this playlist's mode, then the service
        // playlist's mode, then SEQUENTIAL.
        if (shuffleMode == null) {
            // Get the shuffle mode from the current playlist, if we have one.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get the shuffle mode from the service's current playlist.
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist object, which may be the
     * same one. It then stores the mode under PLAYLIST_MODE so getShuffleMode and new playlists
     * pick it up. A null or empty message shows no toast.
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the method returns
                // and before any later getShuffleMode call.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service first, then to this playlist, and saves it under REPEAT_MODE.
     * Loaded and expanded playlists still get OFF from getRepeatMode.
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex, saving -1 (no row fully visible) as 0. It
     * also stores the playlist's player state name and current index. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        int firstVisibleItem = 0;
        if (layoutManager == null) return;
        firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == -1) firstVisibleItem = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The service counts as playing this playlist when isSamePlaylist matches. Most playback
        // UI updates and all AudioServiceReceiver handling depend on this check.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules one out. The
        // result hides and refuses the ringtone action on devices without telephony.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows progress in the toolbar. When the item does
     * not exist yet, showProgress defers this to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // Also clears showProgress, so a later menu rebuild does not restart the animation.
        showProgress = false;
    }

    /**
     * Gives the service the new playlist, keeping the currently playing track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist, it
        // is simply given the new one. Otherwise the steps below decide whether to hand over, and
        // which track stays current.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Callers assign the new playlist to the field first, so this usually compares the
                // service's playlist with the new one. If they are not equal but match by
                // isSamePlaylist, the current index is carried over. A different playlist returns
                // without touching the service.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is looked up in the new list by equality, then by
                    // uri. Example: index 4 still holds the playing item, so 4 is copied; if it
                    // drifted, the item's new position is used, and -1 leaves the new index
                    // unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The service's playback state is copied so the new playlist reports the same
                // Playing, Paused or Stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached for an equal playlist, a matching one, or when the service had no playlist
            // at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this playlist; otherwise play shows.
        // A track started from another screen therefore never flips these controls.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * -1 means no text color was supplied. The color is then read from the toolbar_theme
     * attribute's themed context when that theme exists, and toolbarTextColor is kept otherwise.
     * The result gets a theme tint into themeTextColor and is applied as an SRC_IN filter to the
     * play, pause and stop icons and as text color to the title and time.
     */
    private void applyColorScheme(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        themeTextColor = toolbarTextColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themeTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeRes), toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the SetRingtoneService for a track.
     *
     * @param position The index of the track within the playlist.
     * @param type     RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void startSetRingtone(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and for ringtones a phone device. Each failure shows a long toast and starts
        // nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its folder and the RingtoneManager type go to SetRingtoneService.
                    // Its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Sets the index on this playlist, then proceeds only if the adapter has an item there and the
     * service field is set. The service is handed this playlist and told to play that index
     * through a started-service intent.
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
            // Clearing the cached title view makes the next updatePlaybackUi look it up again and
            // set it from the service's now-playing text, a step it skips while the view is
            // cached.
            trackTitleView = null;
            // If the connection is down, the same play intent is used to bind. The UI is then
            // refreshed from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Also records statusText, which is saved in the instance state and restored through this same
     * method in onCreate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing unless the service is on this playlist. An active service gets its time shown
     * and, if playing, progressUpdater posted one second later; an inactive one shows 0:00. The
     * buttons are updated in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is only written when the view reference is not cached, which after
                // playTrack or onStop means once per track or restart.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Used for the Stopped state: puts zero on the seek bar and 0:00 in the time text, looking the
     * seek bar up if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopBlinking() {
        // Requires the time view to exist. It is left visible afterwards, since the timer may have
        // stopped on a hidden phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The playlist is handed to the manager through its static setter and written to the same JSON
     * file that loadPlaylist reads. The PLAYLIST_SAVED broadcast that follows is not acted on.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.action.SAVE",
                null, this, Radio104197_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104197_playlist.json");
        Radio104197_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index from the adapter means no row and is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id the track index, which
        // onContextItemSelected reads back. The info entry appears only when the item exists, and
        // the ringtone entry only on phone devices.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio104197_activity_title);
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
        return getResources().getStringArray(net.mivorio.dev260045.app472738.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. The pending sound request is retried through setAsSound
        // only if both pending values are still set, which may lead on to the storage permission
        // step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The user granted WRITE_SETTINGS permission in Settings. Continue with the action.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    setAsSound(pendingRequestCode, pendingRingtoneType);
            } else {
                // Clear pending request.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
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
            int viewId = v.getId();
            // Play hands the service this playlist and starts its current index, or 0 without a
            // playlist, with player type 3.
            if (viewId == net.mivorio.dev260045.app472738.R.id.play) {
                if (audioService != null) {
                    // Start playing the current track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == net.mivorio.dev260045.app472738.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == net.mivorio.dev260045.app472738.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == net.mivorio.dev260045.app472738.R.id.prev) {
                // Prev and next go to the service only when it is on this playlist. Otherwise they
                // just move this playlist's current index and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app472738.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == net.mivorio.dev260045.app472738.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app472738.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == net.mivorio.dev260045.app472738.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getShuffleMode, so a saved preference wins over the playlist's own value.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev260045.app472738.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev260045.app472738.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == net.mivorio.dev260045.app472738.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. It starts from this
                // playlist's mode, or OFF when there is no playlist or mode.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev260045.app472738.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app472738.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app472738.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // If the item ID is -1, it's not an item in our menu (our item IDs are track indexes).
        int longPressIndex = item.getItemId();
        // Item ids are track indexes set by onCreateItemContextMenu, so -1 marks an entry that
        // came from elsewhere.
        if (longPressIndex == -1)
            return super.onContextItemSelected(item);

        boolean trackEvent = false;

        // The group id names the action. Groups 1 to 3 double as setAsSound request codes, and
        // unknown groups go to the superclass.
        switch (item.getGroupId()) {
            case 6: // Track information
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(longPressIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem is the item that onPrepareDialog for dialog 3 fetches info
                        // for. Showing the progress dialog starts that fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    // WRITE_SETTINGS is checked first. Without it, the system settings screen is
                    // offered and the request resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setAsSound(1, longPressIndex);
                    } else {
                        requestWriteSettingsPermission(1, longPressIndex);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, longPressIndex);
                    } else {
                        requestWriteSettingsPermission(2, longPressIndex);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, longPressIndex);
                    } else {
                        requestWriteSettingsPermission(3, longPressIndex);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(longPressIndex);
                        if (audioItem != null) {

                            // The share text is the formatted listening_to string for the
                            // long-pressed item. The app-name fallback applies only if that comes
                            // out empty.
                            String titleString = formatItemTitle(audioItem);

                            if (titleString.length() == 0) {
                                titleString = getString(net.mivorio.dev260045.app472738.R.string.listening_to,
                                        AppInfo.getAppName(this, defaultNowPlayingId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, titleString);
                        } else {
                            Toast.makeText(this, net.mivorio.dev260045.app472738.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app472738.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: // Cache and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(longPressIndex);
                    // Only downloadable items that are not live streams can be cached and played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes keep the play and load
                        // PendingIntents apart. PendingIntents with matching intents and the same
                        // request code would otherwise be merged.
                        int rc = RequestCodes.next();
                        final Intent serviceIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", longPressIndex);
                        serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio104197_PlaylistManager.getActionPrefix());

                        if (audioItem.title != null && !audioItem.title.isEmpty())
                            serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", audioItem.title);

                        // Create an intent to load the playlist from file.
                        Intent loadIntent = Radio104197_PlaylistManager.createLoadIntent(this,
                                "Radio104197_playlist.json");
                        // Create a PendingIntent from the load intent, to be sent back to
                        // AudioService to load the playlist.
                        serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Convert the intent to a PendingIntent, so it can be started
                        // automatically when the download finishes.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, rc,
                                serviceIntent, 0);
                        // When the cache service is bound, the download starts directly with the
                        // play PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY true
                        // carries the same PendingIntent as its AUTOPLAY_INTENT.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // Start the cache/play on the AudioCache service
                                audioCacheService.startDownload(
                                        audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Send a startService request to the service
                                Intent cacheServiceIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheServiceIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                    net.mivorio.dev260045.app472738.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Save track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(longPressIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Saving a track uses the same two routes as cache-and-play, but with
                        // AUTOPLAY false and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancel needs a bound cache service; without one, the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(longPressIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the pressed track and count as an event.
            case 15: // Play track
                playTrack(longPressIndex);
                trackEvent = true;
                break;
            case 16: // Pause
                // Pause and stop act only if the pressed row is the current track of the playlist
                // the service holds.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(longPressIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(longPressIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: // Reset track progress
                // For the current track, the service resets playback and the cache progress is
                // zeroed. For any other track only the cache progress is zeroed, and only when the
                // cache service is bound. The rows are redrawn when anything changed.
                if (audioService != null && playlist != null) {
                    boolean updateDisplay = false;
                    // Is this the currently playing track?
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(longPressIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(longPressIndex), 0);
                        }
                        updateDisplay = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(longPressIndex), 0);
                        updateDisplay = true;
                    }

                    if (updateDisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete saved track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(longPressIndex);
                    if (audioItem != null) {
                        // Delete goes directly to the bound cache service, or else through a
                        // DELETE intent, so it also works while the cache service is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Send a startService request to delete the cache file.
                            Intent actionIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                            startService(actionIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group returns true, even when its checks meant it did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart registers the three receivers through this manager, and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the Toolbar's title.
        setToolbarTitle(net.mivorio.dev260045.app472738.R.string.Radio104197_activity_title);

        // Set controls stub from different layouts.
        ViewStub vs = (ViewStub) findViewById(net.mivorio.dev260045.app472738.R.id.music_controls);
        if (vs != null) {
            // The radio control layout is inflated into the music_controls stub. With NO_ID, the
            // inflated root keeps the id from its own layout instead of taking one from the stub.
            vs.setLayoutResource(net.mivorio.dev260045.app472738.R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);    // prevent duplicate IDs in layout
            if (vs.inflate() == null)
                vs.setVisibility(View.GONE);
        }

        // Set listener on controls.
        if (playButton == null)
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app472738.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app472738.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app472738.R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // setHasFixedSize tells the list that adapter changes do not alter its own size, so it
        // need not re-measure itself on each refresh.
        recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app472738.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager with default vertical orientation.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNowPlayingId == -1)
            defaultNowPlayingId = AppInfo.getAppNameResId(this);

        boolean alreadyVisible = false;
        // On recreation, the Track Info state, the item whose info was being fetched, the title
        // text and the refresh flags come back from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pendingItem means the progress dialog was open. Together with
            // showingTrackInfo, it makes the playlist load below use a max age of 0 instead of one
            // day.
            alreadyVisible = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            // If we were started with an extra telling us to play a particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading, its broadcast will deliver the playlist. Otherwise a
        // load starts for an expandable playlist, or a fixed playlist is built from the resource
        // arrays and shown at once.
        if (!Radio104197_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    net.mivorio.dev260045.app472738.R.array.Radio104197_track_types, net.mivorio.dev260045.app472738.R.array.Radio104197_track_files);
            if (playlistExpandable) {
                // needsRefresh keeps the Refresh action in the menu for expandable playlists.
                needsRefresh = true;
                loadPlaylist(alreadyVisible || showingTrackInfo ? 0L : 86400000L);
            } else {
                // Just build the playlist directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio104197/radio_playlist_472738_260045_104197";

                builder = builder.fromResources(this, net.mivorio.dev260045.app472738.R.array.Radio104197_track_files,
                        net.mivorio.dev260045.app472738.R.array.Radio104197_track_titles, net.mivorio.dev260045.app472738.R.array.Radio104197_track_descriptions,
                        net.mivorio.dev260045.app472738.R.array.Radio104197_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateTrackList();
            }
        } else {
            // While a load runs, the expandable flag is recomputed only on a fresh start, since a
            // recreated activity already restored it. The refresh animation resumes if the manager
            // is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        net.mivorio.dev260045.app472738.R.array.Radio104197_track_types, net.mivorio.dev260045.app472738.R.array.Radio104197_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio104197_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume to control the music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(net.mivorio.dev260045.app472738.R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColorScheme to derive the text color from the toolbar theme.
        // onToolbarSwatchReady later applies it again with a swatch color.
        applyColorScheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        // Id 2 is the Track Info dialog and id 3 the progress dialog. The info view is kept in
        // trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields and scroll
        // view.
        if (id == 2) { // Track info
            trackInfoView = LayoutInflater.from(this).inflate(
                    net.mivorio.dev260045.app472738.R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            if (builder != null) {
                builder.setTitle(net.mivorio.dev260045.app472738.R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closing the dialog either way clears showingTrackInfo, so it is not
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
        } else if (id == 3) { // Getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(net.mivorio.dev260045.app472738.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running metadata task and clears
            // pendingItem. The fetch is therefore not saved and restarted on recreation.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Creates the menu on the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, m);
        if (shareMenuEnabled) {
            MenuItem shareItem = m.findItem(net.mivorio.dev260045.app472738.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(net.mivorio.dev260045.app472738.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            m.removeItem(net.mivorio.dev260045.app472738.R.id.share);
        }

        // The Refresh item is kept only when needsRefresh is set. Its reference lets the start and
        // stop animation methods drive it, and a progress request made earlier is applied now.
        if (needsRefresh) {
            refreshItem = m.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            m.removeItem(net.mivorio.dev260045.app472738.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, m, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata task, drops the pending item and the service reference, and
        // stops the blink timer so its runnable no longer touches the time view.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the current track to the top only when the service is active and on this
                // playlist; otherwise a toast explains there is no current track.
                if (isPlayingThisPlaylist() && audioService.isActive() && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Refresh saves the list position first, because expansion replaces the playlist and
            // updateTrackList then scrolls back to the saved index.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the current item's URL. Without an active service, it uses this playlist's
                // current item. If all of these are empty, it falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatItemTitle(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultNowPlayingId))
                        : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items report unhandled, so the superclass still receives the selection
            // after the mode is saved.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position and player state are saved on every pause, so updateTrackList can scroll
        // back later.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);

        // Each of the artist, album, year, status and description sections shows only for a
        // non-empty value, with heading, divider and text hidden together otherwise. The title
        // falls back to track_has_no_title.
        if (dialogId == 2 && showingTrackInfo && trackInfoView != null) {
            TextView textView;
            View headerView;
            View lineView;
            textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(net.mivorio.dev260045.app472738.R.string.track_has_no_title));
            }
            headerView = trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.artist_heading);
            lineView = trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.album_heading);
            lineView = trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.year_heading);
            lineView = trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.description_heading);
            lineView = trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scroll to the last position once the ScrollView has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height. The value comes from onSaveInstanceState, or is 0
                        // for a new result.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (dialogId == 3) {

            // The item is copied to a local first, so a callback clearing pendingItem later does
            // not affect this run.
            final AudioItem itemToUse = pendingItem;   // In case it is cleared while the task is executing.
            if (itemToUse != null) {
                // Live streams fetch stream info only when the url differs from lastHtml.
                // Otherwise the item is shown at once with the empty StreamInfo, which gives just
                // its title and description.
                if (itemToUse.type.isLiveStream()) {
                    if (isNewHtml(itemToUse.uri)) {
                        pendingItem = itemToUse;
                        // The callback receives the activity and the item. Storing the task in
                        // metadataTask lets the progress dialog's cancel and onDestroy stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio104197$15(this, itemToUse));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{itemToUse.uri});
                    } else {
                        fetchTrackInfo(itemToUse, StreamInfo.empty());
                    }
                } else {
                    pendingItem = itemToUse;
                    // For files and assets, the tag callback clears the running-fetch markers and
                    // posts the UI work, since it may not be called on the main thread.
                    TrackInfoCallback infoCallback = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo result) {
                            final TrackInfo finalResult = result;
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Runnable runnable = new Runnable() {
                                            public void run() {
                                                if (finalResult != null) {
                                                    // Now update the dialog from the result.
                                                    showingTrackInfo = true;

                                                    // The title falls back to no_metadata_title, and to
                                                    // an empty string if that resource is itself empty.
                                                    String resource = getString(net.mivorio.dev260045.app472738.R.string.no_metadata_title);
                                                    if (finalResult.title != null && finalResult.title.length() > 0) {
                                                        trackInfoTitle = finalResult.title;
                                                    } else {
                                                        if (resource != null && resource.length() > 0) {
                                                            trackInfoTitle = resource;
                                                        } else {
                                                            trackInfoTitle = "";
                                                        }
                                                    }

                                                    // Album, artist and year are wrapped in their
                                                    // heading strings. Missing ones are stored as empty
                                                    // and are hidden by onPrepareDialog.
                                                    if (finalResult.album != null && finalResult.album.length() > 0) {
                                                        trackInfoAlbum = getString(net.mivorio.dev260045.app472738.R.string.album_heading, finalResult.album);
                                                    } else {
                                                        trackInfoAlbum = "";
                                                    }

                                                    if (finalResult.artist != null && finalResult.artist.length() > 0) {
                                                        trackInfoArtist = getString(net.mivorio.dev260045.app472738.R.string.artist_heading, finalResult.artist);
                                                    } else {
                                                        trackInfoArtist = "";
                                                    }

                                                    if (finalResult.year != null && finalResult.year.length() > 0) {
                                                        trackInfoYear = getString(net.mivorio.dev260045.app472738.R.string.year_heading, finalResult.year);
                                                    } else {
                                                        trackInfoYear = "";
                                                    }

                                                    trackInfoShoutcast = "";

                                                    resource = getString(net.mivorio.dev260045.app472738.R.string.no_metadata_summary);
                                                    // The tags hold no description, so the item's own
                                                    // one is used; the no_metadata_summary text when it
                                                    // is empty.
                                                    String summary = itemToUse.description;
                                                    // Example: an item whose description is empty gets
                                                    // the no_metadata_summary text, and an empty string
                                                    // if that resource is empty too.
                                                    if (summary != null && summary.length() > 0) {
                                                        trackInfoDescription = summary;
                                                    } else {
                                                        if (resource != null && resource.length() > 0) {
                                                            trackInfoDescription = resource;
                                                        } else {
                                                            trackInfoDescription = "";
                                                        }
                                                    }

                                                    // Scroll to the beginning to restore it in case it was scrolled down.
                                                    trackInfoScrollY = 0;
                                                    // Now show the track info.
                                                    showDialog(2);
                                                }
                                            }
                                        };
                                        // If the handler refuses the post, the runnable is run in
                                        // place so the info dialog still appears.
                                        if (handler.post(runnable) == false) {
                                            // The Handler may not post if the app is not active any more.
                                            runnable.run();
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened from the app's assets, under the playlist folder when
                    // one is set: folder radio and uri a.mp3 give radio/a.mp3. Other items are
                    // read by uri with FileInfoTask.
                    if (itemToUse.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        metadataTask = assetTask;
                        try {
                            String fileName = itemToUse.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio104197$17(this, itemToUse));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(infoCallback);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{itemToUse.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, a runnable is posted instead of starting any task.
                handler.post(new Radio104197$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handler for callback from requestPermissions
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the one setAsSound passed (1 ringtone, 2 notification, 3 alarm), and
        // pendingRingtoneType supplies the track position. An empty grant array means the request
        // was cancelled, and nothing is retried.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, retry the operation.
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, retry the operation.
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, retry the operation.
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending request.
        pendingRequestCode = -1;
        // The pending request is cleared after every result, including unknown codes passed to the
        // superclass.
        pendingRingtoneType = -1;

    }

    /**
     * Called when the Activity has been stopped and is restarting again.
     * Reloads or re-expands an expandable playlist, depending on its saved status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. EXPANDED status triggers a new expansion
        // and SAVED a reload with a one-day max age; any other status leaves the current list as
        // it is.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Radio104197_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // The playlist has been saved, reload it.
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

    /**
     * Overridden to note that there will be a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause sets the
        // flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the item we are getting info for here.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        // These keys mirror what onCreate reads back. pendingItem is written only while a fetch is
        // running, so its absence restores as null.
        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's live scroll position is read from its ScrollView only while the dialog
        // is showing, so onPrepareDialog can scroll back to it later.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.mivorio.dev260045.app472738.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the AudioService and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound with a START action and player type 3, unless a bind is
        // already done or requested.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent playIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.START",
                        null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a bind that failed is not unbound in
            // onStop.
            cacheBound = bindService(new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already present. onStop unregisters and
        // nulls each one, so registration repeats on every start.
        if (audioReceiver == null) {
            // Build the intent filter for AudioService events.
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
            // Build the intent filter for SetRingtoneService events.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Build the intent filter for Radio104197_PlaylistManager events.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving, so its JSON file
        // holds what onRestart will later reload.
        if (playlistExpandable && Radio104197_PlaylistManager.isSaving(this) == false)
            savePlaylist();

        // Cancelling makes the background loop stop at its next isCancelled check and makes
        // onPostExecute skip the list refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind completed or was only requested, then resets both flags so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            // Unregister the receiver.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister the receiver.
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Unregister the receiver.
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again, and so updatePlaybackUi reads the
        // title from the service after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int rgbText) {
        // -1 means no swatch color. The control bar then keeps its background, but text colors are
        // still applied from rgbText.
        if (rgb != -1) {
            toolbarColor = rgb;
            int resId = net.mivorio.dev260045.app472738.R.id.music_controls;
            LinearLayout layout = (LinearLayout) findViewById(resId);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyColorScheme(rgbText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app472738.R.layout.audio_main);
    }

    /**
     * Receives the results from SetRingtoneService; they are not acted on.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone has been set.
            } else if ("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported.
            }
        }
    }

    /**
     * Receives the results of loading, expanding and saving the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean giveToService = false;

            // giveToService is decided before the field is replaced. The service gets the loaded
            // playlist only if it has none, or holds one matching the old playlist.
            if ("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    giveToService = true;
                }
                // Repeat is forced to OFF. Shuffle comes from preferences or from the old
                // playlist, since the field still holds the old one at this point.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio104197_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service playlist is reconciled first. The list is then shown, the
                    // playlist saved back to its file, and the service given it if decided above.
                    // Blinking starts if the service is paused on it.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources, which also
                // starts the refresh animation.
                expandPlaylist();
                return;
            }
            // Same adoption as for PLAYLIST_LOADED but without saving. The refresh animation stops
            // whether or not a playlist came back.
            if ("net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    giveToService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio104197_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action passes this test. Its STATUS extra must be a PlaylistStatus
            // name, and only ERROR_EXPANDING has an effect, stopping the refresh animation.
            if (!"net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app472738.Radio104197.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events for another playlist are ignored, so playing from another screen does not
            // change these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState name. Paused starts blinking; Playing
                // restarts progress and stops blinking; Preparing shows the new title and resets
                // the time; Stopped resets progress and clears the title.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the track title unless it is the "no track" text.
                        if (statusText != null &&
                                !statusText.equals(getString(net.mivorio.dev260045.app472738.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn on every state change, so each row reflects the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the SeekBar and/or the time text display.
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows 0:00.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a real title is
                // replaced by a blank unless the shown text is already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(net.mivorio.dev260045.app472738.R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't show track title when stopped.
                    if (statusText != null &&
                            !statusText.equals(getString(net.mivorio.dev260045.app472738.R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * This task runs in the background, updating the cache status of each track.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles each playlist item's cache record with what is on disk and in the
            // service. It returns whether any record changed, so onPostExecute knows whether to
            // redraw. It runs off the main thread and reads the activity's fields as they are at
            // each step.
            boolean changedFile = false;

            if (playlist != null && audioCacheService != null) {

                // With caching disabled, fileExists is always false below. Every saved record is
                // then marked unsaved, and every unsaved DOWNLOADED record is reset to NONE.
                boolean saveStream = CachePreferences.isCacheEnabled();
                boolean download = CachePreferences.isAutoDownloadEnabled();

                // Split according to whether we have the service.
                if (audioService != null) {
                    // With a service, the pass also corrects playing states; without one, only the
                    // saved flags are checked.
                    boolean playlistPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // against each track instead of a real current item.
                    AudioItem playlistCurrent = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int loop = 0; loop < trackCount; loop++) {
                        if (isCancelled())
                            break;
                        AudioItem trackItem = playlist.getItem(loop);
                        if (trackItem != null) {
                            String uriString = trackItem.uri;
                            boolean currentTrack =
                                    trackItem.isSameAs(playlistCurrent);
                            // If it is in the cache, set its 'saved' status properly.
                            if (audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = audioCacheService.getItem(uriString);
                                // A saved record whose file is missing is marked unsaved. An
                                // unsaved DOWNLOADED record is marked saved if its file exists,
                                // and reset to NONE otherwise. Example: caching on, record saved,
                                // file deleted gives setSaved false.
                                if (cacheItem.saved) {
                                    // Check if the file is actually in the cache directory.
                                    boolean fileExists = saveStream && cachedFileExists(cacheItem.fileName);

                                    if (fileExists == false) {
                                        // Set the 'is saved' flag to false, since the file is missing.
                                        audioCacheService.setSaved(uriString, false);
                                        changedFile = true;
                                    }
                                } else {
                                    // The CacheItem exists, but is not saved. Check if it is actually saved.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = saveStream && cachedFileExists(cacheItem.fileName);

                                        if (fileExists) {
                                            audioCacheService.setSaved(uriString, true);
                                        } else {
                                            audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                        }
                                        changedFile = true;
                                    }
                                }

                                // Now check if it is queued or playing.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items that are downloadable and not live are downloaded
                                // when auto download is on. A PLAYING or STREAMING record for any
                                // track other than the service's current one is set to STOPPED.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        audioCacheService.download(trackItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // If this track is not the one playing, don't show it as currently playing.
                                    if (playlistPlaying == false || currentTrack == false) {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        changedFile = true;
                                    }
                                }
                            }

                            // If this is the current item, update its status to playing etc.
                            if (playlistPlaying && currentTrack) {
                                // The service's current track gets STREAMING, PLAYING or PAUSED
                                // from the live service state. A stopped service leaves its record
                                // unchanged.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    changedFile = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    changedFile = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, the same saved-flag checks run, but play states are left
                    // alone.
                    int trackCount = playlist.size();
                    for (int loop = 0; loop < trackCount; loop++) {
                        if (isCancelled())
                            break;
                        AudioItem trackItem = playlist.getItem(loop);
                        if (trackItem != null) {
                            String uriString = trackItem.uri;
                            // If it is in the cache, set its 'saved' status properly.
                            if (audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = audioCacheService.getItem(uriString);
                                if (cacheItem.saved) {
                                    // Check if the file is actually in the cache directory.
                                    boolean fileExists = saveStream && cachedFileExists(cacheItem.fileName);

                                    if (fileExists == false) {
                                        // Set the 'is saved' flag to false, since the file is missing.
                                        audioCacheService.setSaved(uriString, false);
                                        changedFile = true;
                                    }
                                } else {
                                    // The CacheItem exists, but is not saved. Check if it is actually saved.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = saveStream && cachedFileExists(cacheItem.fileName);

                                        if (fileExists) {
                                            audioCacheService.setSaved(uriString, true);
                                        } else {
                                            audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                        }
                                        changedFile = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changedFile);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedFile = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled in
            // the meantime.
            if (isCancelled() == false && changedFile && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
