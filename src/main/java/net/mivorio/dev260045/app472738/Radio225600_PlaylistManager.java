/*
 * Runs playlist load, expand, save and cancel requests as a background intent service and reports
 * each outcome through local broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE one at a
 * time on the worker thread. CANCEL is acted on in onStartCommand so that it can reach work
 * already running. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers can answer status questions from other components. The static
 * currentPlaylist is shared state: a successful load or expansion replaces it, and EXPAND and SAVE
 * read it, so a playlist must be loaded or set before either is requested.
 */
package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app472738.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app472738.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio225600_PlaylistManager extends IntentService
{
    /**
     * Shared by every action and broadcast name below and returned as is by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472738.Radio225600.PlaylistManager.";

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent for any failed or cancelled request; its STATUS extra names the status that ended the
     * request.
     */
    private static final String ERROR_MESSAGE = ACTION_PREFIX + "broadcast.ERROR";

    private static final String PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME                = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID            = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = "net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = "net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Freshness limit for LOAD in milliseconds; zero or less turns the age check off, and when the
     * extra is absent onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS       = "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = "net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                  = "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID             = "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";

    private static final String TAG      = "Radio225600_PlaylistManager";

    /**
     * 86,400,000 ms, the default freshness limit for a LOAD intent that carries no max-age extra.
     */
    private static final long MILLISECS_IN_A_DAY = 1000L * 60L * 60L * 24L;

    private static final String PREFS_MAIN = "net.mivorio.dev260045.app472738.Radio225600.PlaylistManager";

    /**
     * Key under which setStatus stores the status enum's name and from which readStatus parses it
     * back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; successful loads and expansions set it, as
     * does setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    // Used to cancel a running load or save
    private volatile PlaylistLoader playlistFile;

    // Used to cancel a running expansion
    private volatile PlaylistBuilder playlistBuilder;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Last status set by this instance; setStatus also copies it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio225600_PlaylistManager()
    {
        super(TAG);
    }

    /**
     * Builds a LOAD request for filename with a max age of 0, so the file is accepted however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Create an empty intent - no data flowing through this Uri -
        // we just pass the filename in as an extra.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio225600_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Reads filename through a new PlaylistLoader, kept in playlistFile so that a cancel can reach
     * it. The playlist is returned only when the load succeeds and passes the age check. Each null
     * return leaves a status that says why, except a cancelled or failed load, which keeps the
     * caller's LOADING status. On success AudioService is told about the playlist before it is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistFile = new PlaylistLoader();
        if (playlistFile == null)
            return null;

        try
        {
            // Taken before loading, so the time spent reading the file does not count towards the
            // file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed())
                return null;

            // Example: with a max age of 86,400,000 and a timestamp two days old, the age is
            // 172,800,000, which is over the limit, so the load ends STALE. A timestamp in the
            // future gives a negative age and is also stale.
            long age = now - playlistFile.timestamp;
            boolean fresh = true;
            if (maxAgeMillisecs > 0l)
                fresh = ((age >= 0l) && (age <= maxAgeMillisecs));

            if (!fresh)
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // A missing file gets its own status so that receivers can tell it apart from a read
            // error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Reads the status last written by setStatus from any context and returns UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_MAIN, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREFS_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Sends ERROR_MESSAGE with the current status name; filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR_MESSAGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED. If the input is null or empty, or
     * the write throws, it sends ERROR_MESSAGE with status ERROR_SAVING instead. The loader is
     * stored in playlistFile, and onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) ||
            (filename == null) ||
            filename.equals(""))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistLoader(playlist);
        if (playlistFile == null)
            return;

        try
        {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name with commit(), a synchronous write, so a readStatus
     * call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_MAIN, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Checks the persisted status, so it works from components that hold no reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean isLoading = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING))
        {
            isLoading = true;
        }

        return isLoading;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean isSaving = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING))
        {
            isSaving = true;
        }

        return isSaving;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks an unfinished loader cancelled unless a save is in progress, so that saves run to
     * completion, and cancels an unfinished builder.
     */
    @Override
    public void onDestroy()
    {
        // Make sure we cancel any running work.
        // We don't cancel the loader when saving though.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistFile != null) &&
            (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistBuilder != null) &&
            (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent max-age extra means one day; createLoadIntent always sets 0, which turns
            // the check off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
            if ((filename == null) ||
                filename.equals(""))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist returns null both when cancelled and when it fails, so the cancel
            // checks below run first to tell the two cases apart.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // If cancel() or destroy() has been called then finish
            if (cancelled ||
                (playlistFile != null && playlistFile.isCancelled()) ||
                (playlistBuilder != null && playlistBuilder.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // when the loader failed without throwing.
            if (playlist == null)
            {
                Intent fail = new Intent();
                fail.setAction(PLAYLIST_NOT_LOADED);
                fail.addCategory(Intent.CATEGORY_DEFAULT);
                fail.putExtra(EXTRA_STATUS, status.name());
                fail.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(fail);
            }
            else
            {
                broadcastPlaylistLoaded(playlist, filename);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // Builds a new playlist from the current playlist's id, folder and metadata plus
            // tracks from four string-array resources, broadcasts it and optionally saves it.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so that error broadcasts can name the playlist after the variable has been
            // replaced or cleared.
            final String oldId = playlist.id;
            // All four resource ids default to 0, so callers must supply each one for
            // getStringArray to find an array.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off, but a missing filename does not; in that case
            // savePlaylist reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Resources res = getResources();
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if ((playlist == null) || (res == null))
            {
                playlist = null;
            }
            else
            {
                // Stored in the field so that onStartCommand and onDestroy can cancel the build.
                playlistBuilder = new PlaylistBuilder(playlist.id, playlist.folder);
                if (playlistBuilder == null)
                {
                    playlist = null;
                }
                else
                {
                    String[] sources      = res.getStringArray(filesResId);
                    String[] titles       = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes   = res.getStringArray(trackTypesResId);

                    // Copied so the expanded playlist keeps the original metadata. The builder
                    // only takes id and folder.
                    playlistBuilder.description = playlist.description;
                    playlistBuilder.author = playlist.author;
                    playlistBuilder.imageUrl = playlist.imageUrl;
                    playlistBuilder.website = playlist.website;
                    playlist = playlistBuilder.addTracks(sources, titles, descriptions, trackTypes).build();
                }
            }

            // A build cancelled from onStartCommand is reported as cancelled even if build
            // returned a playlist.
            if ((playlistBuilder != null) && playlistBuilder.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldId);
                return;
            }

            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(currentPlaylist);
            broadcastPlaylistExpanded(playlist);

            // Saving happens after the EXPANDED broadcast, so receivers learn of the expanded
            // playlist before the file is written, and the status then moves on to SAVING.
            if (saveAfterExpanding)
                savePlaylist(playlist, filename);
        }
        else if (ACTION_SAVE.equals(action))
        {
            // SAVE writes the static current playlist; savePlaylist checks the filename extra.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread when the intent arrives, which lets a CANCEL take effect while an
     * earlier intent is still being handled in onHandleIntent. It sets the flag, marks the loader
     * and builder cancelled and stops the service, then still passes the intent on to the
     * superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent!= null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces currentPlaylist before broadcasting, so receivers of PLAYLIST_LOADED can fetch it
     * with getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist == null)
        {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastPlaylistLoaded, it makes the expanded playlist current before sending
     * PLAYLIST_EXPANDED with its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist == null)
        {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }
}
