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

public class Radio104222 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether this activity can reach its
     * parent under the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; because binding is
     * asynchronous, the playback paths below check it for null before using it.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered with the local broadcast manager in onStart
     * and unregistered and nulled in onStop, so a null field means that receiver is not registered
     * and onStart will register it.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the cache binder in onServiceConnected of cacheConnection; used by the context
     * menu cache actions and by CacheSyncTask, which both fall back to intents or skip work when
     * it is null.
     */
    private AudioCacheService cacheService;
    private CacheHelper cacheBinding;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; onStop
     * unbinds cacheConnection only while it is true, and onStart rebinds only while it is false.
     */
    private boolean cacheBound;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has not been built or
     * the refresh action was removed; the spinner helpers treat null as "start later".
     */
    private MenuItem refreshMenuItem;
    /**
     * The activity's own playlist; replaced whenever PlaylistManager reports a load or expand, and
     * compared with the service's playlist through isSamePlaylist to decide whether controls and
     * state broadcasts apply to this screen.
     */
    private Playlist playlist;
    /**
     * Position to start once both a playlist and the service exist; -1 means none. Read from the
     * launching intent only on a fresh start, and reset to -1 once onServiceConnected or
     * populateList has acted on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of position 0 under the same conditions as autoPlayTrack; autoPlayTrack
     * wins when both are set, and both paths clear this flag.
     */
    private boolean autoPlayFirst;
    /**
     * Last text put into the track title view by setStatusText; kept so it survives recreation
     * through the "StatusText" key and so the Stopped and NOW_PLAYING_TEXT_CHANGED handlers can
     * compare against the "no track" string.
     */
    private String statusText;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it finds this set, and it is saved across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item or
     * removes it.
     */
    private boolean needRefreshAction;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position of a sound assignment
     * waiting on a permission; -1 in both means nothing is pending. They carry the request across
     * the write-settings screen and the storage permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One toast created lazily by showToast and reused, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending,
     * and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; cleared by its OK button
     * or cancel, saved across recreation, and used in onCreate to load the playlist with a zero
     * max age.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled and cleared in onStop so a running reconciliation does not outlive the cache
     * binding.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Text for the track info dialog, filled by setTrackInfoFields, written to and read back from
     * the saved instance state, and shown by onPrepareDialog; an empty field hides its row.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is shown;
     * onPrepareDialog reads it to pick the fetch task, and it is saved as the "GettingTrackInfo"
     * parcelable so a recreated activity resumes the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The control views are looked up lazily with findViewById and cached here; onStop clears
     * trackTitleView and seekBar so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each flag gates one context menu entry in onCreateItemContextMenu and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Alternates on every blink step so the time text flips between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Whether the track arrays describe a playlist that PlaylistManager expands; decides between
     * managed load, expand and save and a playlist built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Starts at -1 as a not-yet-set marker; onCreate replaces it with
     * AppInfo.getAppNameResId(this), and the share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -0x01;
    /**
     * Overwritten by applyControlColors with the toolbar theme's text color or the swatch's
     * foreground color, then used to tint the play, pause and stop icons and color the title and
     * time text.
     */
    private int textColor = 0xdfffffff; // semi-transparent white
    private int tintColor = 0xdfffffff; // semi-transparent white

    /**
     * Background color from the toolbar swatch, applied to the music controls container in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * A URI string compared against live stream URIs by isNewTrackHtml; a stream whose URI equals
     * it gets its info dialog with empty metadata instead of a network fetch. Volatile so a write
     * from another thread is seen here, and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to find the rows and the scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState while the dialog
     * shows, restored in onCreate, applied in onPrepareDialog, and reset to 0 when new info is
     * shown.
     */
    int trackInfoScrollY;

    /**
     * Receives the audio service; on connect it syncs the playing controls, then reconciles the
     * two playlists and starts any auto-play request that arrived before the binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service whose get() result is checked for null
            // by the steps below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            hasTimeDisplay();
            // Brings the title, time and play/pause buttons up to date, since broadcasts sent
            // before the binding were dropped by AudioServiceReceiver.
            refreshPlaybackUi();

            // A paused service on this playlist makes the time text blink, matching the Paused
            // state handling in AudioServiceReceiver.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Reconciliation needs both sides; when the playlist is still loading, populateList
            // does the same auto-play work after PLAYLIST_LOADED or PLAYLIST_EXPANDED.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A missing or empty service playlist counts as none, and this activity's playlist
                // is handed over in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When both describe the same playlist, the service's instance replaces the
                    // field so its current index and player state carry over, and the adapter is
                    // pointed at that instance; a different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Every hand-over in this activity tags the service with player type 3 and
                        // sets auto-start from isAutoPlayEnabled.
                        audioService.playerType = 3;
                        audioService.setAutoStart(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isAutoPlayEnabled());
                }

                isAutoPlayEnabled();

                // autoPlayTrack takes precedence and consumes both requests; otherwise
                // autoPlayFirst starts position 0. Example: launched with AutoPlayTrack 4 gives
                // playTrack(4), then autoPlayTrack -1 and autoPlayFirst false.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }

                if (autoPlayFirst)
                {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // calls after an unexpected disconnect still reach that object.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file and hands it this activity's
     * own cache file through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio104222_cache.dat");

            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheBinding is also cleared so nothing keeps the lost binding.
            cacheBound = false;
            cacheBinding = null;

            isAutoPlayEnabled();
        }
    };

    /**
     * Each time the timer runs this step it flips the time text: the first step hides it (the flag
     * starts false), the next shows it, and so on until stopBlinking forces it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position and reposts itself one second
     * later only while the service is playing, so it stops by itself after a pause or stop.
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
                    int pos = audioService.getPosition();

                    // A position of -1 means the service has none; the text falls back to "0:00"
                    // and the seek bar is given -1 as is.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Reposting on the seek bar ties the next tick to that view's message
                        // queue.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view.
                hasTimeDisplay();

                int pos = audioService.getPosition();

                if (pos != -1)
                {
                    setTimeText(formatTime(pos));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title followed by the non-empty artist, album and year in
     * parentheses, then the URI when the track has one, all inside the listening_to string.
     * Example: title "Song", artist "A", no album, year "1999" and a URL gives "Song (A, 1999)
     * <uri>". With no title, only a non-empty URI is used; with neither, the string is formatted
     * with "".
     */
    private String format(AudioItem track)
    {
        String resultStr = "";

        if (track != null)
        {
            String title = track.title;

            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the values inside are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                // The URI follows the title after one space, so a shared line carries both the
                // name and the link.
                if (track.hasUrl())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += track.uri;
                }

                resultStr = title;
            }
            else
            {
                String url = track.uri;

                if (url != null && url.length() > 0)
                    resultStr = track.uri;
            }
        }

        return getString(R.string.listening_to, resultStr);
    }

    /**
     * Starts a sound assignment: the request and position are stored first so every permission
     * callback can find them, then storage permission is checked. Request codes 1, 2 and 3 map to
     * sound types 1, 2 and 4, which getSoundTypeName names ringtone, notification and alarm.
     */
    private void checkPermissionAndSetSound(int request, int position)
    {
        pendingRequestCode = request;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial the rationale dialog is shown first; OK asks again using
            // pendingRequestCode, while Cancel or dismissing clears both pending values so later
            // callbacks ignore them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio104222.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // The request code comes back in onRequestPermissionsResult, which performs the
                // assignment for the stored pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        }
        else
        {
            // With permission already granted the sound is set at once and the pending values are
            // cleared because no callback will follow.
            switch (request)
            {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks PlaylistManager to load the saved playlist file unless it is older than maxAgeMillis;
     * the answer comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to
     * PlaylistManagerReceiver. Callers pass 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.action.LOAD", null, this, Radio104222_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104222_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Completes a track info fetch: clears the running task and pending item, then on the UI
     * thread removes the progress dialog (3), fills the info fields, resets the scroll and shows
     * the info dialog (2), whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    setTrackInfoFields(track, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackHtml(track.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this activity's playlist and on the service's playlist, then stores
     * its name under PLAYLIST_MODE, which getPlaybackOrder reads back first. The toast appears
     * only for a non-empty message; the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistOrder, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = playlistOrder;

        // This local shadows the field, so the second assignment reaches the service's playlist
        // even when it is a different object.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;

        if (playlist != null)
            playlist.shuffleMode = playlistOrder;

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the repeat mode to the service and this activity's playlist and stores its name
     * under REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Fills the fields read by onPrepareDialog for dialog 2. With stream metadata (any object
     * other than the StreamInfo.empty() instance) the title gains two line breaks and the song
     * title when one is reported, and the stream text lists status, current and unique listeners,
     * peak, maximum and bitrate on separate lines. Example: item "Station", song "Tune" gives
     * "Station", blank line, "Tune".
     */
    private void setTrackInfoFields(AudioItem item, StreamInfo metadata)
    {
        String text;

        if (metadata != null && metadata != StreamInfo.empty())
        {
            String crlf = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + crlf + crlf + metadata.getSongTitle() : item.title;
            text = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crlf)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(crlf)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(crlf)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(crlf)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            text = "";
        }

        trackInfoShoutcast = text;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // both streams and files.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows pause while playing and play otherwise, but only counts as playing when the service is
     * on this activity's playlist. Example: the service playing another playlist leaves the play
     * button visible here.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (isPlaying && isPlaylistPlaying())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private static boolean hasSeekBar()
    {
        return false;
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewTrackHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that the
     * path the cache service resolves for the name exists on disk.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Explains the write-settings requirement; OK opens the system screen for this package with
     * request code 50, and onActivityResult resumes or drops the pending request after the user
     * returns.
     */
    private void requestWriteSettingsPermission(int request, int position)
    {
        pendingRequestCode = request;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen takes the target app as a package: URI.
                        settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app472738"));

                        startActivityForResult(settingsIntent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused toast is updated and shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                Playlist.prepare();

                // The field already holds the new playlist when the receiver calls this, so this
                // compares the service's playlist with the new one; when they are equal the index
                // is left as is.
                if (!current.isEqualTo((Object) playlist))
                {
                    // A service busy with a different playlist keeps it, and the new one is not
                    // handed over.
                    if (!current.isSamePlaylist(newPlaylist))
                        return;

                    int index = current.getCurrentIndex();

                    // The service's index is kept if its item is still what the service is
                    // playing; otherwise the playing item is looked up in the new list by item,
                    // then by URI. Example: the service plays X at index 3, X sits at index 5 in
                    // the new list, so index 5 is set.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes over the service's player state so list rows and saved
                // state match what is playing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean hasTimeDisplay()
    {
        return true;
    }

    /**
     * Colors the controls; -1 means "use the toolbar theme's text color", any other value is used
     * directly. If the theme attribute is missing, the previous textColor stays. The tint is
     * derived from the themed context and the chosen text color.
     */
    private void applyControlColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                textColor = color;
            }
        }
        else
            textColor = color;

        tintColor = textColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0)
            tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeId), textColor);

        // Each view is looked up and null-checked because the controls layout may have failed to
        // inflate in onCreate.
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setTextColor(textColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setTextColor(textColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null)
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Refuses in order with a message: no mounted external storage, no playlist, an invalid
     * position or missing item, a live stream, or a ringtone (type 1) on a device without
     * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the type,
     * and reports back through RINGTONE_SET or ERROR.
     */
    private void setAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // hasTelephony treats an absent telephony manager as telephony, so only a
                    // device reporting phone type none is refused here.
                    if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app472738.SetRingtoneService.AUDIO_ITEM", item);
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

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is found on first use and cached; the text is dropped if the layout has no
     * such view.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    /**
     * Moves this playlist to the position and, when the adapter has an item there and the service
     * object exists, hands the playlist to the service and starts its play action with that index.
     * Auto-start is turned off so the hand-over itself does not begin playback.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi fetch the service's now
            // playing text again, since it sets the status only when this view is null.
            trackTitleView = null;

            // After a disconnect the service object remains but the binding is gone, so the play
            // intent is also used to bind again; the UI is then refreshed from onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * The text is stored even when the view is missing, so it can be saved and restored in the
     * instance state.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification, 4 alarm; any other value
     * throws IllegalArgumentException. The alarm request code 3 is turned into type 4 before
     * reaching here.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        if (type != 4)
        {
            switch (type)
            {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
            resId = R.string.alarm_sound;

        return getString(resId);
    }

    /**
     * Applied to each playlist that PlaylistManager loads or expands, replacing any mode stored in
     * it.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Produces "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks PlaylistManager to rebuild the playlist from the resource arrays and save the result;
     * the current playlist is set on the manager with this activity's id and shuffle order before
     * the intent goes out. The spinner started here is stopped by PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio104222_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio104222/radio_playlist_472738_260045_104222";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio104222_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", R.array.Radio104222_track_files);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio104222_track_titles);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio104222_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio104222_track_types);
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104222_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and re-pointing it
     * afterwards, scrolls to the position saveListState stored, then handles pending auto-play
     * when the service is bound.
     */
    private void populateList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio104222));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences(0) is this activity's private preference file, the same one saveListState
        // writes listIndex to.
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                // The && binds tighter than ||, so a track starts when the service is stopped, or
                // paused on a different playlist. Example: paused on this same playlist leaves the
                // paused track alone, yet the request is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With no request pending the method ends here, before autoPlayFirst is reset.
                if (!autoPlayFirst)
                    return;

                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Shared preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity's own preferences used for list position.
        return getSharedPreferences("net.mivorio.dev260045.app472738.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without one the activity's playlist mode is used, then the
     * service's, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        SharedPreferences prefs = getPlayerPreferences();
        String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode order = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;

        if (order == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Records the first fully visible row as listIndex, with 0 when no row is fully visible (-1),
     * plus the player state and current index when a playlist exists; populateList restores
     * listIndex.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whatever its playback state;
     * the name does not imply it is actually playing.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time text visible when stopping, since the timer may have halted on an invisible
     * step.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On API 23 and later changing system sounds needs the user-granted write-settings permission;
     * earlier releases need no runtime grant.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * False only when the telephony manager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        boolean pending;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;

        refreshSpinning = pending;
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and resets the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * Clears the pending flag as well as collapsing the item, so a later menu rebuild does not
     * restart the spinner.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshSpinning = false;
    }

    /**
     * Only acts when the service is on this playlist. An active service refreshes the title (when
     * the view cache was cleared), the time and, while playing, restarts the one-second progress
     * loop; an inactive one shows "0:00". The buttons are updated in both cases.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                    setStatusText(audioService.getNowPlayingText());

                int pos = audioService.getPosition();

                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
            else
                setTimeText("0:00");

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist is set on the manager before the SAVE intent is sent, so the manager
     * saves this instance under the shared file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.action.SAVE", null, this, Radio104222_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME", "Radio104222_playlist.json");
        Radio104222_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the RecyclerView value for "no position", are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the group id as the action and the item id as the list position,
     * which onContextItemSelected decodes; an invalid position yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info; only rows with an item get it.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio104222_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; once
     * the permission is held, the stored request continues to the storage check, otherwise the
     * pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands the playlist to the service and starts its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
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
                // While the service is on this playlist the previous action goes to the service;
                // otherwise only the local index moves and the list is redrawn to show it.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }

                // Same pattern as previous: the service advances when it owns this playlist,
                // otherwise the local playlist advances with a MANUAL reason.
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective stored order, with
                // a toast for the new state.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
    }

    /**
     * Decodes a context menu choice: group 6 shows track info, 1 to 3 set a sound, 4 shares, 11 to
     * 19 act on the cache or playback, and other groups go to the superclass. The item id is the
     * list position and -1 also goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId != -1)
        {
            int groupId = item.getGroupId();

            if (groupId != 6)
            {
                Intent shareIntent = null;
                boolean removed = false;

                // The outer switch is labeled: break groups leaves it and ends at the final return
                // true, while a plain break in the inner switch reaches the analytics calls and
                // returns true there.
                groups:
                switch (groupId)
                {
                    case 1:
                        if (ringtoneEnabled)
                        {
                            // Setting a sound needs write-settings before storage permission;
                            // without it the write-settings screen is requested and
                            // onActivityResult picks the request up again.
                            if (canWriteSettings())
                            {
                                checkPermissionAndSetSound(1, itemId);
                                return true;
                            }

                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                            {
                                checkPermissionAndSetSound(2, itemId);
                                return true;
                            }

                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                            {
                                checkPermissionAndSetSound(3, itemId);
                                return true;
                            }

                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareEnabled)
                        {
                            if (playlist != null)
                            {
                                AudioItem track = playlist.getItem(itemId);

                                if (track != null)
                                {
                                    String text = format(track);
                                    // A blank format result falls back to the listening_to text
                                    // with the app name.
                                    String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                    {
                        Intent cacheIntent;
                        Intent serviceIntent;

                        switch (groupId)
                        {
                            // Download and play: builds a PLAY intent for AudioService carrying
                            // the index, player type 3, playlist id, manager prefix, title and a
                            // PendingIntent that reloads the playlist file, wraps it in a
                            // PendingIntent, and hands it to the cache service with the download,
                            // directly when bound or through a DOWNLOAD intent with AUTOPLAY true.
                            case 11:
                                if (playlist != null)
                                {
                                    AudioItem track = playlist.getItem(itemId);

                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        // Separate request codes keep the two PendingIntents
                                        // distinct, since PendingIntents with equal intents and
                                        // equal codes otherwise resolve to the same one despite
                                        // different extras.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = track.title;

                                        Intent playIntent = new Intent("net.mivorio.dev260045.app472738.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);

                                        if (currentPlaylist != null)
                                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_ID", currentPlaylist.id);

                                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_MANAGER_PREFIX", Radio104222_PlaylistManager.getActionPrefix());

                                        if (title != null && !title.isEmpty())
                                            playIntent.putExtra("net.mivorio.dev260045.app472738.extra.TITLE", title);

                                        Intent loadIntent = Radio104222_PlaylistManager.createLoadIntent(this, "Radio104222_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                                        if (service != null)
                                        {
                                            if (cacheService != null)
                                            {
                                                cacheService.startDownload(track.uri, false, true, service);
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;

                            // Download only: downloadable non-stream tracks go to the bound cache
                            // service, or to a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (playlist != null)
                                {
                                    AudioItem track = playlist.getItem(itemId);

                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheService.download(track.uri);
                                            return true;
                                        }

                                        cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", track.uri);
                                        cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            // Cancelling needs the bound cache service; without it the choice
                            // falls through to the final return.
                            case 13:
                                if (playlist != null && cacheService != null)
                                {
                                    AudioItem track = playlist.getItem(itemId);

                                    if (track != null)
                                    {
                                        cacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break groups;

                            // Both groups simply play the row.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;

                            // Pause and stop apply only when the row is the current track of the
                            // playlist the service holds.
                            case 16:
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);

                                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break groups;

                            case 17:
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);

                                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break groups;

                            // Reset: for the service's current track the playback is reset and the
                            // cached progress zeroed; for other rows only the progress is zeroed,
                            // which needs the cache service. The list is redrawn when either
                            // happened.
                            case 18:
                                if (audioService != null && playlist != null)
                                {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                    {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.resetPlayback();

                                        if (cacheService != null)
                                            cacheService.setProgress(playlist.getUrl(itemId), 0);

                                        removed = true;
                                    }
                                    else if (cacheService != null)
                                    {
                                        cacheService.setProgress(playlist.getUrl(itemId), 0);
                                        removed = true;
                                    }

                                    if (removed)
                                    {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;

                            // Removes the cached file, directly through the bound service or
                            // through a DELETE intent.
                            case 19:
                                if (playlist != null)
                                {
                                    AudioItem track = playlist.getItem(itemId);

                                    if (track != null)
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheService.deleteCachedFile(track.uri);
                                            return true;
                                        }

                                        cacheIntent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("net.mivorio.dev260045.app472738.extra.FROM_URI", track.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            default:
                                return super.onContextItemSelected(item);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);

                if (track != null)
                {
                    track.type.isLiveStream();
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, list and restored state, then obtains the playlist: built directly
     * from resources, loaded or expanded through PlaylistManager, or left to a manager operation
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio104222_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 leaves the inflated root with the id from its own layout.
            stub.setInflatedId(-1);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip relayout when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was running counts as restoring track info, which makes the load below
            // use a zero max age.
            if (pendingTrackItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setStatusText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();

        // Auto-play is read only on a fresh start, so recreating the activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When PlaylistManager is idle, expandable playlists are loaded from file and others are
        // built here from the resource arrays with this activity's id and the stored shuffle
        // order.
        if (!Radio104222_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio104222_track_types, R.array.Radio104222_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The saved file is accepted if younger than 24 hours (86400000 ms); while track
                // info is shown or being fetched the max age is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio104222/radio_playlist_472738_260045_104222";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio104222_track_files, R.array.Radio104222_track_titles, R.array.Radio104222_track_descriptions, R.array.Radio104222_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                populateList();
            }
        }
        else
        {
            // While the manager is busy its broadcast will deliver the playlist; a fresh start
            // still works out whether the refresh action is needed, and a running expand shows the
            // spinner.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio104222_track_types, R.array.Radio104222_track_files);

            if (Radio104222_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        setVolumeControlStream(3);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();

        // Theme colors are applied until onToolbarSwatchReady supplies swatch colors.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 is the track info view inflated once and kept in trackInfoView; dialog 3 is the
     * indeterminate progress shown while details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the fetch and drops the dialog so
                        // the next request builds a fresh one; with no task running it only
                        // closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action; with sharing off it is removed.
        if (showShareAction)
        {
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
            menu.removeItem(R.id.share);

        // Only expandable playlists keep the refresh item; a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch and stopping the timer keeps their callbacks from touching the
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode order;
        Playlist.RepeatMode repeatMode;
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Scrolls the current track to the top only when the service is active on this
                // playlist; otherwise a toast explains there is no current track.
                if (isPlaylistPlaying() && audioService.isActive() && layoutManager != null)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so populateList can restore it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Shares the service's now playing text (unless it is the "no track" string) plus the
            // track URL while active; otherwise the current playlist item through format; an empty
            // result falls back to the app name.
            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.hasUrl())
                    {
                        if (text.length() > 0)
                            text = text + " ";

                        text = text + track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = format(playlist.getCurrentItem());

                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }

            // The shuffle cases apply the mode and still pass the item to the superclass because
            // handled stays false.
            case R.id.shuffle_mode_off:
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(order, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                order = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(order, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause keeps listIndex and the current track current even if the process
        // is killed afterwards.
        saveListState();
        configChanging = false;
    }

    /**
     * Dialog 2 fills each section (heading, line, text) from the stored fields and hides sections
     * whose field is empty; dialog 3 starts the fetch matching the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // When a description is shown the method returns here; the description
                        // branch is last, so nothing is skipped.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackItem;

            if (item != null)
            {
                // Live streams fetch stream metadata from the URI unless the URI matches
                // lastBadHtml, in which case the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewTrackHtml(item.uri))
                    {
                        pendingTrackItem = item;

                        StreamInfoTask.DialogCallback streamListener = new StreamTrackInfoListener(this, item);

                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = item;

                TrackInfoCallback tagListener = new TrackInfoListener(this, item);

                // Bundled assets are read from the playlist folder plus the file name, or the bare
                // name when the folder is null or empty.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;

                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // runnable posted to the UI thread still shows the track's info.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other track is read by a file task from its URI.
                FileInfoTask fileTask = new FileInfoTask(tagListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, for instance after cancellation, an error runnable is posted
            // instead.
            if (handler != null)
            {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set sound types 1, 2 and 4 for the stored position when granted; an empty
     * result array counts as denied. Pending values are cleared afterwards for every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a restart an expandable playlist is refreshed from PlaylistManager's status:
        // EXPANDED triggers a new expand, SAVED reloads the file with a 24-hour max age, and other
        // statuses do nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Radio104222_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only during a fetch; its presence makes onCreate resume the
        // fetch.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is shown; otherwise none is saved
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start so a change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still connecting;
        // onServiceConnected runs the reconciliation.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("net.mivorio.dev260045.app472738.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache connection is bound beside the audio one and unbound with it in onStop.
        if (!cacheBound)
        {
            Intent intent = new Intent("net.mivorio.dev260045.app472738.AudioCache.action.START", null, this, AudioCacheService.class);
            // Records whether the bind was accepted so onStop does not unbind a connection that
            // was never made.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app472738.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            // Each receiver listens only to this app's local broadcasts, registered once per
            // start.
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app472738.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Catches up the controls when the binding already exists; otherwise onServiceConnected
        // does it.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless PlaylistManager is already saving or expanding, which would
        // write the file itself.
        if (playlistExpandable && !Radio104222_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An established or still pending binding is unbound. Clearing bindRequested here lets
        // the next onStart bind again.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 means no swatch color and the container keeps its color; the
        // foreground goes to applyControlColors, where -1 also means theme color.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app472738.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app472738.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns PlaylistManager broadcasts into playlist updates: a load or expand installs the
     * manager's current playlist, a failed load starts an expand, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean serviceUsesPlaylist = false;

            if (loaded)
            {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous one; a service with no playlist also counts.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceUsesPlaylist = true;

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode order = getPlaybackOrder();
                Playlist loadedPlaylist = Radio104222_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The loaded playlist gets the default repeat mode and the stored shuffle
                    // order before the service and the list see it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    syncServicePlaylist(playlist);
                    populateList();
                    // Saved again right after loading.
                    savePlaylist();

                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();

                    isAutoPlayEnabled();
                }
                return;
            }

            if ("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceUsesPlaylist = true;

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode order = getPlaybackOrder();
                Playlist expandedPlaylist = Radio104222_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    syncServicePlaylist(playlist);
                    populateList();

                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAutoPlayEnabled();
                }

                // The spinner stops even when the manager had no playlist to deliver.
                stopRefreshProgress();
                return;
            }

            if (!"net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR broadcasts reach here; the status extra names a PlaylistStatus, and
                // valueOf throws if it names none. ERROR_EXPANDING stops the spinner.
                String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS");

                if (statusExtra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayEnabled();
        }
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service is on
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("net.mivorio.dev260045.app472738.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app472738.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState; a null or unknown name makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows pause, stops blinking and zeroes the time, with the now
                    // playing text as title.
                    case Preparing:
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows the "no track" string.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setStatusText("");
                        break;

                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the time text until playback resumes
                    // or stops.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Each state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("net.mivorio.dev260045.app472738.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions arrive as an int extra defaulting to 0 and update the seek bar when
                // present, then the time text.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }

                hasTimeDisplay();

                int position = intent.getIntExtra("net.mivorio.dev260045.app472738.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }

            if ("net.mivorio.dev260045.app472738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();

                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the "no track" string; while the service is
                // stopped and the title shows something other than that string, the new text is
                // replaced by "".
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                else
                    nowPlaying = getString(R.string.no_track);

                setStatusText(nowPlaying);
                return;
            }

            // Only ERROR broadcasts with a message change the title; TRACK_CHANGED is passed over.
            if (!"net.mivorio.dev260045.app472738.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app472738.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Walks the playlist and brings each cache entry in line with disk and the player,
         * returning whether anything changed; cancellation is checked before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = playlist;
            boolean changed = false;

            if (currentPlaylist != null && cacheService != null)
            {
                boolean storageReady = CachePreferences.isCacheEnabled();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();

                // With the service bound, play states are reconciled as well as saved flags;
                // otherwise only saved flags.
                if (audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = playlist.getItem(index);

                        if (track != null)
                        {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentTrack);

                            if (cacheService.contains(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // A saved entry becomes unsaved when caching is off or its file is
                                // gone; a DOWNLOADED entry not yet saved becomes saved if the file
                                // exists, otherwise drops to NONE.
                                if (cacheItem.saved)
                                {
                                    if (!(storageReady && isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && isCacheFilePresent(cacheItem.fileName))
                                        cacheService.setSaved(url, true);
                                    else
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, QUEUED downloadable non-stream tracks are
                                // downloaded; PLAYING or STREAMING entries that are not the
                                // service's current track become STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        cacheService.download(track.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; any other service state leaves it as is.
                            if (samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;

                                if (audioService.isPlaying())
                                {
                                    service = cacheService;
                                    newStatus = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                        continue;

                                    service = cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the saved flags and downloaded entries are
                    // reconciled, as above.
                    int count = playlist.size();

                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = playlist.getItem(index);

                        if (track != null)
                        {
                            String url = track.uri;

                            if (cacheService.contains(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);

                                if (cacheItem.saved)
                                {
                                    if (storageReady && isCacheFilePresent(cacheItem.fileName))
                                        continue;

                                    cacheService.setSaved(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (storageReady && isCacheFilePresent(cacheItem.fileName))
                                        cacheService.setSaved(url, true);
                                    else
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }

            // The flag is boxed because the task is untyped; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
