/*
 * Runs a radio track list screen. onCreate either builds the playlist from resource arrays or asks
 * the playlist manager service to load or expand it. onStart binds the audio and cache services
 * and registers three local receivers, and onStop undoes both. When the audio service connects,
 * the screen's list is reconciled with the one the service holds, so that both refer to one
 * Playlist object when they describe the same list. Playback commands go out as startService
 * intents. Updates come back through AudioServiceReceiver, which acts only while the service holds
 * this screen's list. Context menu actions go to the cache service, to SetRingtoneService after a
 * permission chain, or to a track info dialog filled by background tasks.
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
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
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
 * Radio screen listing the playlist tracks with play, pause and stop controls, a time display and
 * a track title. Playback runs in AudioService, bound from onStart to onStop. Loading, expanding
 * and saving the playlist are delegated to Radio225602_PlaylistManager. Results come back as local
 * broadcasts that are only received between onStart and onStop.
 */
public class Radio225602 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * A single static instance shared by every instance of this screen. Its only use here is
     * isParentReachable, which passes the activity and the key "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    // Context menu group ids; the sound groups double as permission request codes.
    private static final int CONTEXT_ITEM_GROUP_RINGTONE = 1;
    /**
     * The notification and alarm groups follow the same pattern as the ringtone group: the group
     * id is both the menu group and the request code that onRequestPermissionsResult switches on.
     */
    private static final int CONTEXT_ITEM_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ITEM_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_ITEM_GROUP_SHARE = 4;
    /**
     * Selecting this group stores the item in pendingItem and shows dialog 3, whose prepare step
     * starts the metadata fetch.
     */
    private static final int CONTEXT_ITEM_GROUP_TRACK_INFO = 6;
    /**
     * The download group builds a PendingIntent that plays the track once the cache service
     * finishes downloading it. The cache group only downloads.
     */
    private static final int CONTEXT_ITEM_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_ITEM_GROUP_CACHE = 12;
    private static final int CONTEXT_ITEM_GROUP_UNCACHE = 13;
    /**
     * START and PLAY fall through to the same case in onContextItemSelected, and both call
     * playTrack with the row position.
     */
    private static final int CONTEXT_ITEM_GROUP_START = 14;
    private static final int CONTEXT_ITEM_GROUP_PLAY = 15;
    private static final int CONTEXT_ITEM_GROUP_PAUSE = 16;
    private static final int CONTEXT_ITEM_GROUP_STOP = 17;
    /**
     * RESET, PAUSE and STOP act only when the chosen row is the current track of a list that the
     * service also holds.
     */
    private static final int CONTEXT_ITEM_GROUP_RESET = 18;
    private static final int CONTEXT_ITEM_GROUP_DELETE = 19;

    /**
     * Set in audioServiceConnection and cleared in onDestroy. Code that reaches through it checks
     * for null directly or goes through isPlaylistPlaying, which returns false without a service.
     */
    private AudioService audioService;
    /**
     * All four flags start true. Each one decides both whether onCreateItemContextMenu adds its
     * entry and whether onContextItemSelected acts on that entry.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu. When true, the toolbar share item is pinned as an always-shown
     * action with an icon; otherwise the item is removed from the menu.
     */
    private boolean shareVisible = true;

    /**
     * Obtained in onCreate so that it exists before onStart registers the receivers, and onStop
     * unregisters them through the same manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receiver fields are non-null exactly while registered. onStart creates them only
     * when they are null, which prevents a second registration, and onStop unregisters them and
     * sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Non-null once cacheServiceConnection has connected. While it is null, the cache actions in
     * onContextItemSelected fall back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set in onCreate from Playlist.isExpandable or restored from the saved state. It decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. While it is true, the first track plays once both a playlist and a
     * service exist, and it is cleared again at that point.
     */
    private boolean autoPlayFirst;
    /**
     * Flipped on every blink tick. A true value means the next tick shows the time view, and a
     * false value means it hides it.
     */
    private boolean blinkState = false;
    /**
     * True from showTrackInfo until the track info dialog is confirmed or cancelled.
     * onPrepareDialog fills dialog 2 only while it is true, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Held only while needRefreshAction keeps the refresh item in the menu. The spinner methods
     * expand or collapse it, and treat null as "menu not built yet".
     */
    private MenuItem refreshMenuItem;
    /**
     * Set for expandable playlists. onCreateOptionsMenu keeps the refresh item only when this is
     * true, and it survives recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request that arrived before the menu existed. onCreateOptionsMenu starts
     * the spinner when it sees this flag, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean progressVisible;
    /**
     * isNewHtml compares an item's uri against this value, and a match makes a live stream skip
     * the network fetch and show empty stream info. Saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Inflated once when dialog 2 is created. It is filled on every prepare, and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Restored into the description scroll view by a posted scrollTo once the description is
     * shown. Only written into the saved state while the dialog is showing.
     */
    private int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the content of dialog 2. showTrackInfo writes them, they
     * survive recreation, and a null or empty value hides that section with its heading and
     * divider line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch. Cancelling dialog 3 or destroying the activity cancels it with
     * interruption allowed, and showTrackInfo drops it once a result arrives.
     */
    private TrackInfoTask metadataTask;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable under "GettingTrackInfo",
     * and a restored value makes onCreate load the playlist with a zero max age.
     */
    private AudioItem pendingItem;
    /**
     * The list this screen shows. When the service already holds a list that isSamePlaylist
     * reports as the same, the service's own object replaces this one so both sides share index
     * and state.
     */
    private Playlist playlist;
    /**
     * Built with no looper argument, so it is bound to the thread that constructs the activity.
     * Task callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by resetSeekAndTime and set to null in onStop. While it is null, progress
     * updates only rewrite the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Also set to null by playTrack and onStop. updateNowPlayingUi rewrites the title only while
     * this field is null, so clearing it forces a fresh title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means not yet set, and onCreate fills it in that case. The share actions pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int themeColor = -1;

    /**
     * Together with pendingSoundType, this holds a sound request that is waiting for a permission,
     * and -1 in either field means none. pendingSoundType actually carries the playlist index of
     * the track. Every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * The tint applyToolbarColor puts on the play, pause and stop icons and on both text views. It
     * keeps this initial value until a theme color or a swatch color is found.
     */
    private int currentColor = 0xdfffffff;
    
    /**
     * Created on first use and then reused, so each new message replaces the text of the same
     * Toast before it is shown again.
     */
    private Toast toast = null;

    /**
     * serviceBound becomes true on connection. serviceBindRequested becomes true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra on a fresh start, with -1 meaning
     * none. Whichever of onServiceConnected or updateList first runs with both a playlist and a
     * service consumes it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder wraps the service in a reference. If that reference yields null,
            // audioService stays null, and the checks below skip the playlist reconciliation.
            ServiceBinder sb = (ServiceBinder) binder;
            Radio225602.this.audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the buttons and time show at once if the
            // service is already playing this list.
            updateNowPlayingUi();
            // A service that is paused on this list gets the blinking time display again after a
            // rebind, because onStop never stopped the timer.
            if (audioService != null && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (Radio225602.this.blinkTimer != null)
                    Radio225602.this.blinkTimer.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service list counts as nothing to match, so the else branch
                // hands this screen's list to the service instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    boolean sameFile = playlist.isSamePlaylist(servicePlaylist);
                    if (sameFile)
                    {
                        // Adopting the service's object means that index and player-state changes
                        // the service makes are visible to this screen and its adapter without
                        // copying.
                        playlist = servicePlaylist;
                        // Every path in this class that hands a playlist to the service also sets
                        // playerType to 3, and the intents send PLAYER_TYPE 3. Keep them
                        // in step.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Switch to new playlist object if necessary
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Auto-start is switched off so that handing over the list does not begin
                    // playback by itself. Only the auto-play checks below start a track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over autoPlayFirst. Both are
                // cleared after playing, so a later rebind does not play again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * The cache connection is independent of the audio one. A failed bindService in onStart leaves
     * cacheBound false, so onStop does not unbind it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;
            // Runs on each connection, so every onStart selects "audio_cache.dat" first and then
            // passes "Radio225602_cache.dat" to mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio225602_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
        }
    };

    /**
     * The tick alternates the time view between visible and invisible. The timer is started when
     * playback pauses, and stopBlink or onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    // INVISIBLE rather than GONE keeps the view's space in the layout, so the
                    // control row does not shift on each blink.
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second for the position. It re-posts itself only while isPlaying is
     * true, so pausing, stopping or losing the service ends the loop after one more tick.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seek = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the text falls back to
                    // "0:00" instead of formatting the -1.
                    if (seek != -1)
                    {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormatter.format(seek));
                    }
                    else
                    {
                        seekBar.setProgress(seek);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // With a seek bar, the next tick is posted on the bar. Without one, it is
                        // posted on the time view, which setCurrentTimeText has just looked up.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int seek = audioService.getPosition();
                    if (seek != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(seek));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service holds a list that isSamePlaylist reports
            // as this one. That keeps another screen's playback from changing these controls.
            if (!isPlaylistPlaying())
                return;

            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Enum.valueOf throws for an
                // unknown name or a null.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the pause button, stops any blinking and resets the time to
                // "0:00" before the new track reports a position.
                case Preparing:
                {
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    stopBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                }
                case Stopped:
                {
                    resetSeekAndTime();
                    updatePlayButtons(false);
                    stopBlink();
                    // The title is cleared on stop unless it is the no_track placeholder. For
                    // example, a stop while "Song A" is showing leaves an empty title line.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                }
                case Playing:
                {
                    // Playing goes through updateNowPlayingUi, which also restarts the one-second
                    // progress polling.
                    updateNowPlayingUi();
                    updatePlayButtons(true);
                    stopBlink();
                    break;
                }
                case Paused:
                {
                    updatePlayButtons(false);
                    // Paused leaves the last position on screen and starts the blink so the frozen
                    // time flashes.
                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;
                }
                default:
                    break;
                }

                // Every state change redraws the whole list so each row can reflect the service's
                // current track and state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0, which resets both the bar and the
                    // text.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string. While the service is stopped
                // and the title is real text, a new text is blanked. For example, statusText "Song
                // A" with incoming "Song B" gives "".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");
                // An ERROR broadcast with no message leaves the current title as it is.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old list before it is replaced. It is true when the service
                // holds no list or holds one that isSamePlaylist reports as the screen's current
                // list.
                boolean matchesExisting = false;
                if (audioService != null)
                {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    if (otherPlaylist == null || otherPlaylist.isSamePlaylist(playlist))
                    {
                        matchesExisting = true;
                    }
                }

                // A loaded list always gets repeat OFF. The shuffle mode comes from
                // getPlaylistMode, which checks the stored preference before either list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands its result through its static current playlist, not through
                // the broadcast intent.
                Playlist newPlaylist = Radio225602_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before updateList so that the current index carried over from
                    // the service is in place when the list is drawn and the auto-play checks run.
                    syncPlaylistWithService(playlist);
                    updateList();
                    // The freshly loaded list is written back through the manager right away.
                    savePlaylist();

                    if (matchesExisting)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // As in onServiceConnected, a service paused on this list restarts the blink
                    // after the list is swapped.
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (Radio225602.this.blinkTimer != null)
                                Radio225602.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt by expanding it from the resource
                // arrays. That raises PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED but without savePlaylist, since the expand request
                // already asks the manager to save afterwards. The spinner stops even when no list
                // came back.
                boolean matchesExisting = false;
                if (audioService != null)
                {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    if (otherPlaylist == null || otherPlaylist.isSamePlaylist(playlist))
                    {
                        matchesExisting = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio225602_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateList();

                    if (matchesExisting)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local shadows the statusText field, so the title line is not touched.
                // PlaylistStatus.valueOf throws for a name it does not know.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        // Only an expand failure needs the spinner stopped. Load and save failures
                        // take no action here.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share line for one item. For example, title "T" with artist "A", no album and
     * year "Y" gives "T (A, Y)". With only a year it gives "T (Y)", and with no extras it gives
     * just "T". A downloadable item gets " " and its uri appended.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";

                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album; if (hasYear) text += ", " + year;
                        }
                        else
                        {
                            if (hasYear) text += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            text += album; if (hasYear) text += ", " + year;
                        }
                        else
                        {
                            if (hasYear) text += year;
                        }
                    }

                    text += ")";
                }
                else
                    text = title;

                if (item.isDownloadable())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {
                // An item without a title falls back to its uri, and a null item leaves an empty
                // string. Either way the result is wrapped by the listening_to format below.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    private void setTrackTitle(String text)
    {
        // The text is stored before the view lookup, so it is still saved and restorable when the
        // title view does not exist yet.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String description)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(description);
    }

    private void playTrack(int index)
    {
        // The index is set on the list even when nothing can be sent, so a missing adapter item or
        // a missing service still moves the current track.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter rather than the list. The two can differ only in the
        // moment before an adapter's playlist is swapped.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updateNowPlayingUi fetch the new track's title from
            // the service, since it sets the title only while this field is null.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;
                // When not yet bound, the same play intent is used to bind. onServiceConnected
                // then updates the UI once the connection arrives.
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // RecyclerView reports -1 for a position that no longer exists, so negative positions are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName()
    {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The menu item id is set to the row position, and onContextItemSelected reads it back as
        // the track index. Entries are added only for a valid index.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires a phone radio. hasTelephony treats a missing
            // TelephonyManager as having one.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(CONTEXT_ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(CONTEXT_ITEM_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(CONTEXT_ITEM_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(CONTEXT_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void syncPlaylistWithService(Playlist playlist)
    {
        // The parameter shadows the playlist field. The equality check below compares the service
        // list with the field, while the index carry-over works on the parameter.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list equals the screen's current list, the index carry-over
                // is skipped, but the player state is still copied and the list is still handed
                // over.
                if (!servicePlaylist.isEqualTo((Object) this.playlist))
                {
                    // A service holding an unrelated list keeps it. The method returns before the
                    // hand-over, so another screen's playback is not replaced.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item being
                    // played. Otherwise the new list is searched by item, then by uri. For
                    // example, service index -1 with the current item at position 6 in the new
                    // list gives 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = playlist.indexOf(current);
                            if (index == -1)
                                index = playlist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index not found in the new list stays -1 and fails isValidIndex, so the
                    // list keeps its own current index.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist. The scroll position comes from
     * "listIndex", written by savePlaybackState, default 0. Auto-play happens only while the
     * service is stopped, or paused on another playlist. autoPlayTrack is consumed whether or
     * not it played, and autoPlayFirst is cleared whenever a playlist and service exist.
     */
    private void updateList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The activity serves as all three listeners: item clicks, context menus and the
                // constructor's first argument.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio225602));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Restores the scroll position that savePlaybackState wrote on the last pause or
                // before a refresh.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    // isSamePlaylist receives the service's list, which may be null. For example,
                    // a service paused on this same list yields matchesExisting true, so nothing
                    // auto-plays and the user's paused track is kept.
                    boolean matchesExisting = playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean playable = audioService.isStopped()
                            || (audioService.isPaused() && !matchesExisting);
                    if (playable)
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (autoPlayFirst)
                {
                    boolean matchesExisting = playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean playable = audioService.isStopped()
                            || (audioService.isPaused() && !matchesExisting);
                    if (playable)
                    {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio225602_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the "material" key to the shared helper. Its answer comes from
        // MivorioActivity.ParentChecker.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        // The parent class names come from a string array resource, not from code.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named preference file, separate from the activity's own getPreferences file. Shuffle
        // and repeat modes live here, while scroll position and player state live in the other
        // file.
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        // The stored preference comes first, then the screen list, then the service, then
        // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw. A list
        // whose shuffleMode is null makes this return null.
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
    {
        // Both lists are updated because the screen and the service may hold different objects.
        // commit writes the preference synchronously.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            Editor editor = prefs.edit();
            if (editor != null)
            {
                // mode.name() needs a non-null mode. The callers in this class pass one of the
                // enum constants.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null to change the mode silently, while the shuffle button passes a
        // message for the toast.
        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        // The service receives the mode through its setter, and the screen list receives it
        // through its field. Both are set because they can be separate objects.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1, which means no fully visible row or an empty list, is stored as 0, so updateList
            // scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // Player state and current track are written only when a list exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the timer and forces the time view visible so it is not left hidden mid-blink; needs
     * both objects.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True whenever the service holds a list that isSamePlaylist reports as this one, whether
        // that list is playing, paused or stopped.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    private boolean isCachedFileOk(String path)
    {
        // Requires a bound cache service and a non-empty path, then checks that the mapped cache
        // file exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private boolean canWriteSettings()
    {
        // Android 6.0 and later need the runtime write-settings grant. Older versions always allow
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Devices whose phone type is NONE have no phone radio and cannot take a ringtone. A
        // missing manager is treated as a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // With the menu item available the spinner starts now, and any pending request is
            // cleared. Without it the request is remembered in progressVisible.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        }
        else
            progressVisible = true;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always clears the pending flag, even when there is no menu item to collapse.
        progressVisible = false;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.action.SAVE", null, this, Radio225602_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio225602_playlist.json");
        // The list itself goes through the manager's static current playlist, set before the
        // service starts. The intent carries only the file name.
        Radio225602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.action.LOAD", null, this, Radio225602_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio225602_playlist.json");
        // onCreate passes 0 when track info is showing or being fetched, and otherwise
        // 60*60*24*1000 = 86,400,000 ms. onRestart passes the same 86,400,000.
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Uses the application context for the intent. The manager rebuilds the tracks from the
        // four resource array ids and saves the result.
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio225602_PlaylistManager.class);
        int filesId = R.array.Radio225602_track_files;
        int titlesId = R.array.Radio225602_track_titles;
        int descriptionsId = R.array.Radio225602_track_descriptions;
        int typesId = R.array.Radio225602_track_types;
        String folder = "Radio225602";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The path, id and source match what onCreate uses for the list built from resources.
        builder.path = folder + "/" + "radio_playlist_472738_260045_225602";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();
        // An empty built list is parked as the manager's current playlist before the expand
        // request starts.
        Radio225602_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio225602_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void updatePlayButtons(boolean playing)
    {
        // Pause shows only when playing and the service holds this list. For example, the service
        // playing another screen's list leaves the play button visible here.
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void resetSeekAndTime()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                // The title is rewritten only when the cached view was cleared by playTrack or
                // onStop. Otherwise the receivers keep it current.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seek = audioService.getPosition();
                // A position of -1 shows "0:00" instead of a formatted value.
                setCurrentTimeText(seek != -1 ? TimeFormatter.format(seek) : "0:00");

                if (audioService.isPlaying())
                {
                    // Starts the one-second polling loop that progressRunnable keeps alive while
                    // playing.
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // Runs for any service that holds this list, so the buttons match even when nothing is
            // active.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void applyToolbarColor(int toolbarColor)
    {
        int backgroundColor = toolbarColor;

        // -1 means "use the theme". The text color of the toolbar theme becomes the tint. If the
        // theme attribute is missing, currentColor keeps its previous value.
        if (toolbarColor == -1)
        {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                backgroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
                currentColor = backgroundColor;
            }
        }
        else
            currentColor = backgroundColor;

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(currentColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(currentColor);

        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio225602_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The control layout is chosen at run time. NO_ID leaves the inflated root with the id
            // it has in radio_controls.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button gets the activity as its click listener. A button missing from the layout is
        // skipped.
        if (playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            this.playButton.setOnClickListener(this);
        if (pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        if (stopButton == null)
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            this.stopButton.setOnClickListener(this);

        // audio_main must contain R.id.recycler. It is used here and in onClick, playTrack and the
        // receivers without a null check.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        
        if (this.themeColor == -1)
            this.themeColor = AppInfo.getAppNameResId(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a fetch was cut short. It makes the load below ask for
            // a fresh list with max age 0.
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service reports a new one.
            if (this.statusText != null)
                setTrackTitle(this.statusText);

            this.progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent for parameters
        Intent intent = getIntent();
        // Read only on a fresh launch, so rotating the screen does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is already loading or expanding, no second request starts. Its
        // broadcast later delivers the list to the receiver registered in onStart.
        if (!Radio225602_PlaylistManager.isLoadingOrExpanding(this))
        {
            boolean hasSaved = Playlist.isExpandable(this,
                    R.array.Radio225602_track_types,
                    R.array.Radio225602_track_files);
            this.playlistExpandable = hasSaved;
            if (hasSaved)
            {
                this.needRefreshAction = true;
                // For example, with no track info pending, the load accepts a saved file up to
                // 60*60*24*1000 = 86,400,000 ms old. A missing or rejected file leads to
                // PLAYLIST_NOT_LOADED and then an expand.
                loadPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0 : 60L * 60 * 24 * 1000);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio225602" + "/" + "radio_playlist_472738_260045_225602";
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, and updateList shows it at once. The service is normally not bound yet,
                // so auto-play waits for onServiceConnected.
                builder = builder.fromResources(this, R.array.Radio225602_track_files, R.array.Radio225602_track_titles, R.array.Radio225602_track_descriptions, R.array.Radio225602_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                this.playlist = builder.build();
                updateList();
            }
        }
        else
        {
            if (savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio225602_track_types, R.array.Radio225602_track_files);
            if (Radio225602_PlaylistManager.isExpanding(this))
            {
                // Starts the spinner only for an expand in progress. A plain load shows no
                // spinner.
                startRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Applies the theme default first. onToolbarSwatchReady later replaces it with the swatch
        // color.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this list to the service before sending the intent, so pressing play
                // takes over from whatever list the service held.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Sends the list's current index, which may be -1 when none is set, or 0 when
                // there is no list.
                intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service holds this list, it moves to the previous track. Otherwise only the
            // local current index moves and the rows redraw, without playing anything.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // MANUAL tells the list that the user asked for the step.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL, including a null one, switches to SEQUENTIAL. Only
            // SEQUENTIAL switches to SHUFFLE.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // A missing list or repeat mode counts as OFF. Each press cycles OFF, ONE_TRACK,
            // ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void applySoundPermission(int requestCode, int index)
    {
        // The request is recorded first, so that the dialog listeners, onRequestPermissionsResult
        // and onActivityResult can find it later.
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = index;
        // 0 is PackageManager.PERMISSION_GRANTED. Storage write access is needed before the track
        // can be set as a sound.
        boolean isWriteExternalStoragePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0;
        if (!isWriteExternalStoragePermissionGranted)
        {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale)
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingRequestCode, which is the
                                // menu group constant, so onRequestPermissionsResult can map it
                                // back to a sound type.
                                ActivityCompat.requestPermissions(Radio225602.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The same listener serves the Cancel button, so anything but OK
                                // drops the pending request.
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                show(message, onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // With the permission already granted, the sound is set at once and the pending
            // request is cleared.
            switch (requestCode)
            {
                case CONTEXT_ITEM_GROUP_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_ITEM_GROUP_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ITEM_GROUP_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        // Records the request so onActivityResult can resume it after the system settings screen
        // returns with request code 50.
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package. The result arrives in
                        // onActivityResult.
                        intent.setData(Uri.parse("package:" + "net.mivorio.dev260045.app472738"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        show(message, onClickListener, onCancelListener);
    }

    private void setAsSound(int index, int soundType)
    {
        // Each check runs in turn, and a failing one shows its own toast: storage mounted, list
        // present, index valid, not a live stream, and for ringtones a phone radio.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Notification and alarm sounds are allowed without a phone radio. Only
                        // ringtones need one.
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            // The service receives the item and the list's folder and works out
                            // the file itself.
                            i.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(i);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String s = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    }
                    
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String s = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Each caller in this class passes one of the three RingtoneManager types. Any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case CONTEXT_ITEM_GROUP_RINGTONE:
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // pendingSoundType holds the track index saved by applySoundPermission.
                setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case CONTEXT_ITEM_GROUP_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case CONTEXT_ITEM_GROUP_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared on every path, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Dialog 2 is built once and the activity keeps it. The inflated view is held so
                // each prepare call can refill it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both ways of closing the dialog clear showingTrackInfo, so it is not
                        // reshown on recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling with no task running does nothing. Otherwise the task is
                        // interrupted, and removeDialog makes the next showDialog(3) build a fresh
                        // dialog.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id)
        {
            case 2:
            {
                // Runs on every showDialog(2) and refills the view from the saved fields. While
                // showingTrackInfo is false, the view keeps its old contents.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                textView.setText(trackInfoTitle);
                            else
                                textView.setText(getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // The artist, album, year, shoutcast and description blocks each show
                        // their heading, divider and text only for a non-empty value, and hide all
                        // three otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView2 = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView2 != null)
                                {
                                    // The scroll is posted so that it runs after the new text has
                                    // been laid out.
                                    scrollView2.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView2.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3:
            {
                // Preparing dialog 3 is what starts the fetch, so each showDialog(3) with a
                // pending item launches one task.
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A uri that is null, or equal to lastBadHtml, skips the network task and
                        // shows the dialog with empty stream info.
                        if (isNewHtml(item.uri))
                        {
                            this.pendingItem = item;
                            // Radio225602$15 and Radio225602$16 are given the activity and item as
                            // the task callbacks.
                            StreamInfoTask.DialogCallback callback = new Radio225602$15(this, item);
                            final StreamInfoTask newTask = new StreamInfoTask(callback);
                            this.metadataTask = newTask;
                            newTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        this.pendingItem = item;
                        TrackInfoCallback callback = new Radio225602$16(this, item);
                        if (item.isAsset())
                        {
                            final AssetInfoTask newTask = new AssetInfoTask(callback);
                            this.metadataTask = newTask;
                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the list's folder when one is set.
                                // For example, folder "Radio225602" and uri "a.mp3" open
                                // "Radio225602/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                final AssetFileDescriptor afd = getAssets().openFd(fileName);
                                newTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                
                                // An asset that cannot be opened clears the pending fetch and
                                // reports through Radio225602$17 on the handler.
                                this.metadataTask = null;
                                this.pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio225602$17(this, item));
                                }
                            }
                        }
                        else
                        {
                            final FileInfoTask newTask = new FileInfoTask(callback);
                            this.metadataTask = newTask;
                            newTask.execute(new String[] { item.uri });
                        }
                    }
                    // Leaves the switch, so the handler post below runs only when there was no
                    // pending item.
                    break;
                }

                // With no pending item, no task starts and Radio225602$18 is posted to the handler
                // instead.
                if (handler != null)
                    handler.post(new Radio225602$18(this));

                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // Checks the grant again, because the user may have returned from settings without
                // granting it. The request is retried only when both pending values are still set.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingSoundType != -1)
                    {
                        applySoundPermission(pendingRequestCode, pendingSoundType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void showTrackInfo(final AudioItem item, final StreamInfo si)
    {
        // The task and pending item are cleared on the calling thread, and the dialog work is
        // posted to the handler.
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    StreamInfo streamInfo = si;
                    // The empty instance is compared by identity. Anything else counts as real
                    // stream info.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        String streamTitle = streamInfo.getSongTitle();
                        // For example, item title "Station" with song title "Song" gives
                        // "Station", two line separators, then "Song".
                        if (streamTitle.length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamTitle;
                        else
                            trackInfoTitle = item.title;

                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path clears artist, album and year, so dialog 2 hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The fields are set before showDialog(2), so onPrepareDialog reads the new
                    // values.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The track-info callbacks clear the task, reset the scroll and drop the pending item here.
    void updateWindowLocks()
    {
        metadataTask = null;
    }

    void setPlayerText()
    {
        trackInfoScrollY = 0;
    }

    void disableFlipping()
    {
        pendingItem = null;
    }

    private boolean isNewHtml(String content)
    {
        // Null content counts as not new. For example, a uri equal to the last stored value
        // returns false.
        return content != null && !content.equals(this.lastBadHtml);
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // The first call creates a short Toast with empty text. Later calls change the text of
            // the same Toast and show it again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void show(String message, DialogInterface.OnClickListener onClickListener, OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, onClickListener);
        // Both buttons share one listener, which tells them apart by the which argument. Unlike
        // dialogs 2 and 3, this dialog is not managed through showDialog.
        alert.setNegativeButton(android.R.string.cancel, onClickListener);
        alert.setOnCancelListener(onCancelListener);
        alert.create().show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            // When shareVisible is true, the item is pinned as an always-shown action with a share
            // icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // The refresh item is kept only for expandable lists. A spinner requested before the
            // menu existed starts now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String text = "";
                // With an active service, the share text comes from the service's now-playing
                // text, whichever list that text belongs to. The no_track placeholder counts as no
                // text.
                if (audioService != null && audioService.isActive())
                {
                    text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, text);
                    else
                        text = "";

                    AudioItem item2 = audioService.getCurrentItem();
                    // A downloadable track adds its uri after the text, with a space when text is
                    // present.
                    if (item2 != null && item2.isDownloadable())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With no active service, the list's current item is formatted by
                    // buildNowPlayingText instead.
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                }

                // An empty text falls back to the listening_to line with the app name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                break;
            }

            case R.id.repeat_mode_all:
            {
                // The repeat items act only with a list. Without one they are passed to the
                // superclass.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // The shuffle items change the mode but still report unhandled, so the superclass
                // sees them as well.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first, so that updateList can restore it when the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.goto_current_track:
            {
                // Scrolls only when the service holds this list and is active. The current row is
                // placed at the top with offset 0.
                if (isPlaylistPlaying() && audioService.isActive() && layoutManager != null)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }
        if (!handled)
        {
            // Unhandled items go to the superclass, whose result is returned.
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int index = item.getItemId();
        int groupId;
        // An item id of -1 cannot be a row position, so the superclass handles it.
        if (index != -1)
        {
            groupId = item.getGroupId();
            switch (groupId)
            {
                case CONTEXT_ITEM_GROUP_CACHE:
                    {
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(index);
                            
                            // Only downloadable items that are not live streams are cached. A
                            // bound service gets a direct call. Otherwise a DOWNLOAD intent with
                            // AUTOPLAY false starts the cache service.
                            if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item2.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item2.uri);
                                    intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }

                case CONTEXT_ITEM_GROUP_UNCACHE:
                    {
                        // Cancelling a download needs the bound cache service. Without it nothing
                        // happens.
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null)
                            {
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                        break;
                    }
                case CONTEXT_ITEM_GROUP_START:
                case CONTEXT_ITEM_GROUP_PLAY:
                    {
                        playTrack(index);

                        getEventName();
                        getActivityTitleForAnalytics();
                        
                        break;
                    }
                case CONTEXT_ITEM_GROUP_DOWNLOAD:
                    {
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(index);
                            // Same item filter as the cache action, but playback is set up to
                            // follow the download.
                            if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                            {
                                // PendingIntents with equal intents and equal request codes
                                // resolve to the same object. A fresh code each time keeps each
                                // download's play intent separate.
                                int requestCode = RequestCodes.next();

                                Playlist playlist2 = playlist;
                                String title = item2.title;

                                final Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", index);
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);

                                if (playlist2 != null)
                                {
                                    // The play intent carries the list id, the manager's action
                                    // prefix, the title and a nested PendingIntent that reloads
                                    // the saved list. This lets the service rebuild the list
                                    // before playing the index.
                                    autoPlayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", playlist2.id);
                                }

                                String actionPrefix = Radio225602_PlaylistManager.getActionPrefix();
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

                                if (title != null && !title.isEmpty())
                                    autoPlayIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);

                                Intent loadIntent = Radio225602_PlaylistManager.createLoadIntent(this, "Radio225602_playlist.json");
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                // A null PendingIntent shows an error and leaves the case without
                                // starting the download.
                                if (pendingIntent == null)
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break;
                                }

                                if (audioCacheService != null)
                                {
                                    // With the cache service bound, startDownload receives the
                                    // play intent. Otherwise the same intent rides in a DOWNLOAD
                                    // request with AUTOPLAY true.
                                    audioCacheService.startDownload(item2.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item2.uri);
                                    intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    }
                case CONTEXT_ITEM_GROUP_DELETE:
                    {
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // A bound service deletes the cached file directly. Otherwise
                                    // a DELETE intent starts the cache service.
                                    audioCacheService.deleteCachedFile(item2.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", item2.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                case CONTEXT_ITEM_GROUP_RESET:
                    {
                        boolean changed = false;
                        
                        if (audioService != null && playlist != null)
                        {
                            Playlist playbackPlaylist = audioService.getPlaylist();
                            boolean matchesExisting = playlist.isSamePlaylist(playbackPlaylist);
                            // For the current track of the list the service holds, playback is
                            // reset and the saved progress cleared. For any other row, only the
                            // saved progress is cleared, which needs the cache service.
                            if (matchesExisting && playlist.isCurrentIndex(index))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPlayback();

                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getUrl(index), 0);
                                changed = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                                changed = true;
                            }

                            // The rows are redrawn only when something changed, so they show the
                            // reset progress.
                            if (changed)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                case CONTEXT_ITEM_GROUP_PAUSE:
                    {
                        if (audioService != null && playlist != null)
                        {
                            Playlist playbackPlaylist = audioService.getPlaylist();
                            boolean matchesExisting = playlist.isSamePlaylist(playbackPlaylist);
                            // Pause and Stop act only on the current track of the service's
                            // matching list. Other rows ignore them.
                            if (matchesExisting && playlist.isCurrentIndex(index))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    }
                case CONTEXT_ITEM_GROUP_STOP:
                    {
                        if (audioService != null && playlist != null)
                        {
                            Playlist playbackPlaylist = audioService.getPlaylist();
                            boolean matchesExisting = playlist.isSamePlaylist(playbackPlaylist);
                            if (matchesExisting && playlist.isCurrentIndex(index))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    }
                case CONTEXT_ITEM_GROUP_TRACK_INFO:
                    {
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null)
                            {
                                item2.type.isLiveStream();
                                
                                // showDialog(3) leads to onPrepareDialog, which reads pendingItem
                                // and starts the fetch.
                                pendingItem = item2;
                                showDialog(3);
                            }
                        }
                        break;
                    }
                case CONTEXT_ITEM_GROUP_RINGTONE:
                    {
                        if (ringtoneAllowed)
                        {
                            // The settings grant is checked first. Without it, the system settings
                            // screen comes first, and onActivityResult then continues to the
                            // storage check.
                            boolean canWrite = canWriteSettings();
                            if (canWrite)
                                applySoundPermission(CONTEXT_ITEM_GROUP_RINGTONE, index);
                            else
                                requestWriteSettingsPermission(CONTEXT_ITEM_GROUP_RINGTONE, index);
                        }
                        break;
                    }
                case CONTEXT_ITEM_GROUP_NOTIFICATION_SOUND:
                    {
                        if (notificationAllowed)
                        {
                            boolean canWrite = canWriteSettings();
                            if (canWrite)
                                applySoundPermission(CONTEXT_ITEM_GROUP_NOTIFICATION_SOUND, index);
                            else
                                requestWriteSettingsPermission(CONTEXT_ITEM_GROUP_NOTIFICATION_SOUND, index);
                        }
                        break;
                    }
                case CONTEXT_ITEM_GROUP_ALARM_SOUND:
                    {
                        if (alarmAllowed)
                        {
                            boolean canWrite = canWriteSettings();
                            if (canWrite)
                                applySoundPermission(CONTEXT_ITEM_GROUP_ALARM_SOUND, index);
                            else
                                requestWriteSettingsPermission(CONTEXT_ITEM_GROUP_ALARM_SOUND, index);
                        }
                        break;
                    }
                case CONTEXT_ITEM_GROUP_SHARE:
                    {
                        if (shareAllowed)
                        {
                            Intent share = null;
                            if (playlist != null)
                            {
                                AudioItem item2 = playlist.getItem(index);
                                if (item2 != null)
                                {
                                    // A missing item or list shows a toast and sends nothing.
                                    // Otherwise the item is formatted and shared as plain text.
                                    String text = buildNowPlayingText(item2);

                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                                    share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            if (share != null)
                                startActivity(share);
                        }
                        break;
                    }
                default:
                    {
                        handled = super.onContextItemSelected(item);
                        break;
                    }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor)
    {
        // A background of -1 means none, which leaves the control row's background unchanged. The
        // text tint is applied either way, and -1 there means the theme default.
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds only when neither a connection nor a pending request exists. serviceBindRequested
        // is reset only in onStop.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheBound)
        {
            Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound takes bindService's return value, so a failed bind is not unbound later.
            cacheBound = bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Each filter adds CATEGORY_DEFAULT. The null checks on the receivers keep a second
            // onStart from registering them twice.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app472738.Radio225602.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Set player state of UI
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio225602_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Unbinds whenever a binding was requested or connected; the flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the views are looked up again after restart. A null title view also makes the
        // next updateNowPlayingUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;

        // The menu item may go away while stopped, so the spinner and its pending flag are
        // cleared.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // Interrupts a running fetch so its callback does not act on a destroyed activity. The
        // blink timer is stopped for the same reason.
        if (this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Each pause stores the scroll position, player state and current track for updateList and
        // later launches.
        savePlaybackState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending item is saved only when present. onCreate reads a missing key as null.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view, and written only while the dialog is
        // showing. On restore a missing key reads as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed. The manager's last status picks whether to expand
        // again or to reload with the same one-day age limit as onCreate.
        if (this.playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Radio225602_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(60 * 60 * 24 * 1000);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the ad into the same layout that onCreate used.
        AdHelper.loadAd(this, layout);
    }
}
