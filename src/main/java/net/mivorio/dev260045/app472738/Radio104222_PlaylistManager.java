/*
 * Loads, expands and saves a playlist, one intent at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so the static getStatus and is* helpers can
 * read the last committed status from any context. The loaded or expanded playlist lives in a
 * static field, and EXPAND and SAVE act on whatever it holds, so a LOAD or setCurrentPlaylist must
 * come first. CANCEL is caught in onStartCommand on the main thread and sets flags that the worker
 * checks between steps.
 */
package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio104222_PlaylistManager extends IntentService {
    /**
     * Extra keys shared by request intents and result broadcasts; FILENAME travels in both
     * directions.
     */
    final static String PLAYLIST_ID = "net.mivorio.dev260045.app472738.PlaylistManager.extra.PLAYLIST_ID";
    final static String FILENAME = "net.mivorio.dev260045.app472738.PlaylistManager.extra.FILENAME";
    final static String STATUS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.STATUS";
    final static String MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472738.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives any one service instance while the process lives; written by
     * onHandleIntent on the worker thread and by setCurrentPlaylist from callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status written by setStatus; the broadcasts read their STATUS extra
     * from this field, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker; cancelled is only ever set to true here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio104222_PlaylistManager() {
        super("Radio104222_PlaylistManager");
    }

    /**
     * Passing 0 as the max age turns off the staleness check in loadPlaylist, which only applies
     * when the age is > 0; without this extra the handler would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String playlistResourceName) {
        final Intent intent = new Intent("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.action.LOAD", null, context, Radio104222_PlaylistManager.class);
        intent.putExtra(FILENAME, playlistResourceName);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Common prefix of the action strings below, e.g. prefix + "action.LOAD".
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.";
    }

    /**
     * Returns null on cancel, loader failure, staleness or an exception; a non-null result comes
     * only after FRESH is set and AudioService has been told.
     */
    private Playlist loadPlaylist(final String playlistResourceName, final long maxAgeMilliSecs) {
        // Load playlist
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        Playlist playlist = null;
        try {

            // Taken before load so the age is measured against the start of the request.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, playlistResourceName);

            // Leaves the status as the caller set it (LOADING) and returns null.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return playlist;
            }

            // Example with a one-day max of 86,400,000: timestamp 1,000 and now 90,000,000 give
            // age 89,999,000, which is over the max, so the result is STALE; a timestamp later
            // than now gives a negative age and is also STALE.
            final long age = now - playlistLoader.timestamp;
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the handler sets currentPlaylist and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);

        } catch (final FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the shared preferences file, so any context sees the last status this service
     * committed; UNKNOWN when nothing has been stored. valueOf throws if the stored string is not
     * a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            if (sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }


    /**
     * Null file names and ids are left out of the intent rather than stored as null extras.
     */
    private void broadcastError(final String fileName, final String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets callers seed the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING. Replacing
     * playlistLoader lets onDestroy see this loader, though onDestroy leaves it alone while the
     * status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Skips the error tail, which only the catch path reaches.
            return;
        } catch (final IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so the status is on disk before any
     * broadcast that follows, and receivers calling getStatus see it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == getStatus(contextWrapper));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // The status is read once, so both comparisons test the same value.
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Outside SAVING, an active loader is cancelled only by setting its state field; an active
        // expander is asked to cancel itself.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored without a status change or a broadcast.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistResourceName = intent.getStringExtra(FILENAME);
            // Defaults to one day when the extra is absent.
            final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
            if ((playlistResourceName == null) || "".equals(playlistResourceName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistResourceName, null);
                return;
            }

            // Load playlist
            final Playlist pl = loadPlaylist(playlistResourceName, maxAgeMilliSecs);
            // A cancel seen after loading wins even if a playlist was returned. playlistExpander
            // may be left over from an earlier EXPAND on this instance.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistResourceName, null);
                return;
            }
            // The STATUS extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
            // the loader failed or was cancelled.
            if (pl == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(STATUS, status.name());
                broadcastIntent.putExtra(FILENAME, playlistResourceName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (pl != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = pl;
                broadcastIntent.putExtra(FILENAME, playlistResourceName);
                broadcastIntent.putExtra(PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

        } else if ("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // Each extra names a string-array resource; a missing extra yields 0.
            final int resourceIdFiles = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.FILES_RES_ID", 0);
            final int resourceIdTitles = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int resourceIdDescriptions = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int resourceIdTrackType = intent.getIntExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveAsFilename = intent.getStringExtra(FILENAME);
            // A null filename passes the empty-string test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(saveAsFilename) && intent.getBooleanExtra("net.mivorio.dev260045.app472738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist expandedPlaylist = null;
            // A cancel that arrives before building is reported with the playlist id.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {

                    // The builder copies id, folder and metadata from the current playlist, while
                    // the tracks come from the resource arrays. It is stored in the field so that
                    // onStartCommand or onDestroy can cancel it mid-build.
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(resourceIdFiles);
                        final String[] titles = resources.getStringArray(resourceIdTitles);
                        final String[] descriptions = resources.getStringArray(resourceIdDescriptions);
                        final String[] trackTypes = resources.getStringArray(resourceIdTrackType);
                        playlistExpander.title = playlist.title;
                        playlistExpander.description = playlist.description;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.label = playlist.label;
                        expandedPlaylist = playlistExpander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Checked after build, so a cancel during building discards the result.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before currentPlaylist is replaced by the expanded
                // playlist.
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Runs after the EXPANDED broadcast and moves the status on to SAVING, then SAVED
                // or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveAsFilename);
                }
                return;
            }
            // Reached when resources were null or build returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);

        } else if ("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String saveAsFilename = intent.getStringExtra(FILENAME);
            savePlaylist(playlist, saveAsFilename);

        } else if ("net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread while the worker may be mid-intent. The flags set here are read
        // between the worker's steps, and stopSelf leads to onDestroy. The CANCEL intent is still
        // passed to super and queued, and onHandleIntent does nothing with it.
        if ((intent != null) && "net.mivorio.dev260045.app472738.Radio104222.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
