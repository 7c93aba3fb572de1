/*
 * Runs playlist load, expand and save jobs in the background. Callers send intents with the
 * ACTION_* strings, and onHandleIntent handles them one at a time on the worker thread. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so readStatus and
 * the is* helpers can report progress from any context. Results go out as local broadcasts
 * carrying the file name, playlist id or status name. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later expand and save jobs build on. Cancel intents are caught in
 * onStartCommand, which flags the running loader or builder.
 */
package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio104231_PlaylistManager extends IntentService {
    /**
     * Extras use this prefix, which differs from the prefix getPrefix gives the actions and from
     * BROADCAST_PREFIX, so extra keys must come from these constants.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472738.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX   // send name() of PlaylistStatus
            + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * getPrefix is called during static initialization, before ORIGINATOR and PPF are declared,
     * yet it returns the full text because those are compile-time constants that Java inlines into
     * its body.
     */
    private static final String ACTION_LOAD = getPrefix()
            + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix()
            + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix()
            + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix()
            + "action.CANCEL";

    private static final String ORIGINATOR = "net.mivorio.dev260045.app472738";
    private static final String PPF = ORIGINATOR + ".Radio104231";
    /**
     * Serves as the SharedPreferences file name and as the root of every broadcast action.
     */
    private static final String SHARED_PREFS_NAMESPACE = PPF + ".PlaylistManager";
    private static final String BROADCAST_PREFIX = SHARED_PREFS_NAMESPACE
            + ".broadcast.";
    /**
     * Key under which setStatus stores the status's enum name; readStatus parses it back with
     * valueOf, so only PlaylistStatus names may be written under it.
     */
    private static final String REQUEST_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Assigned in onCreate; every broadcast from this service goes through it, so results are
     * delivered only within the app process.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Written on the worker thread in onHandleIntent and read from onStartCommand and onDestroy on
     * the main thread, hence volatile; each holds only the latest loader or builder, and
     * savePlaylist reuses the loader field for saving.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Set by a cancel intent and never reset here, so it also blocks loads and expands handled
     * later by the same service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the persisted status; broadcasts read this field, so setStatus must run
     * before any broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist; a successful load or expand replaces it, and ACTION_EXPAND and
     * ACTION_SAVE both start from it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Loads the playlist saved under the given file name.
     *
     * @param rawPlaylistFileName Name of the file the playlist is loaded from.
     * @param maxAgeMillis The maximum accepted age of the saved playlist, in milliseconds;
     *                     zero or less accepts any age.
     * @return The loaded playlist, or null if it is stale, missing, cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(final String rawPlaylistFileName, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, rawPlaylistFileName);
                // A cancelled or failed load that throws nothing leaves the status the caller set
                // (LOADING) and returns null.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long ageMillis = currentTimeMillis - loader.timestamp;
                        // A max age of zero or less accepts any timestamp; otherwise age must lie
                        // in 0..maxAgeMillis, so a future timestamp is STALE. Example:
                        // maxAgeMillis 86400000 with a timestamp 90000000 ms before now gives age
                        // 90000000, which is STALE.
                        if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told here, before onHandleIntent stores the playlist
                            // in currentPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds an ACTION_LOAD intent for this service. The max age of 0 makes loadPlaylist accept a
     * saved playlist of any age, whereas an intent without the extra falls back to 86400000 ms.
     */
    static Intent createLoadIntent(final Context context, final String rawPlaylistFileName) {
        final Intent ret = new Intent(ACTION_LOAD, null, context, Radio104231_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, rawPlaylistFileName);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return ret;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so receivers can tell which step failed
     * from the ERROR_* or CANCELLED_* value; a null file name or playlist id is left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public Radio104231_PlaylistManager() {
        super("Radio104231_PlaylistManager");
    }

    /**
     * Yields SHARED_PREFS_NAMESPACE plus a trailing dot, the prefix of all four action strings.
     */
    public static String getPrefix() {
        return PPF + "." + "PlaylistManager" + ".";
    }

    /**
     * Reads the persisted status through any Activity or Service context, without a connection to
     * this service; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREFS_NAMESPACE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(REQUEST_STATUS)) {
            ret = PlaylistStatus.valueOf(preferences.getString(REQUEST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Updates the in-memory field first, then persists the name with commit(), which writes
     * synchronously on the calling thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAMESPACE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REQUEST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other classes replace the playlist that a later expand or save will start from.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio104231_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is not marked cancelled on
        // destroy; the builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, and dispatches on the
     * action; each branch sets a status first and reports its outcome by local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty file name is rejected with ERROR_LOADING before any file access.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns. The service flag, the loader
                    // state set by onStartCommand, or a cancelled builder from an earlier expand
                    // each turn the result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // The NOT_LOADED broadcast carries the status loadPlaylist left, such as
                        // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed
                        // without throwing.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                            return;
                        } else {
                            // broadcast when we successfully **load** playlist
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so receivers that call getCurrentPlaylist
                                // get this playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist last loaded or expanded; with none it fails
                // with ERROR_EXPANDING and no playlist id.
                Playlist builderBase = currentPlaylist;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                if (builderBase != null) {
                    final String currentPlaylistId = builderBase.id;
                    // These extras default to 0 and must name string-array resources, since each
                    // one is passed to getStringArray below.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; a null one keeps the requested flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point stops the expand before any builder
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, builderBase.id);
                        return;
                    } else {
                        if (builderBase != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new builder keeps the base playlist's id and folder and
                                // copies its author, image, description and link; the added tracks
                                // come from the four resource arrays.
                                expander = new Playlist.PlaylistBuilder(
                                        builderBase.id, builderBase.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources
                                            .getStringArray(typesId);
                                    expander.author = builderBase.author;
                                    expander.image = builderBase.image;
                                    expander.description = builderBase.description;
                                    expander.link = builderBase.link;
                                    playlist = expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel from onStartCommand while build() ran is detected here and
                    // overrides any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, and currentPlaylist is replaced
                        // by the expanded one just before the broadcast.
                        AudioService.onPlaylistExpanded(builderBase);
                        // broadcast when we successfully expand playlist
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled; if that is
                // null, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Shared by ACTION_SAVE and save-after-expand. It wraps the playlist in a new loader kept in
     * the loader field, where a cancel from onStartCommand can mark it, and reports SAVED or
     * ERROR_SAVING by broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // A null playlist or a null or empty file name fails without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker dequeues it, so a cancel
     * can reach a job already running in onHandleIntent. The cancel intent still goes to super and
     * is queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the builder again and also the loader
                // unless the status is SAVING.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Counts EXPANDING as loading too; all three helpers read the persisted status, so they
     * reflect the last status any instance wrote.
     */
    static boolean isLoading(ContextWrapper base) {
        PlaylistStatus readStatus = readStatus(base);
        return readStatus == PlaylistStatus.LOADING
                || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper base) {
        PlaylistStatus readStatus = readStatus(base);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper base) {
        PlaylistStatus readStatus = readStatus(base);
        return readStatus == PlaylistStatus.SAVING
                || readStatus == PlaylistStatus.EXPANDING;
    }

}
