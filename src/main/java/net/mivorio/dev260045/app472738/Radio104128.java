/*
 * Shows a fixed audio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * bound AudioService by sending it start-service intents while local broadcasts from the service
 * bring state back into the UI. The playlist is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, loaded or expanded by Radio104128_PlaylistManager, with the
 * manager's static current playlist as the handoff both ways. onStart binds the audio and cache
 * services and registers three receivers; onStop undoes all of that and saves the list. Per-track
 * context menus set ringtone, notification or alarm sounds after permission round trips kept in
 * pendingRequestCode and pendingRingtoneType, share a description, run cache actions, or fetch
 * track info through managed dialogs and background tasks. Most handlers first check
 * isPlaybackOfPlaylist, so the UI reacts only while the service plays this activity's own list.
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
 * Acts as the click listener for the control buttons and as both the row-click and
 * row-context-menu listener that the PlaylistAdapter built in refreshTrackList calls back into.
 */
public class Radio104128
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstInstance = true;
    private PlayerType downloadMode = PlayerType.STREAM;
    /**
     * Set in audioConnection.onServiceConnected and cleared only in onDestroy; every use of the
     * service checks it for null first, because binding finishes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected; serviceBinding is set just before bindService so
     * onStart does not bind a second time while a connection is still pending, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These views are looked up lazily and the lookups repeat after onStop clears titleView and
     * seekBar, so any holder must cope with them still being null.
     */
    private ImageButton playButton  = null;
    private ImageButton pauseButton  = null;
    private ImageButton stopButton  = null;
    /**
     * Only the Stopped branch of AudioServiceReceiver looks this up; until then the position
     * updates take the branch that writes the time text alone.
     */
    private SeekBar seekBar = null;
    /**
     * These four flags gate both the building of the context menu and the handling of each chosen
     * entry; a disabled entry is still reported as handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareVisible = true;
    private TextView titleView = null;
    private TextView timeView = null;
    /**
     * Flips on every blink tick, so the time text alternates between visible and invisible while
     * paused.
     */
    private boolean timeBlinkOn = false;
    /**
     * Started when playback pauses and stopped on prepare, play and stop; each stop is followed by
     * forcing timeView visible, because the last tick may have left it hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing, saved across
     * recreation and compared with the no_track string to decide whether to clear the title on
     * stop.
     */
    private String statusText;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers it only when
     * null, and onStop unregisters and nulls it, so there is one registration per start.
     */
    private AudioServiceReceiver audioReceiver = null;
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Track-info dialog state: showTrackInfoDialog fills these fields, onPrepareDialog reads them
     * to fill the rows, and onSaveInstanceState writes them so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    private CacheHelper pendingTask;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfoDialog once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched; it is saved as a parcelable under "GettingTrackInfo" so a
     * recreated activity can restart the lookup from onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Uri of the last live stream whose lookup reported an error; isNewHtml compares against it so
     * the same stream is not queried again, and it survives recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * showTrackInfoDialog uses it to touch dialogs from whatever thread a task callback arrives
     * on.
     */
    private final Handler handler = new Handler();
    /**
     * Filled in onCreate from AppInfo.getAppNameResId when still -1 and passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int themeColorId = -1;
    /**
     * pendingRequestCode holds the context-menu group of a ringtone request (1 ringtone, 2
     * notification, 3 alarm) and pendingRingtoneType holds the list position of the track, not a
     * RingtoneManager type; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private int rotation = -1;
    /**
     * One Toast is kept and re-texted so rapid messages replace each other instead of queuing.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * toolbarColorOverride is the tint applied to the control icons and texts; applyToolbarColors
     * replaces it from the theme or the swatch, and toolbarTextColor receives the tinted variant
     * computed from it.
     */
    private int toolbarColorOverride = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter; when the service already holds the same playlist this field
     * is switched to the service's instance, so the current index and player state are shared.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expanding by the playlist manager; it decides whether onStop
     * saves, onRestart reloads, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; whichever of
     * onServiceConnected or refreshTrackList finds both a playlist and a service first consumes it
     * and resets it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Refreshes the seek bar and time text from audioService.getPosition and reposts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop;
     * -1 from getPosition shows "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Cancelled and cleared in onStop so a running cache reconciliation does not outlive the
     * visible activity.
     */
    private PlaylistCacheTask syncTask;
    /**
     * refreshMenuItem is the refresh action while refreshPending keeps it in the menu;
     * progressOnReady records a spinner request that arrived before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressOnReady;
    private boolean refreshPending;

    /**
     * Builds the share text as "title (artist, album, year) uri" inside the listening_to string,
     * leaving out empty parts. Example: title "Song", artist "A", no album, year "1999", no url
     * gives "Song (A, 1999)"; with only a title it is just "Song".
     */
    private String describeNowPlaying(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and the commas are placed so none leads inside them.
                if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                else {
                    desc = title;
                }
                // The uri is appended after a space only for titled items that report hasUrl.
                if (item.hasUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
            else {
                // An untitled item is described by its uri alone, whether or not hasUrl holds; a
                // null item leaves the description empty before it is wrapped.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Entry point for the three sound-setting menu actions: menuItemId is the context group 1, 2
     * or 3 and ringtoneType carries the list position. Without WRITE_EXTERNAL_STORAGE it asks for
     * the permission, using the group as request code so onRequestPermissionsResult can map it
     * back; with the permission it calls setRingtone directly and clears the pending pair.
     */
    private void setRingtoneOrSound(int menuItemId, int ringtoneType) {
        pendingRequestCode = menuItemId;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // its OK button issues the request; cancel or dismiss clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored group, which equals the
                                        // matching MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_*
                                        // constant (1, 2 or 3).
                                        ActivityCompat.requestPermissions(
                                                Radio104128.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio104128.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuItemId);
            }
        }
        else {
            // The first argument of setRingtone is the list position; the group number picks the
            // RingtoneManager type.
            switch (menuItemId) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any value other than the
     * three handled types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's static
     * current playlist with repeat forced to OFF and the stored shuffle mode, hand it to the
     * service and redraw the list; NOT_LOADED starts an expansion; ERROR hides the spinner for a
     * failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // was idle or already on the list that was shown before this load.
                boolean autoPlayNewList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newPlaybackOrder = getShuffleMode();

                Playlist list = Radio104128_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // Replacing the field before refreshTrackList lets the adapter and the
                    // saved-position scroll use the loaded list.
                    playlist = list;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaybackOrder;

                    applyPlaylistToService(list);

                    refreshTrackList();
                    // The loaded list, with its repeat and shuffle modes now overwritten, is
                    // written back through the manager.
                    savePlaylistAsync();

                    if (autoPlayNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Re-reads title, time and buttons from the service, since the list object the
                    // UI compares against has just changed.
                    syncPlaybackUi();

                    if (audioService != null && isPlaybackOfPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, but without an immediate save, because
                // expandPlaylist already asks the manager to save after expanding, and without a
                // UI sync.
                boolean autoPlayNewList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newPlaybackOrder = getShuffleMode();

                Playlist list = Radio104128_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaybackOrder;

                    applyPlaylistToService(list);

                    refreshTrackList();

                    if (autoPlayNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager has no current playlist, so the spinner always stops
                // once expansion finishes.
                hideRefreshSpinner();
            }
            else if ("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; a name PlaylistStatus does not define makes
                // valueOf throw.
                String status = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }

        /**
         * Hands a freshly loaded list to the service while keeping its current track. If the
         * service holds a different list from both the shown and the loaded one, nothing changes;
         * otherwise the current index is carried over and the service is pointed at the loaded
         * list with player type 3.
         */
        private void applyPlaylistToService(Playlist loadedPlaylist) {
            if (audioService == null || loadedPlaylist == null) {
                return;
            }
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // The index search is skipped when the service still holds an equal copy of the
                // shown list; then only the player state is copied.
                if (!activePlaylist.isEqualTo(Radio104128.this.playlist)) {
                    if (!activePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at it is the item the
                    // service is actually playing; otherwise the loaded list is searched by item
                    // and then by uri. Example: the service plays an item that was at 4 but now
                    // sits at 7 in the loaded list, so indexOf returns 7.
                    int index = activePlaylist.getCurrentIndex();
                    boolean activeItemFound = index != -1 && AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem());
                    if (!activeItemFound) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            index = loadedPlaylist.indexOf(activeItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(activeItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state keeps the list's playerState in line with what
                // savePlaybackState later stores.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Toast will handle multiple quick calls of this method
            if (Radio104128.this.toast == null) {
                Radio104128.this.toast = Toast.makeText(Radio104128.this, "", Toast.LENGTH_SHORT);
            }
            if (Radio104128.this.toast != null) {
                Radio104128.this.toast.setText(message);
                Radio104128.this.toast.show();
            }
        }
    }

    /**
     * Stores the new shuffle mode on the shown list, on the service's list (they may be the same
     * object) and in the shared preferences under PLAYLIST_MODE, where getShuffleMode reads it
     * back first; commit writes synchronously before the toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode newOrder, String message) {
        if (Radio104128.this.playlist != null) {
            Radio104128.this.playlist.shuffleMode = newOrder;
        }
        if (audioService != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                activePlaylist.shuffleMode = newOrder;
            }
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Radio104128.PLAYLIST_MODE, newOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through audioService.setRepeatMode rather than the list field alone, and is also
     * stored under REPEAT_MODE; the toast shows only for a non-empty message, so the options menu,
     * which passes null, changes the mode silently.
     */
    private void applyRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Radio104128.REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Settings.System.canWrite exists from Android M on; on earlier versions this reports true and
     * the settings permission step is skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Keeps the group and position, then explains why write-settings access is needed; OK opens
     * the system screen for this package with request code MY_PERMISSIONS_REQUEST_WRITE_SETTINGS,
     * and onActivityResult resumes the action from the stored pair. Cancel or dismiss clears the
     * pair.
     */
    private void requestWriteSettings(int menuItemId, int ringtoneType) {
        pendingRequestCode = menuItemId;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons, which is why each caller switches on the button id it
     * receives.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid position, a non-live item,
     * and for the ringtone type a phone-capable device. Each failure shows a long toast and stops;
     * success starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work happens in the service; its outcome comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors service broadcasts in the UI, but returns at once unless the service is playing this
     * activity's playlist, so another list's events never touch these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackOfPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState value; a missing or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // While a track prepares, the pause button shows, progress resets to zero and
                    // the blinking stops with the time text forced visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up here if needed, so a stop after onStop cleared
                        // the reference still resets it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeView != null) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already reads the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            // Playing rebuilds title, time and buttons through syncPlaybackUi,
                            // which also restarts the progress ticker.
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }
                // Every state change redraws all rows, since the adapter shows per-row playback
                // state; recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is a seconds count, with 0 when it is missing.
                    int seconds = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setElapsedText(TimeFormatter.format(seconds));
                }
                else {
                    int seconds = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(seconds));
                }
            }
            else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; a real text arriving while
                // the service is stopped and a non-no_track title is shown is blanked instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)) {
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
     * Returns the fixed event name "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * On connect, stores the service, syncs the UI and resumes blinking if paused. It then
     * reconciles lists: an empty service receives this list with autostart off; a service on the
     * same playlist becomes the source, and the activity and adapter switch to its instance; a
     * service on another list is left alone. A pending autoplay request is served last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isPlaybackOfPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Runs only when a playlist already exists; otherwise refreshTrackList serves the
                // request once the list arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, marks it bound, then calls selectFile before mergeAndDelete, so
     * the merge runs with audio_cache.dat already selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio104128_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingTask is dropped with the connection.
            pendingTask = null;
        }
    };

    /**
     * Records the text in statusText before touching the view, so it is saved across recreation
     * even when the view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setElapsedText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * plays this list, otherwise play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldBePaused = isPlaying && isPlaybackOfPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldBePaused) {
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
            if (shouldBePaused) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the list's current index, then starts playback only if the adapter yields an item and a
     * service is bound; otherwise just the index moves. The service gets this list with autostart
     * off and a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Set null to show new message in title
            titleView = null;

            // Binding with the play intent covers a service that disconnected; when already bound
            // the UI syncs at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row without a valid adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Background pass that reconciles cache entries of the shown list with files on disk and with
     * the service's playback, returning true when any entry changed so onPostExecute redraws the
     * rows. activity must be assigned before execute, since doInBackground reads it first.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio104128 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;

            // Work is done only with both a playlist and a bound cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean rememberCache = CachePreferences.isCacheEnabled();
                boolean automaticDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // track is the service's current item when it plays this list, otherwise the
                    // value of AudioItem.empty(), so matchedPlayingItem can be true only for this
                    // list.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem track = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem file = activity.playlist.getItem(i);
                        if (file != null) {
                            String key = file.uri;
                            boolean matchedPlayingItem = file.isSameAs(track);
                            if (activity.cacheService.contains(key)) {
                                CacheItem item = activity.cacheService.getItem(key);
                                boolean wasSaved = item.saved;
                                CacheItem.CacheState lastState = item.state;
                                // A saved entry whose cached file is gone is marked unsaved;
                                // fileExists is also false whenever caching is disabled in
                                // CachePreferences, so then every saved entry loses its flag.
                                if (wasSaved) {
                                    boolean fileExists = rememberCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setSaved(key, false);
                                        dirty = true;
                                    }
                                }
                                else if (lastState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = rememberCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setSaved(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState state = item.state;
                                boolean isQueued = state == CacheItem.CacheState.QUEUED;
                                boolean isStreaming = state == CacheItem.CacheState.STREAMING;
                                boolean isPlaying = state == CacheItem.CacheState.PLAYING;

                                // Queued entries start downloading only with automatic download on
                                // and only for downloadable, non-live items.
                                if (automaticDownload && isQueued) {
                                    if (file.isDownloadable() && !file.type.isLiveStream()) {
                                        activity.cacheService.download(file.uri);
                                    }
                                }
                                else if (isPlaying || isStreaming) {
                                    if (!playingPlaylist || !matchedPlayingItem) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current item's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as it is.
                            if (playingPlaylist && matchedPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, since no playback state can be
                    // mirrored.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem file = activity.playlist.getItem(i);
                        if (file != null) {
                            String key = file.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem item = activity.cacheService.getItem(key);
                                if (item.saved) {
                                    boolean fileExists = rememberCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setSaved(key, false);
                                        dirty = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = rememberCache && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setSaved(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean)o;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Inflates the options menu; share is pinned to the action bar with its icon or removed, and
     * refresh stays only while refreshPending, starting its spinner now if an earlier request
     * arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh action view as a spinner; when the menu item does not exist yet,
     * progressOnReady stays true so onCreateOptionsMenu starts it later. Example: expandPlaylist
     * from onCreate runs before the menu, so the flag is set to true.
     */
    private void showRefreshSpinner() {
        boolean postProgress = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressOnReady = postProgress;
    }

    /**
     * Collapses the spinner if present and always clears the deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // With an active service the text is listening_to with its now-playing text plus the
            // current item's uri, even if the service plays another list; otherwise it is the
            // description of this list's current item, and empty text falls back to the app name.
            case R.id.share:
                {
                    String desc = "";
                    if (audioService != null && audioService.isActive()) {
                        String musicName = audioService.getNowPlayingText();
                        if (musicName != null && musicName.length() > 0 && !musicName.equals(getString(R.string.no_track))) {
                            desc = getString(R.string.listening_to, musicName);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasUrl()) {
                            if (desc.length() > 0) {
                                desc += " ";
                            }
                            desc += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        desc = describeNowPlaying(item1);
                    }
                    if (desc.length() == 0) {
                        desc = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorId));
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case R.id.refresh:
                {
                    // The visible row and playback state are saved before the list is rebuilt, so
                    // refreshTrackList can scroll back to the row afterwards.
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolling needs the service to be active on this list; otherwise a toast says
                // there is no current track.
                if (isPlaybackOfPlaylist() && audioService.isActive() && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Repeat changes require a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // Items not handled here go to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Encodes the action in the group id and the list position in the item id, which
     * onContextItemSelected decodes. Track info needs a non-null item, and the ringtone entry also
     * needs a phone-capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The item id is the list position and the group id the action; -1 goes straight to the
     * superclass. Groups 1 to 3 take the write-settings step first when needed and then the
     * storage permission path in setRingtoneOrSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            boolean handled;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    handled = true;
                    break;
                // Shares the description of the chosen row, falling back to the app name for empty
                // text; a missing list or item shows a toast and sends nothing.
                case 4:
                    {
                        Intent intent = null;
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String desc = describeNowPlaying(audioItem);
                                    if (desc.length() == 0) {
                                        desc = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorId));
                                    }
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        handled = true;
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // lookup for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Download, then play: the play intent for this position and list is wrapped in a
                // PendingIntent, together with a load PendingIntent for the playlist file, and
                // handed to the cache so playback can start when the download completes.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist activePlaylist = playlist;
                            String activeTitle = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                            if (activePlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", activePlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX", Radio104128_PlaylistManager.getActionPrefix());
                            if (activeTitle != null && !activeTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", activeTitle);
                            }
                            Intent loadIntent = Radio104128_PlaylistManager.createLoadIntent(this, "Radio104128_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same request goes as a DOWNLOAD intent with AUTOPLAY set.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent serviceIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Plain download of a downloadable, non-live item, with AUTOPLAY false when going
                // through an intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs a bound cache service; no intent fallback is sent.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the row is the current item of the list the service
                // is playing.
                case 16:
                    {
                        boolean isPlayingTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isContextItem = isPlayingTrack && playlist.isCurrentIndex(position);
                        if (isContextItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        handled = true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isContextItem = isPlayingTrack && playlist.isCurrentIndex(position);
                        if (isContextItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Rewinds the stored progress of the row to 0; for the row the service is playing,
                // playback is reset too. The rows are redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isContextItem = isPlayingTrack && playlist.isCurrentIndex(position);
                        if (isContextItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file either through the bound service or through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = false;
                    break;
            }
            if (handled) {
                return true;
            }
        }
        // Unknown groups and position -1 fall back to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView for
     * onPrepareDialog, and OK or cancel clears showingTrackInfo; the progress dialog's cancel
     * stops the task and removes the dialog, so the next showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                    return new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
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
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog2) {
                            if (Radio104128.this.infoTask != null) {
                                Radio104128.this.infoTask.cancel(true);
                                Radio104128.this.infoTask = null;
                                Radio104128.this.pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return dialog;
                }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the managed dialogs each time they show. For the info dialog each optional row
     * (heading, divider line and value) is hidden when its value is empty and shown otherwise; the
     * title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView valueTextView;

                    valueTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (valueTextView != null) {
                        valueTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        valueTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist == null || trackArtist.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (valueTextView != null) {
                                valueTextView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (valueTextView != null) {
                                valueTextView.setText(trackArtist);
                                valueTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        valueTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum == null || trackAlbum.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (valueTextView != null) {
                                valueTextView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (valueTextView != null) {
                                valueTextView.setText(trackAlbum);
                                valueTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        valueTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackYear == null || trackYear.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (valueTextView != null) {
                                valueTextView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (valueTextView != null) {
                                valueTextView.setText(trackYear);
                                valueTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        valueTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (valueTextView != null) {
                                valueTextView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (valueTextView != null) {
                                valueTextView.setText(trackShoutcast);
                                valueTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        valueTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription == null || trackDescription.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (valueTextView != null) {
                                valueTextView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (valueTextView != null) {
                                valueTextView.setText(trackDescription);
                                valueTextView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView;
                                scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; trackInfoScrollY is 0 for a new result and the saved
                                    // offset after recreation.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                return;
            // The lookup depends on the item. A live stream uses StreamInfoTask, unless the same
            // uri failed last time; then the dialog shows at once with an empty result. An asset
            // uses AssetInfoTask, and anything else uses FileInfoTask.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.type.isLiveStream()) {
                        if (!isNewHtml(audioItem.uri)) {
                            showTrackInfoDialog(audioItem, StreamInfo.empty(), null);
                            return;
                        }
                        pendingItem = audioItem;
                        StreamInfoTask.DialogCallback callback = new StreamInfoTask.DialogCallback() {
                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = audioItem.uri;
                            }

                            @Override
                            public void onStreamInfo(StreamInfo resultData) {
                                // After onError the task delivers empty(); the failed uri stays.
                                if (resultData != StreamInfo.empty()) {
                                    lastBadHtml = null;
                                }
                                showTrackInfoDialog(audioItem, resultData, null);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] {audioItem.uri});
                        return;
                    }
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfoDialog(audioItem, null, trackInfo);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            // An asset path is prefixed with the list folder when that is
                            // non-empty. Example: folder "music" and uri "a.mp3" open
                            // "music/a.mp3".
                            String audioPath = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                audioPath = audioFolder + "/" + audioPath;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(audioPath)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened the lookup state is cleared and the
                            // info dialog still shows, with only title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfoDialog(audioItem, null, null);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    FileInfoTask task = new FileInfoTask(callback);
                    infoTask = task;
                    task.execute(new String[] {audioItem.uri});
                    return;
                }
                // With nothing pending, such as after recreation without a lookup, the progress
                // dialog is removed on a later turn of the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * True when the uri is non-null and differs from the last failed one. Example: with
     * lastBadHtml null any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then on the handler's thread swaps the progress dialog for
     * the info dialog, filling the fields onPrepareDialog reads. Stream results add the song title
     * and the listener and bitrate lines; tag results supply artist, album and year.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final StreamInfo resultData, final TrackInfo trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            final StreamInfo result = resultData;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    if (result != null && result != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a non-empty song title the dialog title becomes the item title, a
                        // blank line and then the song title.
                        trackTitle = result.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + result.getSongTitle() : audioItem.title;
                        // A status of 0 shows offline; any other value shows online.
                        shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    trackShoutcast = shoutcastText;
                    // Artist, album and year come from the tags of an asset or file; without
                    // them onPrepareDialog hides those rows.
                    trackArtist = trackInfo != null ? trackInfo.artist : "";
                    trackAlbum = trackInfo != null ? trackInfo.album : "";
                    trackYear = trackInfo != null ? trackInfo.year : "";
                    trackDescription = audioItem.description;
                    // A new result always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this list to the service and plays its current index,
     * or 0 without a list. Prev and next go to the service while it plays this list; otherwise
     * they just move the list's index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex(): 0;
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.prev) {
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.indicator_shuffle) {
                // Toggles based on the stored mode from getShuffleMode, not on the list field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * This file name is shared by every activity that uses AUDIO_ACTIVITY_PREFS, unlike
     * getPreferences, which is private to this activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(Radio104128.AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A stored mode name wins, and an unknown name makes valueOf throw; without one the mode comes
     * from the list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playbackOrder = null;
        SharedPreferences prefs = getPrefs();
        String savedOrder = prefs != null ? prefs.getString(Radio104128.PLAYLIST_MODE, null) : null;
        if (savedOrder != null) {
            playbackOrder = Playlist.ShuffleMode.valueOf(savedOrder);
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            }
            else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * The common guard: true only when a service is bound, a list exists and the service holds the
     * same playlist.
     */
    private boolean isPlaybackOfPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) stored as 0, plus the
     * list's player state and current index. The list's playerState must not be null, since its
     * name is taken.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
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
     * Publishes an empty builder-built playlist with this activity's id, path and modes as the
     * manager's current one, then asks the manager to expand it from the four resource arrays and
     * save the result to Radio104128_playlist.json. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio104128_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio104128/radio_playlist_472738_260045_104128";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Radio104128_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio104128_track_files);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio104128_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio104128_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio104128_track_types);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104128_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * The list travels through the manager's static current playlist, so it is set before the
     * service is started.
     */
    private void savePlaylistAsync() {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.action.SAVE", null, this, Radio104128_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104128_playlist.json");
        Radio104128_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the saved list file; onCreate and onRestart pass 86400000 ms (24
     * hours), and onCreate passes 0 when a track-info dialog is being restored.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.action.LOAD", null, this, Radio104128_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104128_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Creates the adapter once and later only swaps its list, then scrolls to the saved listIndex.
     * A pending autoplay runs only if the service is stopped, or paused on another list; either
     * way the request is consumed. Example: with the service paused on this same list nothing
     * restarts.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio104128);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean canAutoplay = playlist.isSamePlaylist(servicePlaylist);
                boolean restartPlaying = audioService.isStopped();
                if (restartPlaying || (audioService.isPaused() && !canAutoplay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean canAutoplay = playlist.isSamePlaylist(servicePlaylist);
                boolean restartPlaying = audioService.isStopped();
                if (restartPlaying || (audioService.isPaused() && !canAutoplay)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * With textColor -1 the tint comes from the text color of the toolbar_theme attribute, and
     * stays as it was when the theme lacks it; any other value is used directly. The tint is then
     * applied to the play, pause and stop icons and the title and time texts.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColorOverride = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                textColor = toolbarColorOverride;
            }
        }
        else {
            toolbarColorOverride = textColor;
        }

        this.toolbarTextColor = toolbarColorOverride;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, resId), toolbarColorOverride);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColorOverride);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColorOverride);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged but still updates the tints.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by setRingtoneOrSound, and
     * pendingRingtoneType holds the list position. The pending pair is cleared afterwards whatever
     * the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * After the write-settings screen returns, a stored request is retried through
     * setRingtoneOrSound, which may still have to ask for storage access; if the permission is
     * still missing the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneOrSound(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog, title and refresh state,
     * and reads the autoplay extra on first creation only. It then builds the playlist directly or
     * starts a load, unless the manager is already busy, and finally sets the volume stream, loads
     * the ad and applies the toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio104128_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorId == -1) {
            themeColorId = AppInfo.getAppNameResId(this);
        }

        boolean restoringInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringInfoDialog = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Reading the extra only when there is no saved state keeps a rotation from replaying
            // the autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is loading or expanding, no new request is started; the activity waits
        // for its broadcasts.
        if (!Radio104128_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio104128_track_types, R.array.Radio104128_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // A pending or shown track-info dialog asks for a load with maximum age 0;
                // otherwise the limit is 86400000 ms, one day.
                startPlaylistLoad(showingTrackInfo || restoringInfoDialog ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio104128/radio_playlist_472738_260045_104128";
                // A list that needs no expansion is built synchronously from the four resource
                // arrays with repeat off and the stored shuffle mode.
                builder = builder.fromResources(this, R.array.Radio104128_track_files, R.array.Radio104128_track_titles, R.array.Radio104128_track_descriptions, R.array.Radio104128_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();

                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Chained assignment: both refreshPending and playlistExpandable get the result of
                // isExpandable.
                refreshPending =
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio104128_track_types, R.array.Radio104128_track_files);
            }
            if (Radio104128_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Controls the volume the user hears when pressing the hard volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad is loaded into the bottom layout here, and again in onDelayedAdLoad.
        AdHelper.loadAd(this, bottomLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded when a display is available.
            rotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, bottomLayout);
    }

    /**
     * Cancels a running lookup, drops the service reference and stops the blink loop before the
     * base class cleans up.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio104128_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the label "material".
     */
    @Override
    protected boolean isParentReachable() {
        boolean allowed = parentChecker.isReachable(this, "material");
        return allowed;
    }

    /**
     * One checker instance is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override
    public String[] getParentClassNamesArray() {
        String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Writes the state onCreate reads back under the same keys; the dialog's scroll offset is read
     * live from its scroll view only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saving on every pause keeps the list position current for the next refreshTrackList.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * For an expandable list, fetches again according to the manager's last stored status:
     * EXPANDED triggers a new expansion and SAVED a load limited to 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio104128_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Preference keys in the shared AUDIO_ACTIVITY_PREFS file.
     */
    static final String REPEAT_MODE = "REPEAT_MODE";
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String AUDIO_ACTIVITY_PREFS = "net.mivorio.dev260045.app472738.AudioActivity";
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Values 1 to 3 equal the context-menu groups for ringtone, notification and alarm, which
     * setRingtoneOrSound relies on when it uses the group as the request code.
     */
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reads the player type preference, binds the audio service with a START intent for player
     * type 3 unless already bound or binding, binds the cache service, registers the three
     * receivers with the local broadcast manager, and syncs the UI from any service already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        downloadMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheBound) {
            Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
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
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app472738.Radio104128.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Runs only while the service plays this list. The title is written only when titleView is
     * null, which playTrack and onStop arrange; the time text and buttons follow the service, and
     * the progress ticker is started while playing.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaybackOfPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setElapsedText(TimeFormatter.format(position));
                }
                else {
                    setElapsedText("0:00");
                }

                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressTicker, 1000);
                }
            }
            else {
                setElapsedText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, including a bind still pending, unregisters all
     * receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio104128_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistAsync();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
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

        // Clearing titleView makes the next syncPlaybackUi rewrite the title from the service.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Supplies the layout the base activity inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
